/*
 * Runs the app's entry flow: it checks storage and connectivity, then either drives a first-time
 * setup wizard or synchronizes forms and fetches server notices. The wizard is a chain of child
 * screens, each started with startActivityForResult, and onActivityResult routes each returned
 * "action" to the next or previous screen. Once a mobile registration row exists, a background
 * synchronizer task and then a notice task report back through the listener callbacks, which store
 * their results in fields. Managed dialogs are built from those fields in onCreateDialog, so the
 * fields must be set before the matching showDialog call. bStartUp, set from the launch intent,
 * decides whether finishing leads to the main menu or only closes this screen.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.config.Config;
import com.renvorio.doforms.android.listeners.FormAndRecordDownloaderListener;
import com.renvorio.doforms.android.listeners.ServerNoticeListener;
import com.renvorio.doforms.android.tasks.FormSynchronizerTask;
import com.renvorio.doforms.android.tasks.ServerNoticeTask;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.TelephonyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.raltalor.collect.android.activities.MainMenuActivity;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Implements both task listener interfaces, so the synchronizer and notice tasks call back into
 * whichever instance last registered itself as their listener.
 */
public class StartUpActivity extends Activity implements
		FormAndRecordDownloaderListener,ServerNoticeListener {

	private static final String KEY_SCREEN_STATE = "screenstate";
	private static final String KEY_PROGRESS_COUNT = "progresscount";
	private static final String KEY_PROGRESS_TOTAL = "progresstotal";
	private static final String KEY_PROGRESS_RECORD_COUNT = "progressrecordcount";
	private static final String KEY_PROGRESS_RECORD_TOTAL = "progressrecordtotal";
	private static final String KEY_RESULT = "key result";
	private static final String KEY_NOTICE_RESULT = "key notice result";
	private static final String KEY_CURRENT_DIALOG = "key current dialog";
	/**
	 * Request code for the main menu; when that menu returns, this activity finishes too.
	 */
	private static final int MAIN_MENU_SCR = 0x09;

	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog; they share one switch with
	 * the ids declared further down, so every dialog id must be distinct.
	 */
	private static final int PROGRESS_DIALOG = 1;
	private static final int ALERT_NO_INTERNET_DIALOG = 6;
	private static final int ALERT_NO_SD_CARD_DIALOG = 7;
	private static final int ALERT_UPDATE_FORM_FAILED_DIALOG = 8;
	private static final int UPDATE_FORM_PROGRESS_DIALOG = 9;
	private static final int ALERT_SKIP_DIALOG = 10;
	private static final int CANCEL_PROGRESS_DIALOG = 11;
	private static final int UPDATE_FORM_PROGRESS_DIALOG_2 = 12;

	/**
	 * Request codes for wizard screens. These are a separate namespace from dialog ids, so
	 * NICKNAME_ADD and UPDATE_INFORM_DIALOG can both be 3 without clashing.
	 */
	private static final int PHONENUMBER_ADD = 0x01;
	private static final int PIN_ADD = 0x02;
	private static final int NICKNAME_ADD = 0x03;
	private static final int TEST_ACCOUNT = 0x04;
	private static final int SERVICE_NOTICE = 0x05;

	private static final int WELCOME_SCR = 0x07;
	private static final int TERMS_CONDITIONS = 0x6;
	private static final int FIRST_TIME_SETUP = 0x08;
	/**
	 * More dialog ids; their values must not repeat any other dialog id above, though they may
	 * equal request codes.
	 */
	private static final int UPDATE_INFORM_DIALOG = 0x03;
	private static final int NOTICE_RESULT_DIALOG = 0x04;
	private static final int NOTICE_PROGRESS_DIALOG = 0x05;

	/**
	 * Screen states kept in mState; onCreate moves START to SETUP after launching the wizard, and
	 * the saved SETUP value keeps a recreated activity from restarting it.
	 */
	private static final int SCREEN_STATE_START = 0x00;
	private static final int SCREEN_STATE_NO_INTERNET = 0x01;
	private static final int SCREEN_STATE_NO_SDCARD = 0x02;
	private static final int SCREEN_STATE_SETUP = 0x03;

	/**
	 * Static across instances: set by the first launch whose intent carries an action, so a second
	 * such launch closes itself; cleared only in onDestroy of an action-bearing instance.
	 */
	public static boolean bLaunched = false;

	private final String tag = "StartUpActivity";
	private FormSynchronizerTask mFormSynchronizerTask;
	private ServerNoticeTask mServerNoticeTask;
	private AlertDialog mAlertNoInternetDialog, mInformDialog, mAlertDialog,
			mSkipDialog, mUpdateFormFailedDialog, mAlertNoticeDialog;
	private AlertDialog mAlertNoSdCardDialog;
	private ProgressDialog mProgressDialog, mCancelProgressDialog,
			mUpdateFormProgressDialog, mProgressNoticeDialog;

	/**
	 * Registration values, filled either from the stored mobile row or from wizard screen results,
	 * and saved in the instance bundle under literal keys.
	 */
	private String mPhoneNumber = "", mPIN = "", mNickname = "";
	private int mState = 0;
	/**
	 * Form counters; a nonzero total makes a recreated progress dialog show "form X of Y" rather
	 * than the generic checking text.
	 */
	private int mProgress = 0, mProgressTotal = 0;
	/**
	 * Record dispatch counters, used for the progress title only while the form total is zero.
	 */
	private int mRecordProgress = 0, mRecordProgressTotal = 0;
	/**
	 * True when the launch intent has an action; false when opened with no action, in which case
	 * finishing simply returns to the caller.
	 */
	private boolean bStartUp = true;
	/**
	 * Synchronizer and notice results; index 0 holds a result code in both, and the notice result
	 * holds JSON text at index 1. Both survive recreation via the bundle.
	 */
	private ArrayList<String> mArrResult = null, mArrNoticeResult = null;
	/**
	 * Id of a dialog chosen while paused, shown by onResume; 0 means none pending.
	 */
	private int mCurrentDlg = 0;
	/**
	 * Tracks the pause state for showDialogInPause, so dialogs aren't shown while the activity is
	 * paused.
	 */
	boolean isPaused = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, otherwise the platform throws;
		// the custom title layout is then installed with setFeatureInt.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.start_up_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.main_menu_title);

		TextView textview = (TextView) findViewById(R.id.title_text);
		textview.setText(getString(R.string.app_name) + " > "
				+ getString(R.string.start_up));

		/*
		 * Display the correct menu/title depends on whether it came from main
		 * menu / intent receiver in same apk
		 */
		Intent intent = getIntent();
		Log.i(tag, "onCreate bLaunched 1: " + bLaunched);
		Log.i(tag, "onCreate intent.getAction(): " + intent.getAction());
		// A null action means this screen was opened from inside the app, so the title drops the
		// start-up suffix and bStartUp goes false.
		if (intent.getAction() == null) {
			bStartUp = false;
			TextView textview2 = (TextView) findViewById(R.id.title_text);
			textview2.setText(getString(R.string.app_name));
		} else {
			// A second action-bearing launch while one is live: clearing its action keeps this
			// instance's onDestroy from resetting bLaunched, then it closes at once.
			if (bLaunched) {
				intent.setAction(null);
				this.finish();
				Log.i(tag, "onCreate finish.....");
				return;
			} else
				bLaunched = true;
		}

		Log.i(tag, "onCreate bLaunched 2: " + bLaunched);
		// Restores wizard values, progress counters, results and the pending dialog id, mirroring
		// the keys written in onSaveInstanceState.
		if (savedInstanceState != null) {
			Log.i(tag, "onCreate - savedInstanceState != null");
			mState = savedInstanceState.getInt(KEY_SCREEN_STATE);
			mPhoneNumber = savedInstanceState.getString("phonenumber");
			mPIN = savedInstanceState.getString("pin");
			mNickname = savedInstanceState.getString("nickname");
			mProgress = savedInstanceState.getInt(KEY_PROGRESS_COUNT);
			mProgressTotal = savedInstanceState.getInt(KEY_PROGRESS_TOTAL);
			mRecordProgress = savedInstanceState
					.getInt(KEY_PROGRESS_RECORD_COUNT);
			mRecordProgressTotal = savedInstanceState
					.getInt(KEY_PROGRESS_RECORD_TOTAL);
			mArrResult = savedInstanceState.getStringArrayList(KEY_RESULT);
			mArrNoticeResult = savedInstanceState
					.getStringArrayList(KEY_NOTICE_RESULT);
			mCurrentDlg = savedInstanceState.getInt(KEY_CURRENT_DIALOG);
		}
		// get the cursor of mobile
		if (FileUtils.isStorageAvailable() && FileUtils.isAvailableSDCardSize()) {
			if (!CommonUtils.getInstance().isInternetReady(this)) {
				if (savedInstanceState == null) {
					Log.i(tag, "onCreate - show no internet dialog");
					showDialog(ALERT_NO_INTERNET_DIALOG);
				}
			} else {
				// Initialize sqlite database
				FileDbAdapter fda = new FileDbAdapter(this);
				fda.openReadOnly();
				Cursor c = null;
				try {
					c = fda.fetchMobile();
					if (c.getCount() > 0) {
						startManagingCursor(c);
						mPhoneNumber = c.getString(c
								.getColumnIndex("phonenumber"));
						mPIN = c.getString(c.getColumnIndex("pin"));
						mNickname = c.getString(c
								.getColumnIndex("nickname"));
						stopManagingCursor(c);
						buildView();
					} else {
						if (mState == SCREEN_STATE_START) {
							setupView();
							mState = SCREEN_STATE_SETUP;
						}
					}
				} finally {
					try {
						c.close();
					} finally {
						fda.closeReadOnly();
					}
				}
			}
		} else {
			if (savedInstanceState == null) {
				Log.i(tag, "onCreate - show no sd card dialog");
				showDialog(ALERT_NO_SD_CARD_DIALOG);
			}
		}
	}

	/**
	 * Chooses the wizard's entry screen. The first call from onCreate sees START and opens terms;
	 * later calls, such as the account test's retry, see SETUP and reopen the welcome screen.
	 */
	private void setupView() {

		if (mState == SCREEN_STATE_SETUP) {
			Intent i = new Intent(this.getApplicationContext(),
					WelcomeActivity.class);
			startActivityForResult(i, WELCOME_SCR);
		} else {
			String phoneno = TelephonyUtils.getInstance().getPhoneNumber(this);
			// The device number is used only if the device returns a non-empty value and no number
			// is held yet. Otherwise mPhoneNumber becomes "". For example, device "555" with an
			// empty field gives "555", but a field already holding "123" is reset to "".
			if (phoneno != null && !phoneno.equals("")
					&& (mPhoneNumber == null || mPhoneNumber.equals("")))
				mPhoneNumber = phoneno;
			else
				mPhoneNumber = "";

			Intent i = new Intent(this.getApplicationContext(),
					TermConditionActivity.class);
			startActivityForResult(i, TERMS_CONDITIONS);
		}
	}

	/*
	 * Starts the form synchronization, or reattaches to a task kept across a
	 * configuration change.
	 */
	private void buildView() {

		Object obj = this.getLastNonConfigurationInstance();
		// A fresh synchronization runs only when nothing was retained and no result was restored;
		// a restored mArrResult means synchronization already finished before recreation.
		if (obj == null && mArrResult == null) {
			Log.i(tag, "buildView null !");
			mFormSynchronizerTask = (FormSynchronizerTask) obj;
			// The progress dialog is created first, since showDialog builds it synchronously and
			// the progress callbacks update it through mUpdateFormProgressDialog.
			showDialog(UPDATE_FORM_PROGRESS_DIALOG);
			mFormSynchronizerTask = new FormSynchronizerTask();
			mFormSynchronizerTask.setSynchronizerListener(this);
			String url = "https://forms.example/formList";
			mFormSynchronizerTask.setGlobalContext(this);
			mFormSynchronizerTask.setDownloadServer(url);
			mFormSynchronizerTask.execute();
		} else if (obj instanceof FormSynchronizerTask) {
			mFormSynchronizerTask = (FormSynchronizerTask) obj;
			mFormSynchronizerTask.setSynchronizerListener(this);
		} else if (obj instanceof ServerNoticeTask) {
			mServerNoticeTask = (ServerNoticeTask) obj;
			mServerNoticeTask.setServerNoticeListener(this);
		}
		// Something else, OK.
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(tag, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// Keys here must match those read back in onCreate; the three registration strings use
		// literal keys rather than constants.
		outState.putInt(KEY_SCREEN_STATE, mState);
		outState.putString("phonenumber", mPhoneNumber);
		outState.putString("pin", mPIN);
		outState.putString("nickname", mNickname);
		outState.putInt(KEY_PROGRESS_COUNT, mProgress);
		outState.putInt(KEY_PROGRESS_RECORD_COUNT, mRecordProgress);
		outState.putInt(KEY_PROGRESS_TOTAL, mProgressTotal);
		outState.putInt(KEY_PROGRESS_RECORD_TOTAL, mRecordProgressTotal);
		outState.putStringArrayList(KEY_RESULT, mArrResult);
		outState.putStringArrayList(KEY_NOTICE_RESULT, mArrNoticeResult);
		outState.putInt(KEY_CURRENT_DIALOG, mCurrentDlg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent){
		// Any cancelled child screen ends the whole flow, and so does an OK result whose action is
		// "cancel_back". On RESULT_OK the returned intent is read directly.
		if (resultCode == RESULT_CANCELED) {
			if (requestCode == PHONENUMBER_ADD || requestCode == PIN_ADD
					|| requestCode == NICKNAME_ADD) {
				this.resetVirtualKey();
			}
			finish();
			return;
		} else {
			String action = intent.getStringExtra("action");
			if ("cancel_back".equals(action)) {
				this.resetVirtualKey();
				finish();
				return;
			}
		}

		String action = "";
		// Wizard routing: "next_back" moves forward through terms, welcome, phone number, PIN,
		// nickname and account test, and "action_back" moves one step back. Each step's returned
		// value is stored in both directions, so edits survive going back.
		switch (requestCode) {
		case WELCOME_SCR:
			action = intent.getStringExtra("action");
			if ("next_back".equals(action)) {
				// Every edit screen gets the current value plus mobileupdate=true, so it opens
				// prefilled with what the user entered before.
				Intent i = new Intent(this.getApplicationContext(),
						PhoneNumberEditActivity.class);
				i.putExtra("phonenumber", mPhoneNumber);
				i.putExtra("mobileupdate", true);
				startActivityForResult(i, PHONENUMBER_ADD);
			}
			break;
		case TERMS_CONDITIONS:
			action = intent.getStringExtra("action");
			if ("next_back".equals(action)) {
				Intent i = new Intent(this.getApplicationContext(),
						WelcomeActivity.class);
				startActivityForResult(i, WELCOME_SCR);
			}
			break;
		case PHONENUMBER_ADD:
			action = intent.getStringExtra("action");
			if ("action_back".equals(action)) {
				this.resetVirtualKey();
				mPhoneNumber = intent.getStringExtra("phonenumber");
				Intent i = new Intent(this.getApplicationContext(),
						WelcomeActivity.class);
				startActivityForResult(i, WELCOME_SCR);
			} else if ("next_back".equals(action)) {
				mPhoneNumber = intent.getStringExtra("phonenumber");
				Intent i = new Intent(this.getApplicationContext(),
						PinEditActivity.class);
				i.putExtra("pin", mPIN);
				i.putExtra("mobileupdate", true);
				startActivityForResult(i, PIN_ADD);
			}
			break;
		case PIN_ADD:
			action = intent.getStringExtra("action");
			if ("action_back".equals(action)) {
				mPIN = intent.getStringExtra("pin");
				Intent i = new Intent(this.getApplicationContext(),
						PhoneNumberEditActivity.class);
				i.putExtra("phonenumber", mPhoneNumber);
				i.putExtra("mobileupdate", true);
				startActivityForResult(i, PHONENUMBER_ADD);
			} else if ("next_back".equals(action)) {
				mPIN = intent.getStringExtra("pin");
				Intent i = new Intent(this.getApplicationContext(),
						NicknameEditActivity.class);
				i.putExtra("nickname", mNickname);
				i.putExtra("mobileupdate", true);
				startActivityForResult(i, NICKNAME_ADD);
			}
			break;
		case NICKNAME_ADD:
			action = intent.getStringExtra("action");
			if ("action_back".equals(action)) {
				mNickname = intent.getStringExtra("nickname");
				Intent i = new Intent(this.getApplicationContext(),
						PinEditActivity.class);
				i.putExtra("pin", mPIN);
				i.putExtra("mobileupdate", true);
				startActivityForResult(i, PIN_ADD);
			} else if ("next_back".equals(action)) {
				this.resetVirtualKey();
				mNickname = intent.getStringExtra("nickname");
				Intent i = new Intent(this.getApplicationContext(),
						TestAccountActivity.class);
				i.putExtra("phonenumber", mPhoneNumber);
				i.putExtra("pin", mPIN);
				i.putExtra("nickname", mNickname);
				i.putExtra("mobileupdate", true);
				startActivityForResult(i, TEST_ACCOUNT);
			}
			break;
		// After the account test, "next_back" starts synchronization, "action_back" reopens the
		// nickname screen, and "retry" calls setupView, which restarts at the welcome screen when
		// mState is SETUP.
		case TEST_ACCOUNT:
			action = intent.getStringExtra("action");
			if ("next_back".equals(action)) {
				this.buildView();
			} else if ("action_back".equals(action)) {
				Intent i = new Intent(this.getApplicationContext(),
						NicknameEditActivity.class);
				i.putExtra("mobileupdate", true);
				i.putExtra("nickname", mNickname);
				startActivityForResult(i, NICKNAME_ADD);
			} else if ("retry".equals(action)) {
				this.setupView();
			}
			break;
		case FIRST_TIME_SETUP:
			action = intent.getStringExtra("action");
			if ("action_back".equals(action)) {
				this.resetVirtualKey();
				Intent i = new Intent(this.getApplicationContext(),
						WelcomeActivity.class);
				startActivityForResult(i, WELCOME_SCR);
			} else if ("next_back".equals(action)) {
				Intent i = new Intent(this.getApplicationContext(),
						PhoneNumberEditActivity.class);
				i.putExtra("phonenumber", mPhoneNumber);
				i.putExtra("mobileupdate", true);
				startActivityForResult(i, PHONENUMBER_ADD);
			}
			break;
		// Finishing is requested first, and only a start-up launch with a stored mobile row also
		// opens the main menu.
		case SERVICE_NOTICE:
			this.finish();
			if (bStartUp) {
				FileDbAdapter fda = new FileDbAdapter(this);
				fda.openReadOnly();
				Cursor c = null;
				try {
					c = fda.fetchMobile();
					if (c.getCount() > 0) {
						Intent intent2 = new Intent(this.getApplicationContext(),
								MainMenuActivity.class);
						this.startActivity(intent2);
					}
				} finally {
					try {
						c.close();
					} finally {
						fda.closeReadOnly();
					}
				}
			}
			break;
		// The main menu was started for result by moveToMainMenu; its return ends this activity as
		// well.
		case MAIN_MENU_SCR:
			this.finish();
			break;
		}
		// The base class is called only after routing; the early returns above bypass it.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * The message and close action depend on whether a registration exists. Registered users close
	 * through closeListener2, which leads to the main menu on start-up or otherwise finishes.
	 * Unregistered users just finish, since setup needs the network.
	 */
	private Dialog createNoInternetDialog() {
		View v = View.inflate(this, R.layout.no_internet_dialog, null);
		ImageView iv = (ImageView) v.findViewById(R.id.image);
		iv.setImageResource(android.R.drawable.ic_dialog_info);
		mAlertNoInternetDialog = new AlertDialog.Builder(this).create();
		mAlertNoInternetDialog.setCancelable(false);
		mAlertNoInternetDialog.setCustomTitle(v);

		// Initialize sqlite database
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();
		Cursor c = null;
		try {
			c = fda.fetchMobile();
			if (c.getCount() > 0) {
				TextView textView = (TextView) v.findViewById(R.id.text);
				textView.setText(getString(R.string.no_internet_msg));
				mAlertNoInternetDialog.setButton(getString(R.string.close),
						closeListener2);
			} else {
				TextView textView = (TextView) v.findViewById(R.id.text);
				textView.setText(getString(R.string.no_internet_start_setup_msg));
				mAlertNoInternetDialog.setButton(getString(R.string.close),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								StartUpActivity.this.finish();
							}
						});

			}
		} finally {
			try {
				c.close();
			} finally {
				fda.closeReadOnly();
			}
		}
		// Non-cancelable and with the search key swallowed, so only the close button dismisses it.
		mAlertNoInternetDialog.setOnKeyListener(onKeyDialog);
		mAlertNoInternetDialog.setCancelable(false);
		return mAlertNoInternetDialog;
	}

	/**
	 * The listener re-checks storage at click time: missing storage finishes the activity, and
	 * storage that is present but short on space continues to the main menu.
	 */
	private Dialog createNoSDCardDialog() {
		mAlertNoSdCardDialog = new AlertDialog.Builder(this).create();
		mAlertNoSdCardDialog.setTitle(this.getString(R.string.warning));
		OnClickListener exitListener = new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int i) {
				switch (i) {
				case DialogInterface.BUTTON1:
					if (!FileUtils.isStorageAvailable())
						StartUpActivity.this.finish();
					else if (!FileUtils.isAvailableSDCardSize())
						moveToMainMenu();
					break;
				}
			}
		};

		if (!FileUtils.isStorageAvailable()) {
			mAlertNoSdCardDialog
					.setMessage(getString(R.string.sd_card_is_not_available));
			mAlertNoSdCardDialog.setButton(getString(R.string.exit),
					exitListener);
		} else if (!FileUtils.isAvailableSDCardSize()) {
			mAlertNoSdCardDialog.setMessage(getString(R.string.sdcard_full,
					Integer.valueOf(10)));
			mAlertNoSdCardDialog.setButton(getString(R.string.ok),
					exitListener);
		}

		mAlertNoSdCardDialog.setCancelable(false);
		mAlertNoSdCardDialog.setOnKeyListener(onKeyDialog);
		return mAlertNoSdCardDialog;
	}

	/**
	 * Builds the failure dialog from mArrResult, so the stale instance must be removed before each
	 * new result; the cancel button goes to the main menu through closeListener2.
	 */
	private Dialog createUpdateFormFailedDialog() {
		if (mArrResult == null)
			return null;

		// Index 0 is the failure code. When the result also has index 1, that server message wins
		// over the code mapping: ["0","text"] shows "text" with a retry button.
		String code = mArrResult.get(0);

		mUpdateFormFailedDialog = new AlertDialog.Builder(this).create();
		mUpdateFormFailedDialog.setTitle(getString(R.string.update_failed));
		mUpdateFormFailedDialog
				.setButton(getString(R.string.cancel), closeListener2);
		// Retry on the negative button repeats buildView's fresh synchronization with a new task,
		// since an AsyncTask instance can execute only once.
		OnClickListener retryListener = new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int i) {
				switch (i) {
				case DialogInterface.BUTTON2: // retry
					dialog.dismiss();
					showDialog(UPDATE_FORM_PROGRESS_DIALOG);
					mFormSynchronizerTask = new FormSynchronizerTask();
					mFormSynchronizerTask
							.setSynchronizerListener(StartUpActivity.this);
					String url = "https://forms.example/formList";
					mFormSynchronizerTask.setGlobalContext(StartUpActivity.this);
					mFormSynchronizerTask.setDownloadServer(url);
					mFormSynchronizerTask.execute();
					break;
				case DialogInterface.BUTTON1: // cancel
					StartUpActivity.this.moveToMainMenu();
					break;
				}
			}
		};

		// Without a server message: codes "0" and "2" offer retry, "4" offers only cancel, and "6"
		// replaces the cancel action with one that fetches the server notice.
		if (mArrResult.size() > 1) {
			String msg = mArrResult.get(1);
			mUpdateFormFailedDialog.setMessage(msg);
			mUpdateFormFailedDialog.setButton2(getString(R.string.retry),
					retryListener);
		} else if ("0".equals(code)) {
			mUpdateFormFailedDialog.setMessage(getString(R.string.no_internet_msg2));
			mUpdateFormFailedDialog.setButton2(getString(R.string.retry),
					retryListener);
		} else if ("2".equals(code)) {
			mUpdateFormFailedDialog
					.setMessage(getString(R.string.connection_timeout_msg));
			mUpdateFormFailedDialog.setButton2(getString(R.string.retry),
					retryListener);
		} else if ("4".equals(code)) {
			mUpdateFormFailedDialog
					.setMessage(getString(R.string.out_of_memory));
		} else if ("6".equals(code)) {
			mUpdateFormFailedDialog.setMessage(getString(R.string.account_changed));
			// This call replaces the positive button set earlier, so for code "6" cancel no longer
			// leads to the main menu.
			mUpdateFormFailedDialog.setButton(getString(R.string.cancel), new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(bStartUp){
						StartUpActivity.this.showDialog(UPDATE_FORM_PROGRESS_DIALOG);
					}
					// If it is none start up, check service notice here
					StartUpActivity.this.getServerNotice();
				}
				
			});
		}
		return mUpdateFormFailedDialog;
	}

	/**
	 * Title priority: form progress first, then record progress, then the after-lookup text, else
	 * the checking text. For example, form total 0 with records 3 of 7 shows the record line.
	 */
	private Dialog createUpdateFormProgressDialog(boolean bAfterLookup) {
		mUpdateFormProgressDialog = new ProgressDialog(this);
		View titleView = View.inflate(this, R.layout.form_update_title, null);
		mUpdateFormProgressDialog.setCustomTitle(titleView);

		// The skip button reads the current title text to tell the phase apart. During either
		// lookup text set by progressLookupUpdate, only the lookup is flagged and a second
		// progress dialog replaces this one. In any other phase the task itself is cancelled and a
		// skipping spinner appears.
		DialogInterface.OnClickListener loadingButtonListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mFormSynchronizerTask != null) {
					TextView textView = (TextView) mUpdateFormProgressDialog
							.findViewById(R.id.text);
					if (!textView.getText()
							.toString()
							.equals(getString(R.string.update_lookup_data))
							&& !textView
									.getText()
									.toString()
									.equals(getString(R.string.update_lookup_record))) {
						mFormSynchronizerTask.cancel(true);
						showDialog(CANCEL_PROGRESS_DIALOG);
					} else {
						mFormSynchronizerTask.bCancelLookup = true;
						showDialog(UPDATE_FORM_PROGRESS_DIALOG_2);
					}

				}

			}
		};
		if(mProgressTotal != 0){
			String msg = getString(R.string.updating_formXofY,
					mProgress, mProgressTotal);
			TextView textView3 = (TextView) titleView.findViewById(R.id.text);
			textView3.setText(msg);
		}else if(mRecordProgressTotal != 0){
			String msg = getString(R.string.dispatch_recordXofY,
					mRecordProgress, mRecordProgressTotal);
			TextView textView3 = (TextView) titleView.findViewById(R.id.text);
			textView3.setText(msg);
		}else if (bAfterLookup) {
			TextView textView3 = (TextView) titleView.findViewById(R.id.text);
			textView3.setText(getString(R.string.update_form_data));
		} else {
			TextView textView3 = (TextView) titleView.findViewById(R.id.text);
			textView3.setText(getString(R.string.checking_for_form_update));
		}
		mUpdateFormProgressDialog.setMessage(getString(R.string.please_wait));
		mUpdateFormProgressDialog.setIndeterminate(true);
		mUpdateFormProgressDialog.setCancelable(false);
		mUpdateFormProgressDialog.setButton(getString(R.string.skip),
				loadingButtonListener);
		mUpdateFormProgressDialog.setOnKeyListener(onKeyDialog);
		return mUpdateFormProgressDialog;
	}

	private Dialog createSkipDialog() {
		View v2 = View.inflate(this, R.layout.no_internet_dialog, null);
		ImageView iv = (ImageView) v2.findViewById(R.id.image);
		iv.setImageResource(android.R.drawable.ic_dialog_info);
		mSkipDialog = new AlertDialog.Builder(this).create();
		mSkipDialog.setCancelable(false);
		mSkipDialog.setCustomTitle(v2);
		mSkipDialog.setCancelable(false);
		mSkipDialog.setOnKeyListener(onKeyDialog);
		TextView textView2 = (TextView) v2.findViewById(R.id.text);
		textView2.setText(getString(R.string.skip_for_update));
		mSkipDialog.setButton(getString(R.string.done), closeListener);
		return mSkipDialog;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(tag, "onCreateDialog id: " + id);
		String msg = "";

		switch (id) {
		// Same builder as the first progress dialog, but with bAfterLookup true, so with no
		// counters it reads the update-form-data text.
		case UPDATE_FORM_PROGRESS_DIALOG_2:
			return createUpdateFormProgressDialog(true);

		case CANCEL_PROGRESS_DIALOG:
			// Hides the layout's empty view while the skipping spinner is up.
			View nv = findViewById(android.R.id.empty);
			nv.setVisibility(View.GONE);
			mCancelProgressDialog = new ProgressDialog(this);
			mCancelProgressDialog.setIndeterminate(true);
			mCancelProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mCancelProgressDialog.setCancelable(false);
			mCancelProgressDialog.setMessage(getString(R.string.skipping_update));
			mCancelProgressDialog.setOnKeyListener(onKeyDialog);
			return mCancelProgressDialog;
		case ALERT_SKIP_DIALOG:
			return createSkipDialog();

		case ALERT_UPDATE_FORM_FAILED_DIALOG:
			return createUpdateFormFailedDialog();

		case UPDATE_FORM_PROGRESS_DIALOG:
			return createUpdateFormProgressDialog(false);

		// Simpler progress variant: skip cancels the task directly, and the title reflects only
		// form counters.
		case PROGRESS_DIALOG:
			mProgressDialog = new ProgressDialog(this);
			View titleView = View.inflate(this, R.layout.form_update_title,
					null);
			mProgressDialog.setCustomTitle(titleView);

			OnClickListener loadingButtonListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mFormSynchronizerTask != null) {
						mFormSynchronizerTask.cancel(true);
					}
				}
			};
			if (mProgressTotal != 0) {
				msg = getString(R.string.updating_formXofY, mProgress,
						mProgressTotal);
				TextView textView2 = (TextView) titleView
						.findViewById(R.id.text);
				textView2.setText(msg);
			} else {
				TextView textView2 = (TextView) titleView
						.findViewById(R.id.text);
				textView2.setText(getString(R.string.checking_for_form_update));
			}
			mProgressDialog.setMessage(getString(R.string.please_wait));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setButton(getString(R.string.skip),
					loadingButtonListener);
			mProgressDialog.setOnKeyListener(onKeyDialog);
			return mProgressDialog;
		case ALERT_NO_INTERNET_DIALOG:
			return createNoInternetDialog();

		case ALERT_NO_SD_CARD_DIALOG:
			return createNoSDCardDialog();

		// The info dialog is built before the null check, but it is returned only when a result
		// exists.
		case UPDATE_INFORM_DIALOG:
			View v = View.inflate(this, R.layout.no_internet_dialog, null);
			ImageView iv = (ImageView) v.findViewById(R.id.image);
			iv.setImageResource(android.R.drawable.ic_dialog_info);
			mInformDialog = new AlertDialog.Builder(this).create();
			mInformDialog.setCancelable(false);
			mInformDialog.setCustomTitle(v);
			if (mArrResult == null)
				return null;
			String msgSummary;
			// Index 2 equal to "0" selects the no-update message; otherwise indexes 1 and 2 fill
			// the success message. With dispatch data ready, a result without indexes 3 to 5, index
			// 3 other than "1", or index 4 equal to "0", reports no records.
			if (mArrResult.get(2).equals("0")) {
				msgSummary = getString(R.string.no_form_for_update);
			} else {
				// For example, ["1","5","3"] formats the success message with "5" and "3"; a
				// result of ["1","5","0"] picks the no-update message instead.
				msgSummary = getString(R.string.successfully_update,
						mArrResult.get(1), mArrResult.get(2));
			}
			// check dispatch data here
			if (Config.isDispatchDataReady()) {
				if (mArrResult.size() < 6 || !mArrResult.get(3).equals("1")) {
					msgSummary += "\n" + getString(R.string.dispatch_no_record);
				} else if (mArrResult.get(4).equals("0")) {
					msgSummary += "\n" + getString(R.string.dispatch_no_record);
				} else {
					msgSummary += "\n"
							+ getString(R.string.dispatch_successfully,
									mArrResult.get(4), mArrResult.get(5));
				}
			}
			TextView textView = (TextView) v.findViewById(R.id.text);
			textView.setText(msgSummary);
			// Done goes through closeListener: the main menu on start-up, otherwise a server
			// notice request.
			mInformDialog.setButton(getString(R.string.done), closeListener);
			mInformDialog.setOnKeyListener(onKeyDialog);
			mInformDialog.setCancelable(false);
			return mInformDialog;

		// A code of "1" with non-empty JSON shows the notice values as a list. Any other code, or
		// "1" with empty text, falls through to the failure dialog below.
		case NOTICE_RESULT_DIALOG:
			if (mArrNoticeResult == null)
				return null;
			String code1 = mArrNoticeResult.get(0);

			if (code1.equals("1") && !mArrNoticeResult.get(1).equals("")) {
				JSONObject jsonNotice = null;
				String[] items = null;
				try {
					jsonNotice = new JSONObject(mArrNoticeResult.get(1));
					JSONArray imps = jsonNotice.names();
					ArrayList<String[]> listNotices = new ArrayList<String[]>();
					// Collects key/value pairs, then sorts them by key in descending string order.
					// Keys "a","c","b" list as c, b, a; string order also puts "9" before "10".
					for (int i = 0; i < imps.length(); i++) {
						String[] notices = new String[2];
						notices[0] = imps.getString(i);
						notices[1] = jsonNotice.getString(imps.getString(i));
						listNotices.add(notices);
					}
					Collections.sort(listNotices, new Comparator<String[]>() {
						public int compare(String[] object1, String[] object2) {
							return object2[0].compareTo(object1[0]);
						}
					});
					items = new String[listNotices.size()];
					for (int i = 0; i < listNotices.size(); i++) {
						items[i] = listNotices.get(i)[1];
					}
				} catch (Exception e1) {
					jsonNotice = null;
				}
				if (jsonNotice != null) {
					ArrayAdapter<String> mApdater = new ArrayAdapter<String>(
							this, R.layout.custom_simple_list_item_1, items);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setAdapter(mApdater, null);
					builder.setItems(items, null);
					mAlertNoticeDialog = builder.create();
					mAlertNoticeDialog.setTitle(R.string.server_notice);
					mAlertNoticeDialog.setCancelable(false);
					mAlertNoticeDialog.setButton(getString(R.string.ok),
							new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int i) {
									StartUpActivity.this.moveToMainMenu();
								}

							});
					mAlertNoticeDialog.setOnKeyListener(onKeyDialog);
					return mAlertNoticeDialog;

				}
				break;
			}
			// Failure dialog: code "2" shows the timeout text, and every other code shows the
			// no-internet text. Cancel leads to the main menu, and retry fetches again.
			mAlertNoticeDialog = new AlertDialog.Builder(this).create();
			mAlertNoticeDialog
					.setTitle(getString(R.string.update_failed));
			if ("3".equals(mArrNoticeResult.get(0))) {
				mAlertNoticeDialog
						.setMessage(getString(R.string.no_internet_msg2));
			} else if ("2".equals(mArrNoticeResult.get(0))) {
				mAlertNoticeDialog
						.setMessage(getString(R.string.connection_timeout_msg));
			} else {
				mAlertNoticeDialog
						.setMessage(getString(R.string.no_internet_msg2));
			}

			mAlertNoticeDialog.setButton(getString(R.string.cancel),
					new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int i) {
							switch (i) {
							case DialogInterface.BUTTON1: // CANCEL:
								StartUpActivity.this.moveToMainMenu();
								break;
							}
						}
					});

			mAlertNoticeDialog.setButton2(getString(R.string.retry),
					new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int i) {
							switch (i) {
							case DialogInterface.BUTTON2: // RETRY:
								// Removed so that the next result builds the dialog anew
								// instead of showing this failure again.
								removeDialog(NOTICE_RESULT_DIALOG);
								StartUpActivity.this.getServerNotice();
								break;
							}
						}
					});

			mAlertNoticeDialog.setCancelable(false);
			mAlertNoticeDialog.setOnKeyListener(onKeyDialog);
			return mAlertNoticeDialog;
		case NOTICE_PROGRESS_DIALOG:
			// Cancel stops the notice task and detaches it, so a late result can't reach a
			// finishing activity. It then reports RESULT_OK with "next_back" to the caller and
			// finishes.
			mProgressNoticeDialog = new ProgressDialog(this);
			OnClickListener loadingButtonListener2 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (mServerNoticeTask != null) {
						mServerNoticeTask.cancel(true);
						mServerNoticeTask.setServerNoticeListener(null);
					}
					Intent intent = new Intent();
					intent.putExtra("action", "next_back");
					setResult(RESULT_OK, intent);
					StartUpActivity.this.finish();
				}
			};
			mProgressNoticeDialog.setTitle(getString(R.string.server_notice));
			mProgressNoticeDialog.setMessage(getString(R.string.please_wait));
			mProgressNoticeDialog.setIndeterminate(true);
			mProgressNoticeDialog.setCancelable(false);
			mProgressNoticeDialog.setButton(getString(R.string.cancel),
					loadingButtonListener2);
			mProgressNoticeDialog.setOnKeyListener(onKeyDialog);
			return mProgressNoticeDialog;
		}
		return null;
	}

	/**
	 * Shared by all dialogs here: consumes the search key so it can't act over a non-cancelable
	 * dialog, and leaves every other key to default handling.
	 */
	OnKeyListener onKeyDialog = new OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				android.view.KeyEvent event) {
			if ((keyCode == KeyEvent.KEYCODE_SEARCH)) {
				return true; // Do nothing
			} else
				return false; // Standard event handling.
		}
	};

	/**
	 * Positive-button handler for the done dialogs: a start-up launch goes to the main menu, while
	 * other launches fetch server notices first.
	 */
	DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int i) {
			switch (i) {
			case DialogInterface.BUTTON1: // done
				if (bStartUp)
					moveToMainMenu();
				else {
					// If it is none start up, check service notice here
					StartUpActivity.this.getServerNotice();
				}
				break;
			}
		}

	};

	/**
	 * Positive-button handler that always ends in moveToMainMenu, whatever the launch mode.
	 */
	DialogInterface.OnClickListener closeListener2 = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int i) {
			switch (i) {
			case DialogInterface.BUTTON1: // done
				StartUpActivity.this.moveToMainMenu();
				break;
			}
		}

	};

	/**
	 * Stores the counters so a recreated dialog can rebuild its title, then updates the title of
	 * whichever progress dialog exists. For example, progress 2 and max 5 give the "form 2 of 5"
	 * text.
	 */
	@Override
	public void progressFormUpdate(int progress, int max) {
		String msg = getString(R.string.updating_formXofY, progress, max);
		mProgress = progress;
		mProgressTotal = max;
		if (mProgressDialog != null) {
			TextView textView = (TextView) mProgressDialog
					.findViewById(R.id.text);
			textView.setText(msg);
		}
		if (mUpdateFormProgressDialog != null) {
			Log.i(tag, "progressUpdate " + msg);
			TextView textView = (TextView) mUpdateFormProgressDialog
					.findViewById(R.id.text);
			textView.setText(msg);
		}
	}

	/*
	 * Keeps the running synchronizer or notice task across a configuration
	 * change so it can remain bound to the activity.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		Log.i(tag, "onRetainNonConfigurationInstance");
		// Prefers an unfinished synchronizer task, then an unfinished notice task, and otherwise
		// returns the synchronizer field, finished or null. buildView sorts these out with
		// instanceof.
		if (mFormSynchronizerTask != null
				&& !mFormSynchronizerTask.getStatus().equals(
						AsyncTask.Status.FINISHED)) {
			return mFormSynchronizerTask;
		} else {
			if (mServerNoticeTask != null
					&& !mServerNoticeTask.getStatus().equals(
							AsyncTask.Status.FINISHED)) {
				return mServerNoticeTask;
			} else {
				return mFormSynchronizerTask;
			}

		}

	}

	@Override
	protected void onPause() {
		Log.i(tag, "onPause");
		// Set before the base call so callbacks arriving from here on defer their dialogs.
		isPaused = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.i(tag, "onDestroy");
		Intent intent = getIntent();
		Log.i(tag, "onDestroy intent.getAction(): " + intent.getAction());
		// Only an action-bearing instance releases the launch flag; a duplicate whose action was
		// nulled in onCreate leaves it set for the live instance.
		if (intent.getAction() != null)
			bLaunched = false;
		Log.i(tag, "onDestroy bLaunched: " + bLaunched);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		isPaused = false;

		Log.i(tag, "onResume mCurrentDlg:" + mCurrentDlg);
		// Shows a dialog deferred while paused, then clears the id so it shows only once.
		if (mCurrentDlg != 0) {
			Log.i(tag, "onResume showDialog:" + mCurrentDlg);
			showDialog(mCurrentDlg);
			mCurrentDlg = 0;
		}
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	public void resetVirtualKey() {
	}

	@Override
	public void downloadingComplete(ArrayList<String> result) {
		// Detaches the listener right away, so this task sends no further callbacks to this
		// activity.
		mArrResult = result;
		mFormSynchronizerTask.setSynchronizerListener(null);
		if (mArrResult != null) {
			// Codes "0", "2", "4" and "6" are failures. Progress dialogs and the old failure
			// dialog are removed first, because showDialog would otherwise reuse a cached dialog
			// holding the previous message.
			if ("0".equals(mArrResult.get(0))
					|| "2".equals(mArrResult.get(0))
					|| "4".equals(mArrResult.get(0))
					|| "6".equals(mArrResult.get(0))) {
				removeDialog(UPDATE_FORM_PROGRESS_DIALOG);
				removeDialog(UPDATE_FORM_PROGRESS_DIALOG_2);
				removeDialog(ALERT_UPDATE_FORM_FAILED_DIALOG);
				showDialogInPause(ALERT_UPDATE_FORM_FAILED_DIALOG);
			} else {
				// A skip result on start-up goes straight to the main menu. Otherwise the spinner
				// and both progress dialogs are removed and the skip notice shows.
				if (FormSynchronizerTask.RESULT_SKIP.equals(mArrResult.get(0))) {
					if (bStartUp){
						removeDialog(CANCEL_PROGRESS_DIALOG);
						moveToMainMenu();
					}else {
						removeDialog(CANCEL_PROGRESS_DIALOG);
						removeDialog(UPDATE_FORM_PROGRESS_DIALOG);
						removeDialog(UPDATE_FORM_PROGRESS_DIALOG_2);
						showDialogInPause(ALERT_SKIP_DIALOG);
					}
				} else {
					// On start-up, success goes straight to the notice fetch while the form
					// progress dialog stays up; updateComplete removes it.
					if (bStartUp) {
						// let start up process continous without change screen
						// status
						getServerNotice();
					} else {
						removeDialog(UPDATE_FORM_PROGRESS_DIALOG);
						removeDialog(UPDATE_FORM_PROGRESS_DIALOG_2);
						showDialogInPause(UPDATE_INFORM_DIALOG);
					}
				}
			}
		}
	}

	/**
	 * Clearing first drops any earlier deferred id. For example, called with id 8 while paused, it
	 * stores 8, and onResume shows it.
	 */
	private void showDialogInPause(int dlgidx) {
		mCurrentDlg = 0;
		if (!isPaused)
			showDialog(dlgidx);
		else
			mCurrentDlg = dlgidx;
	}

	@Override
	public void updateComplete(ArrayList<String> result) {
		// On start-up the notice fetch ran under the form progress dialog, so that one is removed;
		// otherwise the notice progress dialog is.
		Log.i(tag, "updateComplete Notice update completed !");
		if (bStartUp)
			removeDialog(UPDATE_FORM_PROGRESS_DIALOG);
		else
			removeDialog(NOTICE_PROGRESS_DIALOG);
		mArrNoticeResult = result;
		// For code "1", the JSON is parsed here only to decide between the notice dialog and the
		// main menu: ["1","not json"] fails parsing and goes to the main menu.
		if (result.get(0).equals("1")) {
			JSONObject jsonNotice = null;
			try {
				jsonNotice = new JSONObject(result.get(1));
				JSONArray imps = jsonNotice.names();
				JSONArray imps2 = jsonNotice.toJSONArray(imps);
				String[] items = new String[imps2.length()];
				for (int i = 0; i < imps2.length(); i++) {
					items[i] = imps2.getString(i);
				}
			} catch (Exception e1) {
				jsonNotice = null;
			}
			if (jsonNotice != null) {
				showDialogInPause(NOTICE_RESULT_DIALOG);
			} else {
				moveToMainMenu();
			}

		} else {
			showDialogInPause(NOTICE_RESULT_DIALOG);
		}
	}

	/**
	 * Sends the stored phone number and PIN as task parameters. With no registration row it falls
	 * back to the main menu.
	 */
	private void getServerNotice() {
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();
		Cursor c = null;
		try {
			c = fda.fetchMobile();
			if (c.getCount() > 0) {
				startManagingCursor(c);
				String mobileno = c.getString(c
						.getColumnIndex("phonenumber"));
				String pin = c.getString(c.getColumnIndex("pin"));
				stopManagingCursor(c);
				String url = "https://forms.example/mobilenoticelist";
				String[] params = { mobileno, pin };
				mServerNoticeTask = new ServerNoticeTask();
				mServerNoticeTask.setServer(url);
				mServerNoticeTask.setActivity(this);
				mServerNoticeTask.setServerNoticeListener(this);
				// Only non-start-up launches show their own notice progress dialog; on start-up
				// the form progress dialog is still showing.
				if(!bStartUp)showDialog(NOTICE_PROGRESS_DIALOG);
				mServerNoticeTask.execute(params);
			} else {
				moveToMainMenu();
			}
		} finally {
			try {
				c.close();
			} finally {
				fda.closeReadOnly();
			}
		}
	}

	/**
	 * On start-up the main menu is started for result, so its return (MAIN_MENU_SCR) finishes this
	 * activity; otherwise finish returns control to the caller.
	 */
	private void moveToMainMenu() {
		if (bStartUp) {
			Intent intent = new Intent(this.getApplicationContext(),
					MainMenuActivity.class);

			this.startActivityForResult(intent, MAIN_MENU_SCR);
		} else
			finish();
	}

	@Override
	public void progressRecordUpdate(int progress, int max) {
		// Form counters are zeroed because the progress title checks them first; left nonzero, a
		// recreated dialog would show form progress instead of record progress.
		mProgress = 0;
		mProgressTotal = 0;
		String msg = getString(R.string.dispatch_recordXofY, progress, max);
		mRecordProgress = progress;
		mRecordProgressTotal = max;
		if (mUpdateFormProgressDialog != null) {
			Log.i(tag, "progressRecordUpdate " + msg);
			TextView textView = (TextView) mUpdateFormProgressDialog
					.findViewById(R.id.text);
			textView.setText(msg);
		}
	}

	@Override
	public void progressLookupUpdate(int progress, int max) {
		// A progress of 0 selects the lookup-data text and anything higher the lookup-record text;
		// these are the exact strings the skip button compares to choose lookup-only cancelling.
		String msg = getString(R.string.update_lookup_data);
		if (progress > 0) {
			msg = getString(R.string.update_lookup_record);
		}
		if (mUpdateFormProgressDialog != null) {
			Log.i(tag, "progressLookupUpdate " + msg);
			TextView textView = (TextView) mUpdateFormProgressDialog
					.findViewById(R.id.text);
			textView.setText(msg);
		}
	}

}
