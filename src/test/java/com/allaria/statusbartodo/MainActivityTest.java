/*
 * Checks the memo list activity from outside under Robolectric. Each test seeds the "pref"
 * SharedPreferences before launch, clicks views and dialog buttons, then compares the visible rows
 * with what the activity wrote back. The helpers use the same storage layout: an int "datacount"
 * plus strings "memo0" to "memoN-1". start() recreates an earlier session's data, saved() reads
 * what was persisted, and shown() collects the visible rows in order. Drag events are built by
 * reflection and dispatched straight to views.
 */
package com.allaria.statusbartodo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.SurfaceControl;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Starts MainActivity with the given memos saved before, as save() writes them. */
	private static MainActivity start(String... memos) {
		// The count is written first and each memo under its index; calling with no arguments
		// stores a count of 0, which gives an empty list.
		SharedPreferences.Editor e = prefs().edit().putInt("datacount", memos.length);
		for (int i = 0; i < memos.length; i++) {
			e.putString("memo" + i, memos[i]);
		}
		// commit() writes synchronously, so the values are in place before setup() below makes the
		// activity read them.
		e.commit();
		// setup() runs create, start and resume, so the memos are loaded and the notification is
		// posted before this returns.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE);
	}

	private static String[] saved() {
		// A missing count gives -1, and new String[-1] throws NegativeArraySizeException, so a
		// test fails at once if nothing was ever saved.
		String[] memos = new String[prefs().getInt("datacount", -1)];
		for (int i = 0; i < memos.length; i++) {
			memos[i] = prefs().getString("memo" + i, null);
		}
		return memos;
	}

	private static String[] shown(MainActivity activity) {
		ArrayList<String> rows = new ArrayList<String>();
		// Hidden rows are skipped, and the visible ones are gathered in layout order, which is the
		// order the user sees.
		for (int i = 0; i < activity.MAX_MEMO_COUNT; i++) {
			if (activity.includeLayout[i].getVisibility() == View.VISIBLE) {
				rows.add(activity.includeTextView[i].getText().toString());
			}
		}
		return rows.toArray(new String[0]);
	}

	private static void clickDialog(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		// AlertDialog buttons reach their listener through a Handler message, so the main looper
		// is idled to run it before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean drag(View v, int action) throws Exception {
		// DragEvent has no public constructor, so the static obtain method is called by reflection
		// with zero coordinates and no clip data or permissions. Only the action code changes
		// between calls.
		DragEvent event = (DragEvent) DragEvent.class.getMethod("obtain", int.class, float.class, float.class,
				float.class, float.class, int.class, Object.class, ClipDescription.class, ClipData.class,
				SurfaceControl.class, Class.forName("com.android.internal.view.IDragAndDropPermissions"),
				boolean.class).invoke(null, action, 0f, 0f, 0f, 0f, 0, null, null, null, null, null, false);
		// The result says whether the view took the event. Only the ACTION_DRAG_STARTED result is
		// asserted, because a view that declines that event gets no later events of the drag.
		return v.dispatchDragEvent(event);
	}

	@Test
	public void startPostsOngoingNotificationAndHidesAllRows() {
		MainActivity activity = start();
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up under the app_name resource id, which the activity must
		// use as its notification id.
		Notification notification = shadowOf(manager).getNotification(R.string.app_name);
		assertEquals(activity.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE));
		// Comparing the whole flags field with FLAG_ONGOING_EVENT means no other flag, such as
		// auto-cancel, may be set.
		assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags);
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// All 255 rows exist even with no memos; they are hidden, not missing.
		assertEquals(255, activity.mainLayout.getChildCount());
		assertEquals(0, shown(activity).length);
	}

	@Test
	public void addPutsMemoOnTopAndSaves() {
		MainActivity activity = start("古い");
		activity.inputEditText.setText("新しい");
		activity.addButton.performClick();
		assertArrayEquals(new String[] {"新しい", "古い"}, shown(activity));
		assertEquals("", activity.inputEditText.getText().toString());
		assertArrayEquals(shown(activity), saved());

		// One Enter press adds one memo, even with the field empty.
		activity.inputEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Both key actions are sent, yet only one empty memo is expected, so the activity must act
		// on just one of the two.
		activity.inputEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertArrayEquals(new String[] {"", "新しい", "古い"}, saved());
	}

	@Test
	public void addIsRefusedAtTheLimit() {
		// Seeding exactly 255 memos fills every row, so the next add must be refused.
		String[] full = new String[255];
		Arrays.fill(full, "m");
		MainActivity activity = start(full);
		activity.inputEditText.setText("もう一つ");
		activity.addButton.performClick();
		assertEquals(activity.getString(R.string.upper_limit0) + 255 + activity.getString(R.string.upper_limit1),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(255, activity.memo.size());
		assertEquals(255, saved().length);
		// The typed text stays in the field, so nothing is lost when the add is refused.
		assertEquals("もう一つ", activity.inputEditText.getText().toString());
	}

	@Test
	public void voiceInputFillsFieldOrToastsWithoutRecognizer() {
		MainActivity activity = start();
		activity.voiceButton.performClick();
		// The click must start recognition for a result, not with a plain start, or no result
		// would come back.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());

		ArrayList<String> results = new ArrayList<String>(Arrays.asList("卵", "卵を買う"));
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
		// Two recognition results bring up a chooser dialog; item 1 picks the second phrase.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("卵を買う", activity.inputEditText.getText().toString());
		// The cursor is placed at 4, the length of 卵を買う, which puts it at the end of the text.
		assertEquals(4, activity.inputEditText.getSelectionStart());

		// checkActivities(true) makes the shadow application reject intents that no activity
		// resolves. The second click therefore finds no recognizer and must fall back to a toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity.voiceButton.performClick();
		assertEquals("音声入力に非対応です。", ShadowToast.getTextOfLatestToast());
	}

	/** Taps the row, types the text in the edit dialog's box and presses the button. */
	private static void edit(MainActivity activity, int row, String text, int button) {
		activity.includeTextView[row].performClick();
		ArrayList<View> found = new ArrayList<View>();
		// The edit box is found by searching the dialog for the row's current text, so the dialog
		// has to prefill its EditText with the memo.
		ShadowAlertDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found,
				activity.includeTextView[row].getText(), View.FIND_VIEWS_WITH_TEXT);
		((EditText) found.get(0)).setText(text);
		clickDialog(button);
	}

	@Test
	public void editStoresNewTextOnOkOnly() {
		MainActivity activity = start("牛乳", "パン");
		edit(activity, 1, "食パン", DialogInterface.BUTTON_NEGATIVE);
		assertArrayEquals(new String[] {"牛乳", "パン"}, shown(activity));
		edit(activity, 1, "食パン", DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(new String[] {"牛乳", "食パン"}, shown(activity));
		assertArrayEquals(shown(activity), saved());
	}

	@Test
	public void deleteRemovesMiddleRowOnOkOnly() {
		MainActivity activity = start("a", "b", "c");
		activity.delButton[1].performClick();
		assertEquals(activity.getString(R.string.del_message0) + "『b』" + activity.getString(R.string.del_message1),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertArrayEquals(new String[] {"a", "b", "c"}, shown(activity));

		activity.delButton[1].performClick();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(new String[] {"a", "c"}, shown(activity));
		// With b removed, only two memos remain, so row 2 goes back to hidden.
		assertEquals(View.GONE, activity.includeLayout[2].getVisibility());
		assertArrayEquals(new String[] {"a", "c"}, saved());
	}

	@Test
	public void dragMovesMemoScrollsAndRestoresViews() throws Exception {
		String[] memos = new String[30];
		for (int i = 0; i < memos.length; i++) {
			memos[i] = "m" + i;
		}
		MainActivity activity = start(memos);
		// A long click starts the drag: the row turns grey (0xffaaaaaa) and the scroll-down strip
		// appears.
		activity.includeTextView[0].performLongClick();
		assertEquals(0xffaaaaaa, activity.includeTextView[0].getCurrentTextColor());
		assertEquals(View.VISIBLE, activity.scrollDownView.getVisibility());
		assertTrue(drag(activity.addButton, DragEvent.ACTION_DRAG_STARTED));
		assertEquals(View.INVISIBLE, activity.inputEditText.getVisibility());
		assertEquals(View.INVISIBLE, activity.addButton.getVisibility());

		// The pointer starts on the dragged row itself: it stays where it is and stays grey.
		drag(activity.includeTextView[0], DragEvent.ACTION_DRAG_ENTERED);
		assertEquals(0xffaaaaaa, activity.includeTextView[0].getCurrentTextColor());
		// Entering row 2 moves m0 from index 0 to index 2 and shifts m1 and m2 up, giving m1 m2 m0
		// m3. This is saved at once, not only at drag end, and the grey colour follows the memo to
		// row 2.
		drag(activity.includeTextView[2], DragEvent.ACTION_DRAG_ENTERED);
		assertEquals("m1 m2 m0 m3", String.join(" ", Arrays.copyOf(saved(), 4)));
		assertEquals(0xffaaaaaa, activity.includeTextView[2].getCurrentTextColor());
		assertEquals(Color.BLACK, activity.includeTextView[0].getCurrentTextColor());

		// Starting from scrollY 80, a drag location over the ad view scrolls up 40 to reach 40.
		// The same over the scroll-down strip scrolls down 40, back to 80.
		activity.scrollView.scrollTo(0, 80);
		drag(activity.adView, DragEvent.ACTION_DRAG_ENTERED);
		drag(activity.adView, DragEvent.ACTION_DRAG_LOCATION);
		assertEquals(40, activity.scrollView.getScrollY());
		drag(activity.scrollDownView, DragEvent.ACTION_DRAG_ENTERED);
		drag(activity.scrollDownView, DragEvent.ACTION_DRAG_LOCATION);
		assertEquals(80, activity.scrollView.getScrollY());

		// ENDED is sent to a single row only; that one event must still restore the input views,
		// hide the strip and turn the dragged row black again.
		drag(activity.includeTextView[5], DragEvent.ACTION_DRAG_ENDED);
		assertEquals(View.VISIBLE, activity.inputEditText.getVisibility());
		assertEquals(View.VISIBLE, activity.addButton.getVisibility());
		assertEquals(View.GONE, activity.scrollDownView.getVisibility());
		assertEquals(Color.BLACK, activity.includeTextView[2].getCurrentTextColor());
	}

	@Test
	public void memosComeBackInOrderInNewActivity() {
		MainActivity first = start();
		for (String text : new String[] {"一", "二", "三"}) {
			first.inputEditText.setText(text);
			first.addButton.performClick();
		}
		// A fresh activity reads the same preferences, so memos added one by one come back newest
		// first.
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertArrayEquals(new String[] {"三", "二", "一"}, shown(second));
	}

	@Test
	public void backKeyShowsLoadedInterstitialAndMovesTaskBack() {
		MainActivity activity = start();
		// onKeyDown is called directly. The InterstitialAd used here is loaded by loadAd and calls
		// onAdClosed as soon as show() runs, so any close handling has already finished when the
		// assertion checks.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}
}
