package com.allaria.statusbartodo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
