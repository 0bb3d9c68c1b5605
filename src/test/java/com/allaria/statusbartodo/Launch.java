/*
 * A single Robolectric test with no assertions: it runs the activity through create, start and
 * resume, then writes what that produced to standard output so the starting state can be read by
 * eye.
 */
package com.allaria.statusbartodo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts MainActivity under Robolectric and prints the notification title and the shown memos. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Every notification the shadowed manager recorded during setup is printed, not just one
		// id, so any extra notification also shows up.
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			System.out.println(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
		}
		for (int i = 0; i < activity.MAX_MEMO_COUNT; i++) {
			// All MAX_MEMO_COUNT rows exist in the layout, but only the VISIBLE ones hold memos.
			if (activity.includeLayout[i].getVisibility() == View.VISIBLE) {
				System.out.println(activity.includeTextView[i].getText());
			}
		}
	}
}
