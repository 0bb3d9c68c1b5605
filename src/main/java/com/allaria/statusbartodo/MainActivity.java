/*
 * Keeps a list of up to 255 text memos, shows them as rows in a scroll view, and posts an ongoing
 * status bar notification that reopens the app. onCreate inflates a fixed pool of hidden rows,
 * loads saved memos from the "pref" SharedPreferences and reveals one row per memo. The listeners
 * then change the shared memo list and row arrays, keeping row i showing memo.get(i), and call
 * save() to rewrite the preferences after each change. Long-pressing a row starts a drag: the
 * shared drag listener reorders memos as the drag enters other rows, and scrolls while the drag is
 * over the top controls or the bottom strip. Voice input fills the text field with a recognizer
 * result chosen from a dialog, and Back shows a loaded interstitial ad whose closing sends the
 * task to the background.
 */
package com.allaria.statusbartodo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class MainActivity extends Activity {

	

	/**
	 * Caps the memo count and sizes the three row arrays, which are allocated from it at
	 * construction, so it also sets how many rows onCreate inflates.
	 */
	int MAX_MEMO_COUNT = 255;

	EditText	inputEditText;
	Button addButton;
	ImageButton voiceButton;
	ScrollView scrollView;
	AdView adView;
	LinearLayout mainLayout;
	View scrollDownView;
	/**
	 * Index of the memo being dragged; set on long click and moved to the new position each time
	 * the drag enters another row.
	 */
	int dragTextId = 0;
	/**
	 * Set on ACTION_DRAG_ENTERED, read on each ACTION_DRAG_LOCATION to scroll by 40 pixels,
	 * cleared on ACTION_DRAG_ENDED.
	 */
	boolean isHoverUpView = false;
	boolean isHoverDownView = false;

	/**
	 * Pre-inflated row pool: index i pairs a layout with its text view and delete button, and the
	 * first memo.size() rows are the visible ones.
	 */
	LinearLayout[] includeLayout = new LinearLayout[MAX_MEMO_COUNT];
	TextView[] includeTextView = new TextView[MAX_MEMO_COUNT];
	ImageButton[] delButton = new ImageButton[MAX_MEMO_COUNT];
	/**
	 * Memos in display order with index 0 at the top; new memos are inserted at 0.
	 */
	ArrayList<String> memo = new ArrayList<String>();

	private InterstitialAd interstitial;
	private final static int REQUEST_CODE = 386;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		// Tapping the notification reopens this activity; the FLAG_ONGOING_EVENT set below keeps
		// it from being swiped away.
		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

		Notification.Builder builder = new Notification.Builder(getApplicationContext());
		builder.setContentTitle(getString(R.string.app_name));
		builder.setWhen(System.currentTimeMillis());
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(R.drawable.ic_launcher);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist from API 26, and on those versions a notification needs a
		// channel to be shown.
		if (Build.VERSION.SDK_INT > 25){
			NotificationChannel notificationChannel = new NotificationChannel("statustodo","StatusBarTodo",NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(notificationChannel);
			builder.setChannelId("statustodo");
		}
		Notification notification = builder.build();
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		// The string resource id serves as the notification id, so each launch replaces the same
		// notification instead of adding another.
		notificationManager.notify(R.string.app_name, notification);

		inputEditText = findViewById(R.id.input_edittext);
		inputEditText.setOnKeyListener(new inputEditTextOnKeyListener());
		// The same drag listener goes on the input field, voice button, add button,
		// scrollDownView, ad view and every row; the top controls drive upward scrolling and
		// scrollDownView drives downward scrolling.
		inputEditText.setOnDragListener(new includeTextViewOnDragListener());

		voiceButton = findViewById(R.id.voice_button);
		voiceButton.setOnClickListener(new VoiceButtonClickListener());
		voiceButton.setOnDragListener(new includeTextViewOnDragListener());

		addButton = findViewById(R.id.add_button);
		addButton.setOnClickListener(new AddButtonClickListener());
		addButton.setOnDragListener(new includeTextViewOnDragListener());

		scrollView = findViewById(R.id.scrollview);


		scrollDownView = findViewById(R.id.scrolldownview);
		scrollDownView.setOnDragListener(new includeTextViewOnDragListener());

		mainLayout = findViewById(R.id.layout_main);
		LayoutInflater inflater = LayoutInflater.from(this);
		// All rows are inflated and added once, hidden with GONE; later code only changes their
		// text and visibility.
		for (int i = 0; i < MAX_MEMO_COUNT; i++) {
			includeLayout[i] = (LinearLayout) inflater.inflate(R.layout.include, null);
			includeLayout[i].setVisibility(View.GONE);

			includeTextView[i] = includeLayout[i].findViewById(R.id.include_textview);
			includeTextView[i].setOnClickListener(new includeTextViewClickListener());
			includeTextView[i].setOnLongClickListener(new includeTextViewLongClickListener());
			includeTextView[i].setOnDragListener(new includeTextViewOnDragListener());

			delButton[i] = includeLayout[i].findViewById(R.id.del_button);
			delButton[i].setOnClickListener(new DelButtonClickListener());

			mainLayout.addView(includeLayout[i]);
		}

		// If "datacount" is absent the count stays 0 and nothing loads; each memo sits under
		// "memo" + index, so "memo0" is the top row.
		int dataCount = 0;
		try {
			Context ctxt = createPackageContext("com.allaria.statusbartodo", 0);
			SharedPreferences pref = ctxt.getSharedPreferences("pref", Context.MODE_PRIVATE);
			dataCount = pref.getInt("datacount", 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		// A failed lookup still adds an empty string, keeping list indexes aligned with the stored
		// keys.
		for (int i = 0; i < dataCount; i++) {
			try {
				Context ctxt = createPackageContext("com.allaria.statusbartodo", 0);
				SharedPreferences pref = ctxt.getSharedPreferences("pref", Context.MODE_PRIVATE);
				memo.add(pref.getString("memo" + i, ""));
			} catch (NameNotFoundException e) {
				e.printStackTrace();
				memo.add("");
			}
		}

		for (int i = 0; i < memo.size(); i++) {
			includeTextView[i].setText(memo.get(i));
			includeLayout[i].setVisibility(View.VISIBLE);
		}

	    // Closing this ad calls moveTaskToBack, so Back shows the ad and then puts the app in the
	    // background.
	    this.interstitial = new InterstitialAd(this);
	    this.interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	    AdRequest adRequest = new AdRequest.Builder().build();
	    this.interstitial.loadAd(adRequest);
	    this.interstitial.setAdListener(new AdListener(){
	    	@Override
	    	public void onAdClosed(){
	    		moveTaskToBack(true);
	    	}
	    });


	    this.adView = findViewById(R.id.adView);
	    AdRequest adRequest2 = new AdRequest.Builder().build();
	    this.adView.loadAd(adRequest2);
	    this.adView.setOnDragListener(new includeTextViewOnDragListener());
	}

	class inputEditTextOnKeyListener implements OnKeyListener {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only the ACTION_DOWN of Enter adds a memo, so the matching key-up cannot add a
			// second one; returning true consumes the key so no newline enters the field.
			if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
				addButton.performClick();
				return true;
			}
			return false;
		}
	}

	class VoiceButtonClickListener implements OnClickListener {
		@Override
		public void onClick(View v){
			try {
				// インテントのアクションに音声認識を指定
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

				// フリーフォームな文章を認識
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

				// ガイダンスメッセージ設定
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "話してください");

				// 音声認識開始
				startActivityForResult(intent, REQUEST_CODE);
			}catch (ActivityNotFoundException e) {
				// ActivityNotFoundException is thrown when no speech recognizer can handle the
				// intent, so a toast is shown instead.
				Toast.makeText(MainActivity.this,"音声入力に非対応です。",Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The recognizer returns candidate phrases; picking one only fills the input field and
		// puts the cursor at its end, and the memo is added later by the add button.
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
			if (resultCode == RESULT_OK) {
				// 認識結果を取得
				ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// アダプタに文字列配列として渡す場合、ArrayListを配列にtoArrayで変換
				final String[] items = results.toArray(new String[0]);

				// 結果をもとにダイアログ
				new AlertDialog.Builder(this)
				.setTitle("選んでください")
				.setItems(items,new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog , int which){
						inputEditText.setText(items[which]);
						inputEditText.setSelection(items[which].length());
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	class AddButtonClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			String error = getString(R.string.error);
			String upperLimit0 = getString(R.string.upper_limit0);
			String upperLimit1 = getString(R.string.upper_limit1);
			// At 255 memos the else branch shows the limit message, built as upper_limit0 + 255 +
			// upper_limit1.
			if (MAX_MEMO_COUNT > memo.size()) {
				// Inserting at 0 shifts every memo down one, so every visible row's text is
				// rewritten; with [a, b], adding c gives [c, a, b] and row 2 becomes visible to
				// show b.
				memo.add(0, inputEditText.getText().toString());
				inputEditText.setText("");
				for (int i = 0; i < memo.size(); i++) {
					includeTextView[i].setText(memo.get(i));
					includeLayout[i].setVisibility(View.VISIBLE);
				}
				// Posted so the scroll runs after layout has measured the newly visible row.
				scrollView.post(new Runnable() {
					public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_UP);
					}
				});

				save();
			} else {
				new AlertDialog.Builder(MainActivity.this)
				.setTitle(error)
				.setIcon(R.drawable.cone)
				.setMessage(upperLimit0 + MAX_MEMO_COUNT + upperLimit1)
				.setPositiveButton("OK", null)
				.show();
			}
		}
	}

	class includeTextViewClickListener implements OnClickListener {
		@Override
		public void onClick(final View v) {

			final EditText dialogEditText = new EditText(MainActivity.this);
			dialogEditText.setBackgroundColor(Color.WHITE);
			dialogEditText.setTextColor(Color.BLACK);

			// The row index comes from matching view identity against the pool, searched only
			// among the memo.size() rows in use.
			for (int i = 0; i < memo.size(); i++) {
				if (v == includeTextView[i]) {
					dialogEditText.setText(includeTextView[i].getText());
					dialogEditText.setSelection(memo.get(i).length());
				}
			}

			String editTitle = getString(R.string.edit_title);
			String cancel = getString(R.string.cancel);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this)
			.setIcon(R.drawable.pencil)
			.setTitle(editTitle)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String inputStr = dialogEditText.getText().toString();
					// The row index is looked up again when OK is pressed, and the text goes to
					// both the row and the memo list before saving.
					for (int i = 0; i < memo.size(); i++) {
						if (v == includeTextView[i]) {
							includeTextView[i].setText(inputStr);
							memo.set(i, inputStr);
						}
					}
					save();
				}
			})
			.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});

			AlertDialog alertDialog = alertDialogBuilder.create();
			// The edit field is set on the created dialog with 10-pixel padding on the left, top
			// and right.
			alertDialog.setView(dialogEditText, 10, 10, 10, 0);

			// The keyboard is shown when the dialog appears and hidden through inputEditText's
			// window token when it closes.
			alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					InputMethodManager inputMethodManager =
							(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(dialogEditText, 0);
				}
			});
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			});

			alertDialog.show();
		}
	}

	class includeTextViewOnDragListener implements OnDragListener {
		@Override

		public boolean onDrag(View v, DragEvent event) {
			boolean handled = false;

			// Returning true for ACTION_DRAG_STARTED registers this view for the drag's later
			// events; the input field and add button turn invisible but still receive them.
			if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {

				inputEditText.setVisibility(View.INVISIBLE);
				addButton.setVisibility(View.INVISIBLE);
				handled = true;

			} else if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {

				// Location events arrive while the pointer moves inside a view, and each scrolls
				// 40 pixels, so scrolling continues as long as the finger moves over a hover area.
				if (isHoverUpView) {
					scrollView.scrollBy(0, -40);
				}
				if (isHoverDownView) {
					scrollView.scrollBy(0, 40);
				}
				handled = true;

			} else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
				// Ending the drag clears the hover flags, restores the controls, hides the bottom
				// strip shown at long press and resets every row to black.
				isHoverUpView = false;
				isHoverDownView = false;
				inputEditText.setVisibility(View.VISIBLE);
				addButton.setVisibility(View.VISIBLE);
				scrollDownView.setVisibility(View.GONE);

				for (int i = 0; i < memo.size(); i++) {
					includeTextView[i].setTextColor(Color.BLACK);
				}
				handled = true;

			} else if (event.getAction() == DragEvent.ACTION_DRAG_EXITED) {
				handled = true;

			} else if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {



				// Entering a top control or scrollDownView sets its hover flag and returns early;
				// entering any other view clears both flags.
				if (v == inputEditText || v == addButton || v == adView) {
					isHoverUpView = true;
					return true;
				} else {
					isHoverUpView = false;
				}

				if (v == scrollDownView) {
					isHoverDownView = true;
					return true;
				} else {
					isHoverDownView = false;
				}

				// With [a, b, c, d] and a dragged from 0 into row 2, removal gives [b, c, d] and
				// insertion gives [b, c, a, d]. Row 0 turns black, row 2 grey, and dragTextId
				// becomes 2, so the next entry moves the memo from there; each step is saved.
				for (int i = 0; i < memo.size(); i++) {
					if (v == includeTextView[i]) {
						String dragText = memo.get(dragTextId);
						memo.remove(dragTextId);
						memo.add(i, dragText);

						//すべてのincludeTextViewのテキストを再構成
						redrawTextView();


						includeTextView[dragTextId].setTextColor(Color.BLACK);
						includeTextView[i].setTextColor(0xffaaaaaa);

						dragTextId = i;
						handled = true;

						save();
					}
				}
			}
			return handled;

		}

		//すべてのincludeTextViewのテキストを再構成
		public void redrawTextView() {
			for (int j = 0; j < memo.size(); j++){
				includeTextView[j].setText(memo.get(j));
			}
		}
	}

	class includeTextViewLongClickListener implements OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {
			// The clip starts empty and gets the pressed row's text; the pressed view itself is
			// passed as the drag's local state.
			ClipData clipData = ClipData.newPlainText("data", "");

			// The bottom strip is shown here so the drag can hover it to scroll down.
			scrollDownView.setVisibility(View.VISIBLE);

			for (int i = 0; i < memo.size(); i++) {
				if (v == includeTextView[i]) {
					includeTextView[i].setTextColor(0xffaaaaaa);
					dragTextId = i;
					clipData = ClipData.newPlainText("data", includeTextView[i].getText());
				}
			}
			v.startDrag(clipData, new DragShadowBuilder(v), v, 0);
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			return true;
		}
	}
	class DelButtonClickListener implements OnClickListener {
		@Override
		public void onClick(final View v) {
			String delStr = "";
			// The matched memo text is shown inside 『』 in the confirmation message.
			for (int i = 0; i < memo.size(); i++) {
				if (v == delButton[i]) {
					delStr = memo.get(i);
				}
			}
			String delTitle = getString(R.string.del_title);
			String delMessage0 = getString(R.string.del_message0);
			String delMessage1 = getString(R.string.del_message1);
			String cancel = getString(R.string.cancel);

			new AlertDialog.Builder(MainActivity.this)
			.setTitle(delTitle)
			.setIcon(R.drawable.trash)
			.setMessage(delMessage0 + "『" + delStr + "』" + delMessage1)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The last visible row is hidden before removal because the list shrinks by
					// one, then the remaining texts shift up; deleting b from [a, b, c] hides row
					// 2 and rows 0 to 1 show a and c.
					for (int i = 0; i < memo.size(); i++) {
						if (v == delButton[i]) {
							includeLayout[memo.size()-1].setVisibility(View.GONE);
							memo.remove(i);
							for (int j = 0; j < memo.size(); j++){
								includeTextView[j].setText(memo.get(j));
							}
							save();
						}
					}
				}
			})
			.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
			// The keyboard is hidden as soon as the confirmation opens, before any choice.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Rewrites the count and every key from "memo0" up with commit, which writes synchronously;
	 * keys past a smaller count stay stored but are skipped because loading reads only "datacount"
	 * entries.
	 */
	void save() {
		SharedPreferences pref = getSharedPreferences("pref", MainActivity.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		e.putInt("datacount", memo.size());
		for (int i = 0; i < memo.size(); i++) {
			e.putString("memo" + i, memo.get(i));
		}
		e.commit();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back shows the interstitial only if it has loaded, and the key still goes to the
		// superclass for normal Back handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.interstitial.isLoaded()) {
			this.interstitial.show();
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
