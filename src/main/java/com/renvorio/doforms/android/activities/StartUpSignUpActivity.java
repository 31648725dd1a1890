/*
 * Runs the startup and sign-up sequence. It checks storage and the camera, then looks up a stored
 * mobile registration. An unregistered user is walked through the language, welcome and
 * setup-option screens; a registered user goes through form synchronisation, server notices and an
 * app version comparison before the main menu opens. Each step ends in a callback (an activity
 * result, a task listener method or a dialog button) that starts the next, so the usual chain is
 * buildView, downloadingComplete, getServerNotice, updateComplete, doChekingAppVersion,
 * moveToMainMenu. Dialogs are managed by id in onCreateDialog and built from the saved result
 * lists; counters, results and a deferred dialog id survive recreation through the bundle, while a
 * running task is handed over as the non-configuration instance. bStartUp stays true only while
 * the intent carries an action, and it decides whether the chain ends in the main menu or simply
 * finishes.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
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
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.utilities.FileUtils;

public class StartUpSignUpActivity extends doFormsActivity implements
		FormAndRecordDownloaderListener, ServerNoticeListener{

	/**
	 * Bundle keys for the record-dispatch counters; the form counters, result lists and deferred
	 * dialog id use the keys declared further down.
	 */
	private static final String KEY_PROGRESS_RECORD_COUNT = "progressrecordcount";
	private static final String KEY_PROGRESS_RECORD_TOTAL = "progressrecordtotal";
	private static final String KEY_SCREEN_STATE = "screenstate";
	private final String tag = "StartUpSignUpActivity";
	/**
	 * Registration details of the signed-up mobile, read from the database row or restored from
	 * the bundle; empty until one of those sets them.
	 */
	private String mPhoneNumber = "";
	private String mPIN = "";
	private String mNickname = "";
	/**
	 * Sign-up screen state: SCREEN_STATE_START until setupView has launched the first screen, then
	 * SCREEN_STATE_SETUP, which keeps onCreate from relaunching sign-up after the activity is
	 * recreated.
	 */
	private int mState = 0;
	/**
	 * Request codes (the _SCR names and WHATS_NEW_ACTIVITY), dialog ids (the _DIALOG names) and
	 * screen states are separate number spaces, so equal values such as 3 for SETUP_OPTIONS_SCR,
	 * SCREEN_STATE_SETUP and UPDATE_INFORM_DIALOG do not clash.
	 */
	private static final int WHATS_NEW_ACTIVITY = 1000;
	private static final int SCREEN_STATE_START = 0;
	private static final int SCREEN_STATE_SETUP = 3;
	private static final int TERMS_CONDITIONS_SCR = 1;
	private static final int WELCOME_SCR = 2;
	private static final int SETUP_OPTIONS_SCR = 3;
	private static final int SELECT_LANGUATE_SCR = 5;
	private static final int UPDATE_INFORM_DIALOG = 3;
	private static final int NOTICE_RESULT_DIALOG = 4;
	private static final int NOTICE_PROGRESS_DIALOG = 5;
	private static final int MAIN_MENU_SCR = 4;
	private static final int CANCEL_PROGRESS_DIALOG = 11;
	public static final String ACCEPT_EULA_PREFS_NAME = "AcceptEULA";
	public static final String KEY_ACCEPTED = "Accepted";
	/**
	 * Static, so shared by every instance in the process: it is set by the first instance started
	 * with an intent action, cleared in onDestroy of such an instance, and used to finish any
	 * second action-launched instance at once.
	 */
	public static boolean bLaunched = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSavedInstanceState = savedInstanceState;
		
		CommonUtils.getInstance().setdoFormsContentView(this, R.layout.start_up_layout);
		CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.start_up));
	    findViewById(android.R.id.empty).setVisibility(View.GONE);
		
		Intent i = getIntent();
		Log.i(tag, "onCreate bLaunched 1: "+bLaunched);
		Log.i(tag, "onCreate intent.getAction(): "+i.getAction());

		// An intent without an action marks a non-startup run: bStartUp becomes false, which later
		// makes moveToMainMenu finish instead of opening the main menu, and the title is blanked.
		if (i.getAction() == null){
			bStartUp = false;
			CommonUtils.getInstance().setdoFormsTitle(this, " ");
		}else{
			// Copies the chosen language (default "en") into its own preferences file under the
			// language-changed key; this happens before the duplicate check, so even a second
			// launch that finishes at once stores it.
			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			String newLanguage = sharedPrefs.getString(ServerPreferences.KEY_LANGUAGE, "en");
			Log.i(tag, "onCreate new KEY_LANGUAGE: "+newLanguage);
			SharedPreferences langPrefs = getSharedPreferences(ServerPreferences.KEY_LANGUAGE_CHANGED, 0);
			SharedPreferences.Editor editor = langPrefs.edit();
	        editor.putString(ServerPreferences.KEY_LANGUAGE_CHANGED, newLanguage);
	        editor.commit();
			if (bLaunched){
				// Clearing the action makes this instance's onDestroy see no action, so it leaves
				// bLaunched set for the instance that is still running.
				i.setAction(null);
				finish();//Kill if launched again
				Log.i(tag, "onCreate finish.....");
				return;
			}
			bLaunched = true;
		}
		Log.i(tag, "onCreate bLaunched 2: "+bLaunched);
		
		// Restores what onSaveInstanceState stored; the result lists stay null when none were
		// saved, which buildView and the dialog builders read as "no result yet".
		if (savedInstanceState != null) {
			Log.i(tag, "onCreate - savedInstanceState != null");
			mState = savedInstanceState.getInt(KEY_SCREEN_STATE);
			mPhoneNumber = savedInstanceState.getString("phonenumber");
			mPIN = savedInstanceState.getString("pin");
			mNickname = savedInstanceState.getString("nickname");
			mProgress = savedInstanceState.getInt(KEY_PROGRESS_COUNT);
			mProgressTotal = savedInstanceState.getInt(KEY_PROGRESS_TOTAL);
			mRecordProgress = savedInstanceState.getInt(KEY_PROGRESS_RECORD_COUNT);
			mRecordProgressTotal = savedInstanceState.getInt(KEY_PROGRESS_RECORD_TOTAL);
			mArrResult = savedInstanceState.getStringArrayList(KEY_RESULT);
			mArrNoticeResult = savedInstanceState.getStringArrayList(KEY_NOTICE_RESULT);
			mCurrentDlg = savedInstanceState.getInt(KEY_CURRENT_DIALOG);
        }
		
		// Storage must be present and have free space before anything else. If the camera check
		// fails, the OK button of its dialog continues the same flow as below (see
		// createCheckCameraResultDialog).
		if (FileUtils.isStorageAvailable() && FileUtils.isAvailableSDCardSize()) {
			if(!CommonUtils.getInstance().isCameraReady(this)){
				Log.i(tag, "onCreate - Camera is not ready.");
				showDialog(NOT_SUPPORT_CAMERA_CONFIGURATION_DIALOG);
			}else{
				FileDbAdapter fda = new FileDbAdapter(this);
				fda.openReadOnly();

				// A non-empty cursor from fetchMobile counts as registered and supplies the phone
				// number, PIN and nickname; the nested finally blocks close the cursor and then
				// the adapter even when reading fails.
				Cursor c = null;
				boolean isRegistered = false;
				try {
					c = fda.fetchMobile();
					if (c.getCount() > 0) {
						isRegistered = true;
						startManagingCursor(c);
						mPhoneNumber = c.getString(c.getColumnIndex("phonenumber"));
						mPIN = c.getString(c.getColumnIndex("pin"));
						mNickname = c.getString(c.getColumnIndex("nickname"));
						stopManagingCursor(c);
					} 
				} finally {
					try {
						c.close();
					} finally {
						fda.closeReadOnly();
					}
				}
				if(isRegistered){
					{
						SharedPreferences pref = getSharedPreferences(
								"WebSlideShow", MODE_PRIVATE);
						if (WebSlideShow.isAppUpdated(this)) {
							SharedPreferences.Editor edit = pref.edit();
							edit.putBoolean("WebSlideShow#What's New",
									false);
							edit.putString("WebSlideShow",
									"What's New");
							edit.commit();
						}
						String strLookWhat = pref
								.getString("WebSlideShow",
										"Getting Started");
						if (bStartUp && !pref.getBoolean("WebSlideShow#"
								+ strLookWhat, false)) {
							Intent intent = new Intent(this, WebSlideShow.class);
							intent.putExtra("WebSlideShow", strLookWhat);
							startActivityForResult(intent, WHATS_NEW_ACTIVITY);
							return;
						}
					}
				}
				// With internet, a registered user goes to the form update and an unregistered one
				// starts sign-up, but only from SCREEN_STATE_START. Without internet, a fresh
				// start either jumps to the main menu when auto-update on startup is skipped, or
				// shows the no-internet dialog. A recreated activity skips this branch; dialogs
				// shown earlier through showDialog are restored by the framework.
				if(CommonUtils.getInstance().isInternetReady(this)){
					if(isRegistered){
						buildView();
					}else if(mState == SCREEN_STATE_START){
						setupView();
						mState = SCREEN_STATE_SETUP;
					}
				}else if (savedInstanceState == null) {
					SharedPreferences sharedPrefs = PreferenceManager
							.getDefaultSharedPreferences(this);
					boolean skipAutoUpdate = sharedPrefs
							.getBoolean(
									ServerPreferences.KEY_SKIP_AUTO_UPDATE_ON_STARTUP,
									false);
					Log.i(tag, "buildView: Skip auto-update = " + skipAutoUpdate
							+ " bStartUp = " + bStartUp);
					if (bStartUp && skipAutoUpdate) {
						Log.i(tag, "onCreate - Skip auto-update on startup");
						moveToMainMenu();
					}else{
						// Show popup alert no internet
						Log.i(tag, "onCreate - show no internet dialog");
						showDialog(ALERT_NO_INTERNET_DIALOG);
					}
				}
			}
	        
		}else if (savedInstanceState == null) {
			// Show popup alert no sd card
			Log.i(tag, "onCreate - show no sd card dialog");

			showDialog(ALERT_NO_SD_CARD_DIALOG);

		}
	}

	/**
	 * With SCREEN_STATE_SETUP, which is reached through the "retry" action of the setup options
	 * screen, it reopens the welcome screen. Otherwise it opens the first sign-up screen. The
	 * device's own number is taken only when it is non-empty and no number is known yet; every
	 * other case leaves mPhoneNumber empty. The language selection screen is then launched.
	 */
	private void setupView(){
		if (mState == SCREEN_STATE_SETUP) {

			Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
			startActivityForResult(i, WELCOME_SCR);

		} else {
			String phoneno = TelephonyUtils.getInstance().getPhoneNumber(this);
			if (phoneno != null && !phoneno.equals("")&&(mPhoneNumber == null || mPhoneNumber.equals(""))) {
				mPhoneNumber = phoneno;
			}else{
				mPhoneNumber = "";
			}
			Intent i = new Intent(getApplicationContext(), SelectLanguageActivity.class);
			startActivityForResult(i, SELECT_LANGUATE_SCR);
		}
	}
	
	private void buildView(){
		// If skip auto-update is checked don't need to show No internet and do
		// anything => Move to Main menu directly
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean skipAutoUpdate = sharedPrefs.getBoolean(
				ServerPreferences.KEY_SKIP_AUTO_UPDATE_ON_STARTUP, false);
		Log.i(tag, "buildView: Skip auto-update = " + skipAutoUpdate
				+ " bStartUp = " + bStartUp);
		if (bStartUp && skipAutoUpdate) {
			moveToMainMenu();
		}else{
			// Receives the task returned by onRetainNonConfigurationInstance before a recreation.
			// With no task and no stored result, a new form synchronisation starts under the
			// update progress dialog. A handed-over task only gets this activity reattached as its
			// listener, so its callbacks reach the new instance. With no task but a stored result,
			// nothing new is started.
			Object retained = getLastNonConfigurationInstance();
			if (retained == null && mArrResult == null){
				Log.i(tag, "buildView null !");
				mFormSynchronizerTask = (FormSynchronizerTask) retained;
				
				showDialog(UPDATE_FORM_PROGRESS_DIALOG);
				mFormSynchronizerTask = new FormSynchronizerTask();
				mFormSynchronizerTask.setSynchronizerListener(this);
				// The same endpoint is also set in the retry listener of
				// createUpdateFormFailedDialog, so both must be changed together.
				String url = "https://beta.forms.example/formList";
				mFormSynchronizerTask.setGlobalContext(this);
				mFormSynchronizerTask.setDownloadServer(url);
				mFormSynchronizerTask.execute();
			}else if (retained instanceof FormSynchronizerTask) {
				Log.i(tag, "buildView mFormSynchronizerTask !");
				mFormSynchronizerTask =(FormSynchronizerTask)retained;
		        mFormSynchronizerTask.setSynchronizerListener(this);
			}else if (retained instanceof ServerNoticeTask) {
				Log.i(tag, "buildView mServerNoticeTask !");
				mServerNoticeTask = (ServerNoticeTask) retained;
				mServerNoticeTask.setServerNoticeListener(this);
				
			}
			
		}
	}
	
	/**
	 * Saves everything onCreate restores, under the same keys, including mCurrentDlg so that a
	 * dialog deferred while paused is still shown after recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(tag, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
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

	/**
	 * Three request codes are handled before the result code. Returning from the main menu shows
	 * the empty view. A finished slideshow resumes the startup flow, with the same offline
	 * handling as onCreate, and returns. Any other return hides the empty view. After that, a
	 * cancelled child ends the activity and exits the app, and other results are routed by their
	 * "action" extra.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == MAIN_MENU_SCR){
			findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
		}else if(requestCode == WHATS_NEW_ACTIVITY){
			if(CommonUtils.getInstance().isInternetReady(this)){
				buildView();
			}else{
				if (mSavedInstanceState == null) {
					SharedPreferences sharedPrefs = PreferenceManager
							.getDefaultSharedPreferences(this);
					boolean skipAutoUpdate = sharedPrefs
							.getBoolean(
									ServerPreferences.KEY_SKIP_AUTO_UPDATE_ON_STARTUP,
									false);
					Log.i(tag, "buildView: Skip auto-update = " + skipAutoUpdate
							+ " bStartUp = " + bStartUp);
					if (bStartUp && skipAutoUpdate) {
						Log.i(tag, "onCreate - Skip auto-update on startup");
						moveToMainMenu();
					}else{
						// Show popup alert no internet
						Log.i(tag, "onCreate - show no internet dialog");
						showDialog(ALERT_NO_INTERNET_DIALOG);
					}
				}
			}
			return;
		}else{
			findViewById(android.R.id.empty).setVisibility(View.GONE);
		}
		if (resultCode == RESULT_CANCELED) {
			finish();
			
			try {
				
				Log.i(tag, "onActivityResult requestCode: "+requestCode+", resultCode: "+resultCode);
				CommonUtils.getInstance().exitdoForms();
				
			} catch (OutOfMemoryError e) {
				Log.e(tag, "onActivityResult OutOfMemoryError: ");
				e.printStackTrace();
			}catch ( Exception e ){
				Log.e(tag, "onActivityResult Exception: ");
				e.printStackTrace();
	        }
		}else{
			// "cancel_back" from any screen finishes. "next_back" moves forward: the language or
			// terms screen leads to welcome, welcome to setup options, and setup options to the
			// form update in buildView. "retry" from setup options reruns setupView, and
			// "action_back" does nothing.
			String action = intent.getStringExtra("action");
			if ("cancel_back".equals(action)) {
				finish();
			}else{

				switch (requestCode) {
				case TERMS_CONDITIONS_SCR:
					if ("next_back".equals(action)) {
						Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
						startActivityForResult(i, WELCOME_SCR);
					}
	
					break;
				case WELCOME_SCR:
					if ("next_back".equals(action)) {
						Intent i = new Intent(getApplicationContext(), SetupOptionsActivity.class);
						startActivityForResult(i, SETUP_OPTIONS_SCR);
					}
	
					break;
				case SELECT_LANGUATE_SCR:
					if ("next_back".equals(action)) {
						Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
						startActivityForResult(i, WELCOME_SCR);
					}
	
					break;
				case SETUP_OPTIONS_SCR:
					if ("action_back".equals(action)) {
	
					} else if ("next_back".equals(action)) {
						buildView();
					}else if ("retry".equals(action)) {
						setupView();
					}
	
					break;
				case MAIN_MENU_SCR:
					finish();
					break;
				}
				super.onActivityResult(requestCode, resultCode, intent);
			}
		}
	}
	/**
	 * For a registered device the Close button goes through closeListener2 to the main menu, or
	 * finishes on a non-startup run; for an unregistered device it only finishes the activity.
	 */
	private Dialog createNoInternetDialog() {
		// Create a custom alertDialog without icon.
		View titleView = View.inflate(this, R.layout.no_internet_dialog, null);
		ImageView image = (ImageView) titleView.findViewById(R.id.image);
		image.setImageResource(android.R.drawable.ic_dialog_info);

		mAlertNoInternetDialog = new AlertDialog.Builder(this).create();
		mAlertNoInternetDialog.setCancelable(false);
		mAlertNoInternetDialog.setCustomTitle(titleView);

		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();

		Cursor c = null;
		try {
			c = fda.fetchMobile();
			if (c.getCount() > 0) {

				((TextView) titleView.findViewById(R.id.text)).setText(getString(R.string.no_internet_msg)); 
				mAlertNoInternetDialog.setButton(getString(R.string.close), closeListener2);

			} else {

				((TextView) titleView.findViewById(R.id.text))
						.setText(getString(R.string.no_internet_start_setup_msg));
				mAlertNoInternetDialog.setButton(getString(R.string.close),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								finish();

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
		mAlertNoInternetDialog.setOnKeyListener(onKeyDialog);
		mAlertNoInternetDialog.setCancelable(false);
		return mAlertNoInternetDialog;
	}
	/**
	 * The message and button are picked from the storage state at creation, and the listener
	 * checks again at click time. Storage still missing finishes; storage present but still full
	 * continues with the version check; if both problems have cleared, the click does nothing
	 * further.
	 */
	private Dialog createNoSDCardDialog() {

		mAlertNoSdCardDialog = new AlertDialog.Builder(this).create();
		mAlertNoSdCardDialog.setTitle(getString(R.string.warning));
		
		DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				switch (i) {
				case DialogInterface.BUTTON_POSITIVE:
					if(!FileUtils.isStorageAvailable()){
						finish();
					}else if(!FileUtils.isAvailableSDCardSize()){
						doChekingAppVersion();
					}
					
					break;
				}
			}

		};
		
		if(!FileUtils.isStorageAvailable()){
			
			mAlertNoSdCardDialog.setMessage(getString(R.string.sd_card_is_not_available));
			mAlertNoSdCardDialog.setButton(getString(R.string.exit), exitListener);
			
		}else if(!FileUtils.isAvailableSDCardSize()){
			
			mAlertNoSdCardDialog.setMessage(getString(R.string.sdcard_full, 10));
			mAlertNoSdCardDialog.setButton(getString(R.string.ok), exitListener);
			
		}
		
		mAlertNoSdCardDialog.setCancelable(false);
		mAlertNoSdCardDialog.setOnKeyListener(onKeyDialog);
		return mAlertNoSdCardDialog;
	}
	/**
	 * Entry 0 of mArrResult is the result code, and with no result no dialog is created. Cancel
	 * leads through closeListener2 to the main menu, except for code "6", whose Cancel instead
	 * continues with the server notice. Retry is the second (negative) button and restarts the
	 * form synchronisation under a fresh progress dialog.
	 */
	private Dialog createUpdateFormFailedDialog() {
		if(mArrResult == null){
			return null;
		}
		final String resultCode = mArrResult.get(0);
		mUpdateFormFailedDialog = new AlertDialog.Builder(this).create();
		mUpdateFormFailedDialog.setTitle(getString(R.string.update_failed));
		mUpdateFormFailedDialog.setButton(getString(R.string.cancel), closeListener2);
		
		DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int i) {

				switch (i) {

				case DialogInterface.BUTTON_POSITIVE:

					// Check Version
					doChekingAppVersion();
					
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				
					dialog.dismiss();

					// So need progress dialog when retry
					showDialog(UPDATE_FORM_PROGRESS_DIALOG);

					mFormSynchronizerTask = new FormSynchronizerTask();
					mFormSynchronizerTask.setSynchronizerListener(StartUpSignUpActivity.this);
					String url = "https://beta.forms.example/formList";
					mFormSynchronizerTask.setGlobalContext(StartUpSignUpActivity.this);
					mFormSynchronizerTask.setDownloadServer(url);
					mFormSynchronizerTask.execute();

					break;
				}

			}

		};
		// A result carrying a message in entry 1 shows that message, replaced by the offline text
		// when dispatch data is enabled and entry 3 is not "1"; such results always offer Retry. A
		// bare code picks the text itself: for example ["2"] gives the timeout message with Retry
		// and Cancel, while ["4"] gives the out-of-memory message with Cancel only.
		if(mArrResult.size() > 1){
			mUpdateFormFailedDialog.setMessage(mArrResult.get(1));
			if (Config.isDispatchDataReady()){
				if (mArrResult.size() >= 4){
					if (!mArrResult.get(3).equals("1"))
						mUpdateFormFailedDialog.setMessage(getString(R.string.no_internet_msg2));
				}
			}
			mUpdateFormFailedDialog.setButton2(getString(R.string.retry), retryListener);
			
		}else{
			if ("0".equals(resultCode)){
				mUpdateFormFailedDialog.setMessage(getString(R.string.no_internet_msg2));
				mUpdateFormFailedDialog.setButton2(getString(R.string.retry), retryListener);
			}else if ("2".equals(resultCode)){
				mUpdateFormFailedDialog.setMessage(getString(R.string.connection_timeout_msg));
				mUpdateFormFailedDialog.setButton2(getString(R.string.retry), retryListener);
			}else if ("4".equals(resultCode)) {
				mUpdateFormFailedDialog.setMessage(getString(R.string.out_of_memory));
			} else if ("6".equals(resultCode)) {
				mUpdateFormFailedDialog.setMessage(getString(R.string.account_changed));
				mUpdateFormFailedDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(bStartUp){
							showDialog(UPDATE_FORM_PROGRESS_DIALOG);
						}
						getServerNotice();
					}
				});
			}
		}
		mUpdateFormFailedDialog.setOnKeyListener(onKeyDialog);
		return mUpdateFormFailedDialog;
	}
	/**
	 * bAfterLookup is true only for UPDATE_FORM_PROGRESS_DIALOG_2. The title takes form counts
	 * first, then record counts, then the after-lookup text, then the initial checking text, so a
	 * dialog rebuilt after recreation shows the last counts stored in the progress fields.
	 */
	private Dialog createUpdateFormProgressDialog(boolean bAfterLookup) {
		mUpdateFormProgressDialog = new ProgressDialog(this);
		View titleView = View.inflate(this, R.layout.form_update_title, null);
		
		mUpdateFormProgressDialog.setCustomTitle(titleView);
		DialogInterface.OnClickListener loadingButtonListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// The Skip button reads the current title to spot a lookup update. During a lookup
				// it only sets the task's bCancelLookup flag and switches to the after-lookup
				// dialog. Otherwise it cancels the whole task and shows the skipping spinner,
				// which downloadingComplete removes when the skip result arrives.
				TextView title = (TextView) mUpdateFormProgressDialog.findViewById(R.id.text);
				if(title.getText().toString().equals(getString(R.string.update_lookup_data))
						|| title.getText().toString().contains("Updating lookup record")){
					mFormSynchronizerTask.bCancelLookup = true;
					showDialog(UPDATE_FORM_PROGRESS_DIALOG_2);
				}else{
					mFormSynchronizerTask.cancel(true);
					showDialog(CANCEL_PROGRESS_DIALOG);
				}
				
			}
		};

		if(mProgressTotal !=0){
			String msg = getString(R.string.updating_formXofY,
					mProgress, mProgressTotal);
			((TextView) titleView.findViewById(R.id.text)).setText(msg);
		}else if (mRecordProgressTotal != 0){
			String msg = getString(R.string.dispatch_recordXofY, mRecordProgress, mRecordProgressTotal);
			((TextView) titleView.findViewById(R.id.text)).setText(msg);
		}else if (bAfterLookup){
			((TextView) titleView.findViewById(R.id.text)).setText(getString(R.string.update_form_data));
		}else{
			((TextView) titleView.findViewById(R.id.text)).setText(getString(R.string.checking_for_form_update));
		}

		mUpdateFormProgressDialog.setMessage(getString(R.string.please_wait));
		mUpdateFormProgressDialog.setIndeterminate(true);
		mUpdateFormProgressDialog.setCancelable(false);
		mUpdateFormProgressDialog.setButton(getString(R.string.skip), loadingButtonListener);
		mUpdateFormProgressDialog.setOnKeyListener(onKeyDialog);
		return mUpdateFormProgressDialog;
	
	}
	
	/**
	 * Shown only after a skipped update on a non-startup run; its Done button continues through
	 * closeListener.
	 */
	private Dialog createSkipDialog() {

		View titleView = View.inflate(this, R.layout.no_internet_dialog, null); 
		ImageView image = (ImageView) titleView.findViewById(R.id.image);
		image.setImageResource(android.R.drawable.ic_dialog_info);
		
		mSkipDialog = new AlertDialog.Builder(this).create(); 
		mSkipDialog.setCancelable(false);
		
		mSkipDialog.setCustomTitle(titleView);		
		mSkipDialog.setCancelable(false);
		mSkipDialog.setOnKeyListener(onKeyDialog);

		TextView txt = (TextView)titleView.findViewById(R.id.text);
		txt.setText(getString(R.string.skip_for_update));
		mSkipDialog.setButton(getString(R.string.done), closeListener);

		return mSkipDialog;
	}
	
	/**
	 * A startup run goes on to the version check, others fetch server notices.
	 */
	DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int i) {

			switch (i) {
			case DialogInterface.BUTTON_POSITIVE:
				if (bStartUp) {
					// Check Version
					doChekingAppVersion();
				} else {
					// Notice Server
					getServerNotice();
				}
				break;

			}
		}

	};
	
	/**
	 * setLocalLanguage runs first so every dialog text comes from the selected language. Each id
	 * is built once and reused by showDialog until removeDialog discards it, which is why callers
	 * remove a result dialog before showing it for a new result.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		setLocalLanguage(this);
		Log.i(tag, "onCreateDialog id: "+id);
		switch (id) {
		case PROGRESS_DIALOG:
			
			mProgressDialog = new ProgressDialog(this);
			View titleView = View.inflate(this, R.layout.form_update_title, null);
			
			mProgressDialog.setCustomTitle(titleView);
			// Skip here cancels any form task and turns sensor-driven orientation back on.
			DialogInterface.OnClickListener loadingButtonListener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					if(mFormSynchronizerTask!=null){
						mFormSynchronizerTask.cancel(true);
					}
					CommonUtils.getInstance().setSensorOrientation(StartUpSignUpActivity.this, true);
				}
			};

			if(mProgressTotal !=0){
				final String msg = this.getString(
						R.string.updating_formXofY, mProgress,
						mProgressTotal);
				TextView txt = (TextView) titleView.findViewById(R.id.text);
				txt.setText(msg);
			}else{
				TextView txt = (TextView) titleView.findViewById(R.id.text);
				txt.setText(getString(R.string.checking_for_form_update));
			}

			mProgressDialog.setMessage(getString(R.string.please_wait));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setButton(getString(R.string.skip),
					loadingButtonListener);
			mProgressDialog.setOnKeyListener(onKeyDialog);
			return mProgressDialog;			
			
		case UPDATE_INFORM_DIALOG:

			View titleView3 = View.inflate(this, R.layout.no_internet_dialog, null);
			ImageView image = (ImageView) titleView3.findViewById(R.id.image);
			image.setImageResource(android.R.drawable.ic_dialog_info);

			mInformDialog = new AlertDialog.Builder(
					this).create(); 
			mInformDialog.setCancelable(false);
			
			mInformDialog.setCustomTitle(titleView3);

			// Check if Result is Null
			if (mArrResult == null) {
				return null;
			}
			String msgSummary = null;
			if(mArrResult.get(2).equals("0")){
				msgSummary = getString(R.string.no_form_for_update);
			}else{
				msgSummary = getString(R.string.successfully_update, 
						mArrResult.get(1), mArrResult.get(2));
			}
			if (Config.isDispatchDataReady()){
				if (mArrResult.size() >= 6 && mArrResult.get(3).equals("1")){
					if (!mArrResult.get(4).equals("0")){
						msgSummary += ("\n" + getString(R.string.dispatch_successfully, mArrResult.get(4), mArrResult.get(5)));
					}
				}			
			}
			((TextView) titleView3.findViewById(R.id.text)).setText(msgSummary);
			mInformDialog.setOnKeyListener(onKeyDialog);
			mInformDialog.setCancelable(false);
			
			// The timer is set when the dialog is built, not each time it is shown. After one
			// second it dismisses the dialog and continues like the skip dialog. The catch covers
			// dismissDialog throwing, as it does for an id that is not currently managed.
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				public void run() {
					try {
						dismissDialog(UPDATE_INFORM_DIALOG);
						if (bStartUp) {
							// Check Version
							doChekingAppVersion();
						} else {
							// Notice Server
							getServerNotice();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 1000);
			return mInformDialog;
			

		// Code "1" with a non-empty payload is a JSON object whose values are listed, sorted by
		// their keys as strings; for example keys "2", "10" and "1" list in the order "1", "10",
		// "2". If the payload does not parse, the break leads to the final return null. Any other
		// code, or "1" with an empty payload, builds the failure dialog below.
		case NOTICE_RESULT_DIALOG:
			if (mArrNoticeResult == null) {
				return null;
			}
			
			String resultCode = mArrNoticeResult.get(0);
			if (resultCode.equals("1")&&!mArrNoticeResult.get(1).equals("")) {
				String[] items = null;
				JSONObject jsonNotice = null;
				ArrayList<String[]> listNotices;
				JSONArray names;
				try {
					
					jsonNotice = new JSONObject(mArrNoticeResult.get(1));
					names = jsonNotice.names();
					listNotices = new ArrayList<String[]>();
					for (int i = 0; i < names.length(); i++) {
						listNotices.add(new String[] { names.getString(i),
								jsonNotice.getString(names.getString(i)) });
					}
					Collections.sort(listNotices, new Comparator<String[]>() {
						public int compare(String[] object1, String[] object2) {
							return object1[0].compareTo(object2[0]);
						}
					});
					items = new String[listNotices.size()];
					for (int i = 0; i < listNotices.size(); i++) {
						items[i] = listNotices.get(i)[1];
					}
					
		        } catch (Exception e) {
		        	jsonNotice = null;
		        }
		        if (jsonNotice != null) {
		        	ArrayAdapter<String> mApdater = new ArrayAdapter<String>(this, R.layout.custom_simple_list_item_1, items);
						
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setAdapter(mApdater, null);
					builder.setItems(items, null);
					mAlertNoticeDialog = builder.create();
					mAlertNoticeDialog.setTitle(R.string.server_notice);
					mAlertNoticeDialog.setCancelable(false);
					mAlertNoticeDialog.setButton(
							getString(R.string.ok),
							new DialogInterface.OnClickListener() {
	
								public void onClick(
										DialogInterface dialog, int i) {
									doChekingAppVersion();
								}
	
							});
					mAlertNoticeDialog.setOnKeyListener(onKeyDialog);
					return mAlertNoticeDialog;
				}
		        break;
			}
			mAlertNoticeDialog = new AlertDialog.Builder(this).create();
			mAlertNoticeDialog.setTitle(getString(R.string.update_failed));
			
			// Code "3" and any unknown code show the offline text, "2" the timeout text. Cancel
			// (positive) goes on to the version check. Retry (negative) removes this dialog so the
			// next result rebuilds it, then fetches notices again.
			if ("3".equals(mArrNoticeResult.get(0))) {
				mAlertNoticeDialog.setMessage(getString(R.string.no_internet_msg2));
			} else if ("2".equals(mArrNoticeResult.get(0))) {
				mAlertNoticeDialog.setMessage(getString(R.string.connection_timeout_msg));
			} else {
				mAlertNoticeDialog
						.setMessage(getString(R.string.no_internet_msg2));
			}
			
			mAlertNoticeDialog.setButton(
					getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int i) {
							switch (i) {

							case DialogInterface.BUTTON_POSITIVE:

								 doChekingAppVersion();

								break;
							}

						}

					});
			mAlertNoticeDialog.setButton2(getString(R.string.retry),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int i) {
							switch (i) {
							case DialogInterface.BUTTON_NEGATIVE:
								removeDialog(NOTICE_RESULT_DIALOG);
								getServerNotice();
								break;
							}
						}
					});
			mAlertNoticeDialog.setCancelable(false);
			mAlertNoticeDialog.setOnKeyListener(onKeyDialog);
			return mAlertNoticeDialog;

		case NOTICE_PROGRESS_DIALOG:

			// Shown only on non-startup runs. Cancel stops the notice task, detaches this activity
			// as its listener and goes on to the version check.
			mProgressNoticeDialog = new ProgressDialog(this);
			DialogInterface.OnClickListener loadingButtonListener2 = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Log.d(tag, "loadingButtonListener2");
					if (mServerNoticeTask != null) {
						mServerNoticeTask.cancel(true);
						mServerNoticeTask.setServerNoticeListener(null);
					}
					doChekingAppVersion();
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
		
		case ALERT_NO_INTERNET_DIALOG:
			
			return createNoInternetDialog();
			
		case ALERT_NO_SD_CARD_DIALOG:
			
			return createNoSDCardDialog();
			
		case ALERT_UPDATE_FORM_FAILED_DIALOG:
			
			return createUpdateFormFailedDialog();
			
		case UPDATE_FORM_PROGRESS_DIALOG:
			
			return createUpdateFormProgressDialog(false);
			
		case ALERT_SKIP_DIALOG:
			
			return createSkipDialog();
			
		case CANCEL_PROGRESS_DIALOG:
			
			// Spinner shown after Skip cancels the form task; downloadingComplete removes it once
			// the skip result arrives.
			findViewById(android.R.id.empty).setVisibility(View.GONE);
			
			mCancelProgressDialog = new ProgressDialog(
					this);
			mCancelProgressDialog.setIndeterminate(true);
			mCancelProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mCancelProgressDialog.setCancelable(false);
			mCancelProgressDialog.setMessage(getString(R.string.skipping_update));
			mCancelProgressDialog.setOnKeyListener(onKeyDialog);
			return mCancelProgressDialog;
			
		case UPDATE_FORM_PROGRESS_DIALOG_2:
			
			return createUpdateFormProgressDialog(true);
			
		case ALERT_NEW_APP_VER_DIALOG:
			
			return createNewAppVerAlertDialog();
			
		case NOT_SUPPORT_CAMERA_CONFIGURATION_DIALOG:
			
			return createCheckCameraResultDialog();
			
		}
		return null;
	}
	
	@Override
	public void progressRecordUpdate(int progress, int total){
		Log.i(tag, "progressRecordUpdate");
		// The form counters are cleared because the form count takes priority when a progress
		// dialog title is rebuilt, so keeping them would show stale form counts instead of record
		// counts.
		mProgress = 0; 
		mProgressTotal = 0;
    	String msg = getString(R.string.dispatch_recordXofY,progress, total);
    	
    	mRecordProgress = progress;
    	mRecordProgressTotal = total;
    	if(mUpdateFormProgressDialog!=null){
    		Log.i(tag, "progressRecordUpdate " +msg);
    		TextView txt = (TextView) mUpdateFormProgressDialog.findViewById(R.id.text);
    		txt.setText(msg);
    	}
	}	
	/**
	 * Both progress dialogs get the new count if they were ever created; the counters are kept so
	 * that a rebuilt dialog starts with them.
	 */
	@Override
	public void progressFormUpdate(int progress, int total) {
		Log.i(tag, "progressFormUpdate");
    	String msg = getString(R.string.updating_formXofY, progress, total);
    	
    	mProgress = progress;
    	mProgressTotal = total;
    	if(mProgressDialog!=null){
    		TextView txt = (TextView) mProgressDialog.findViewById(R.id.text);
    		txt.setText(msg);
    	}
    	if(mUpdateFormProgressDialog!=null){
    		Log.i(tag, "progressFormUpdate " +msg);
    		TextView txt = (TextView) mUpdateFormProgressDialog.findViewById(R.id.text);
    		txt.setText(msg);
    	}
    }
	
	/**
	 * The next instance receives a still-running form task first, else a running notice task, else
	 * the form task even when finished or null; buildView reattaches whichever arrives.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		Log.i(tag, "onRetainNonConfigurationInstance");
        // pass the task that is still running, if any
		if (mFormSynchronizerTask != null && 
				!mFormSynchronizerTask.getStatus().equals(AsyncTask.Status.FINISHED)){
			return mFormSynchronizerTask;
		}
		if (mServerNoticeTask != null && 
				!mServerNoticeTask.getStatus().equals(AsyncTask.Status.FINISHED)){
			return mServerNoticeTask;
		}
		return mFormSynchronizerTask;
    }
	/**
	 * True between onPause and onResume; while set, showDialogInPause defers dialogs instead of
	 * showing them.
	 */
	boolean isPaused = false;
	@Override
	protected void onPause() {
		Log.i(tag, "onPause");
		isPaused = true;
		super.onPause();
	}

	/**
	 * Only an instance started with an action clears bLaunched, so a duplicate that onCreate
	 * finished (its action set to null) leaves the running instance's flag alone.
	 */
	@Override
	protected void onDestroy() {
		Log.i(tag, "onDestroy");
		
		Intent i = getIntent();
		Log.i(tag, "onDestroy intent.getAction(): "+i.getAction());
		if(i.getAction() != null){
			bLaunched = false;
		}
		Log.i(tag, "onDestroy bLaunched: "+bLaunched);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// A dialog deferred by showDialogInPause is shown now and forgotten; bStartUp and the
		// title are then refreshed from the current intent, as in onCreate.
		isPaused = false;
		Log.i(tag, "onResume mCurrentDlg:" +mCurrentDlg);
		if(mCurrentDlg != 0){
			Log.i(tag, "onResume showDialog:" +mCurrentDlg);
			showDialog(mCurrentDlg);
			mCurrentDlg = 0;
		}
		super.onResume();
		
		Intent i = getIntent();
		if (i.getAction() == null){
			bStartUp = false;
			CommonUtils.getInstance().setdoFormsTitle(this, " ");
		}else{
			CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.start_up));
		}
	}
		
	/**
	 * Last reported form and record counts; a zero total means none was reported, which the
	 * progress dialog titles test.
	 */
	private int mProgress = 0;
	private int mProgressTotal = 0;
	private int mRecordProgress = 0;
	private int mRecordProgressTotal = 0;
	/**
	 * mArrResult holds the form result, with entry 0 the code and later entries the message or
	 * counts the dialogs read; mArrNoticeResult holds entry 0 the code and entry 1 the notice
	 * JSON. Both stay null until a task reports.
	 */
	private ArrayList<String> mArrResult = null;
	private ArrayList<String> mArrNoticeResult = null;
	private ProgressDialog mProgressDialog;
	private ProgressDialog mUpdateFormProgressDialog;
	private ProgressDialog mProgressNoticeDialog;
	private ProgressDialog mCancelProgressDialog;
	private AlertDialog mAlertNoInternetDialog;
	private AlertDialog mAlertNoSdCardDialog;
	private FormSynchronizerTask mFormSynchronizerTask;
	private AlertDialog mUpdateFormFailedDialog;
	private AlertDialog mAlertNewAppVerDialog;
	private AlertDialog mInformDialog;
	private AlertDialog mAlertNoticeDialog;
	private AlertDialog mSkipDialog;
	private AlertDialog mCameraAlertDialog;
	private ServerNoticeTask mServerNoticeTask;
	private static final int ALERT_SKIP_DIALOG = 10;;
	private static final int ALERT_NO_INTERNET_DIALOG = 6;
	private static final int ALERT_NO_SD_CARD_DIALOG = 7;
	private static final int ALERT_UPDATE_FORM_FAILED_DIALOG = 8;
	private static final int UPDATE_FORM_PROGRESS_DIALOG = 9;
	private static final int UPDATE_FORM_PROGRESS_DIALOG_2 = 12;
	private static final int ALERT_NEW_APP_VER_DIALOG = 13;
	private static final int PROGRESS_DIALOG = 1;
	private static final int NOT_SUPPORT_CAMERA_CONFIGURATION_DIALOG = 14;
	
	/**
	 * Dialog id waiting for onResume; 0 when none is waiting.
	 */
	private int mCurrentDlg = 0;
	
	private static final String KEY_PROGRESS_COUNT = "progresscount";
	
	private static final String KEY_PROGRESS_TOTAL = "progresstotal";
	private static final String KEY_RESULT = "key result";
	private static final String KEY_NOTICE_RESULT = "key notice result";
	private static final String KEY_CURRENT_DIALOG = "key current dialog";
	
	/**
	 * The bundle onCreate received; null on a fresh start, and used later to skip offline dialogs
	 * on a recreated activity.
	 */
	private Bundle mSavedInstanceState = null;
	@Override
	public void downloadingComplete(ArrayList<String> result) {
		// Codes "0", "2", "4" and "6" are failures and rebuild the failure dialog for the new
		// result. RESULT_SKIP removes the skipping spinner, then goes to the version check on
		// startup or shows the skip dialog otherwise. Any other code is success: a startup run
		// keeps the progress dialog up and fetches notices, and updateComplete later removes it.
		// Other runs show the failure dialog when enabled dispatch did not succeed (entry 3 not
		// "1"), and otherwise the inform dialog. A null result does nothing.
		mArrResult = result;
		mFormSynchronizerTask.setSynchronizerListener(null);
		if(mArrResult != null){
			if ("0".equals(mArrResult.get(0)) || "2".equals(mArrResult.get(0)) || "4".equals(mArrResult.get(0)) || "6".equals(mArrResult.get(0))) {
	
				removeDialog(UPDATE_FORM_PROGRESS_DIALOG);
				removeDialog(UPDATE_FORM_PROGRESS_DIALOG_2);
				removeDialog(ALERT_UPDATE_FORM_FAILED_DIALOG);
				showDialogInPause(ALERT_UPDATE_FORM_FAILED_DIALOG);
				
			}else if (FormSynchronizerTask.RESULT_SKIP.equals(mArrResult.get(0))) {
				
				if (bStartUp) {
					removeDialog(CANCEL_PROGRESS_DIALOG);
					// Check Version
					doChekingAppVersion();
				} else {
					removeDialog(CANCEL_PROGRESS_DIALOG);
					removeDialog(UPDATE_FORM_PROGRESS_DIALOG);
					removeDialog(UPDATE_FORM_PROGRESS_DIALOG_2);
					showDialogInPause(ALERT_SKIP_DIALOG);
				}
				
			}else{
				
				if (bStartUp) {
					// Notice Server
					getServerNotice();
				} else {
					
					removeDialog(UPDATE_FORM_PROGRESS_DIALOG);
					removeDialog(UPDATE_FORM_PROGRESS_DIALOG_2);
					if (Config.isDispatchDataReady() && mArrResult.size() >= 4
							&& !mArrResult.get(3).equals("1")){
						removeDialog(ALERT_UPDATE_FORM_FAILED_DIALOG);
						showDialogInPause(ALERT_UPDATE_FORM_FAILED_DIALOG);
					}else{
						showDialogInPause(UPDATE_INFORM_DIALOG);
					}
				}
			}
		}
		
	}
	/**
	 * Only the latest deferred id is kept, so a second deferral while paused replaces the first.
	 */
	private void showDialogInPause(int id) {
		mCurrentDlg = 0;
		if(!isPaused){
			showDialog(id);
		}else{
			// show it when the activity resumes
			mCurrentDlg = id;
		}
	}
	/**
	 * True for an action-launched run; onCreate and onResume set it to false when the intent has
	 * no action.
	 */
	private boolean bStartUp = true;
	
	/**
	 * Progress 0 shows the plain lookup text and anything above shows "X of Y"; these are the
	 * texts the Skip button of the update progress dialog looks for.
	 */
	@Override
	public void progressLookupUpdate(int progress, int total){
		setLocalLanguage(this);
		String msg = getString(R.string.update_lookup_data);
		if (progress > 0){
			msg = getString(R.string.update_lookup_record, progress, total);
		}
		if(mUpdateFormProgressDialog != null){
			if(progress == total)
				Log.i(tag, "progressLookupUpdate " +msg);
			((TextView) mUpdateFormProgressDialog.findViewById(R.id.text)).setText(msg);
		}
	}

	@Override
	public void updateComplete(ArrayList<String> result) {
		Log.i(tag, "updateComplete Notice update completed !");
		// Removes whichever progress dialog covered the notice fetch; on startup that is the form
		// progress dialog that downloadingComplete left up.
		if (bStartUp) {
			removeDialog(UPDATE_FORM_PROGRESS_DIALOG);
			removeDialog(UPDATE_FORM_PROGRESS_DIALOG_2);
		} else {
			removeDialog(NOTICE_PROGRESS_DIALOG);
		}
		mArrNoticeResult = result;
		// Check for Notice
		if(result.get(0).equals("1")){
			
			JSONObject jsonNotice = null;
			try {
				jsonNotice = new JSONObject(result.get(1));
				JSONArray values = jsonNotice.toJSONArray(jsonNotice.names());
				String[] items = new String[values.length()];
				for (int i = 0; i < values.length(); i++) {
					items[i] = values.getString(i);
				}
				
		    } catch (Exception e) {
		    	jsonNotice = null;
		    }	
		    if (jsonNotice != null){
		    	showDialogInPause(NOTICE_RESULT_DIALOG);
		    }else{
		    	doChekingAppVersion();
		    }
		    
		}else{
			
	    	showDialogInPause(NOTICE_RESULT_DIALOG);
		}
	}
	/**
	 * Without active mobile notices, or without a stored registration, it goes straight to the
	 * version check. Otherwise the stored phone number and PIN are passed to the notice task. On
	 * startup no separate progress dialog is shown, because the form progress dialog is still up.
	 */
	private void getServerNotice() {

		if (!CommonUtils.getInstance().isMobileNoticeActive(this)) {
			doChekingAppVersion();
		} else {
			FileDbAdapter fda = new FileDbAdapter(this);
			fda.openReadOnly();

			Cursor c = null;
			try {
				c = fda.fetchMobile();
				if (c.getCount() > 0) {
					startManagingCursor(c);
					String phoneNumber = c.getString(c
							.getColumnIndex("phonenumber"));
					String pin = c.getString(c.getColumnIndex("pin"));
					stopManagingCursor(c);

					String url = "https://beta.forms.example/mobilenoticelist";

					String[] params = new String[] { phoneNumber, pin };
					mServerNoticeTask = new ServerNoticeTask();
					mServerNoticeTask.setServer(url);
					mServerNoticeTask.setActivity(this);
					mServerNoticeTask.setServerNoticeListener(this);
					if (!bStartUp)
						showDialog(NOTICE_PROGRESS_DIALOG);
					mServerNoticeTask.execute(params);

				} else {
					doChekingAppVersion();
				}

			} finally {
				try {
					c.close();
				} finally {
					fda.closeReadOnly();
				}
			}
		}
	}
	private void moveToMainMenu() {
		if (bStartUp) {

			Intent i = new Intent(this.getApplicationContext(),
					MainMenuActivity.class);
			startActivityForResult(i, MAIN_MENU_SCR);
		} else {
			finish();
		}
	}
	
	/**
	 * Used by the no-internet and update-failed dialogs; its positive button ends in
	 * moveToMainMenu.
	 */
	DialogInterface.OnClickListener closeListener2 = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int i) {

			switch (i) {
			case DialogInterface.BUTTON_POSITIVE:
				moveToMainMenu();
				break;
			}
		}

	};
	/**
	 * Together with setCancelable(false), consuming the back and search keys means dialogs close
	 * only through their buttons; other keys pass through.
	 */
	DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {

		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK) {
				// Do nothing
				return true;
			}

			return false;
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * The setting defaults to on. An invalid version on either side, or a current version equal to
	 * or newer than the stored latest one, leads to the main menu; an older current version shows
	 * the new-version alert.
	 */
	private void doChekingAppVersion() {
		
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean checkAppVersion = sharedPrefs.getBoolean(
				ServerPreferences.KEY_AUTOMATIC_APP_VER_CHECKING, true);

		Log.i(tag, "doCheckingAppVersion. Automatic app version checking: "
				+ checkAppVersion);

		if (checkAppVersion) {
			
			String currentAppVersion = CommonUtils.getInstance().getAppVersion(this);
			String latestAppVersion = sharedPrefs.getString(
					ServerPreferences.KEY_LATEST_MOBILE_APP_VER,
					currentAppVersion);

			Log.i(tag, "doChekingAppVersion. Mobile App Version: " + currentAppVersion
					+ " .Latest App Version: " + latestAppVersion);

			if (isValidVersion(currentAppVersion)
					&& isValidVersion(latestAppVersion)) {
				
				// The versions are compared part by part as numbers, so "1.2.9" is older than "1.3"
				// and "1.4" newer than "1.3.9". The stored latest version defaults to the current
				// one, so with nothing stored no alert is shown.
				String[] cur = currentAppVersion.split("\\.");
				String[] last = latestAppVersion.split("\\.");
				int c = 0;
				// Stops at the first differing part; for example "2.0" against "2" compares 2 with
				// 2, then 0 with the missing part as 0, and ends equal, so no alert is shown.
				for (int i = 0; c == 0 && i < Math.max(cur.length, last.length); i++) {
					c = Double.compare(versionPart(cur, i), versionPart(last, i));
				}
				
				if (c < 0) {
					
					showDialog(ALERT_NEW_APP_VER_DIALOG);
					
				} else {
					
					moveToMainMenu();
					
				}
				
			} else {
				
				moveToMainMenu();
				
			}
			
		} else { 
			
			moveToMainMenu();
			
		}
	}
	
	/**
	 * A version counts as valid when it is non-empty and numeric once dots are removed: "1.10.2"
	 * becomes "1102" and passes, while "1.2-beta" fails. "1..2" also passes, and its empty part
	 * counts as 0 in versionPart.
	 */
	private boolean isValidVersion(String ver) {
		if (ver == null || ver.equals(""))
			return false;
		try {
			Double.parseDouble(ver.replace(".", ""));
			return true;
		} catch (Exception e) {
			return false;
		}

	}
	
	/** Part i of a version as a number; a missing or empty part counts as 0. */
	private static double versionPart(String[] parts, int i) {
		return i < parts.length && parts[i].length() > 0 ? Double.parseDouble(parts[i]) : 0;
	}
	
	/**
	 * Close stores the inverse of the "do not show again" box in the automatic version-check
	 * setting, so ticking it turns off future checks; a missing box leaves the setting unchanged.
	 * It then opens the main menu or finishes, as moveToMainMenu does.
	 */
	private Dialog createNewAppVerAlertDialog() {
		Log.i(tag, "createNewAppVerAlertDialog");
		View titleView = View.inflate(this, R.layout.new_app_ver_dialog, null);
		ImageView image = (ImageView) titleView.findViewById(R.id.image);
		image.setImageResource(android.R.drawable.ic_dialog_info);
	
		mAlertNewAppVerDialog = new AlertDialog.Builder(this)
				.create();
		mAlertNewAppVerDialog.setCancelable(false);
		mAlertNewAppVerDialog.setCustomTitle(titleView);
	
		((TextView) titleView.findViewById(R.id.text))
				.setText(getString(R.string.new_app_ver_alert_msg));
	
		mAlertNewAppVerDialog.setButton(getString(R.string.close),
				new DialogInterface.OnClickListener() {
	
					public void onClick(DialogInterface dialog, int which) {
						
						CheckBox chk = (CheckBox) mAlertNewAppVerDialog
								.findViewById(R.id.chkDonotShowAgain);
						if (chk != null) {
							boolean checkAppVersion = !chk.isChecked();
							SharedPreferences sharedPrefs = PreferenceManager
									.getDefaultSharedPreferences(StartUpSignUpActivity.this);
							SharedPreferences.Editor edt = sharedPrefs.edit();
							edt.putBoolean(
									ServerPreferences.KEY_AUTOMATIC_APP_VER_CHECKING,
									checkAppVersion);
							edt.commit();
							Log.i(tag, "createNewAppVerAlertDialog. checkAppVersion: " +checkAppVersion);
						}
						
						if (bStartUp){
							Intent intent = new Intent(
									StartUpSignUpActivity.this.getApplicationContext(),
									MainMenuActivity.class);
							startActivityForResult(intent, MAIN_MENU_SCR);
						}else{
							finish();
						}
					}
				});
		mAlertNewAppVerDialog.setOnKeyListener(onKeyDialog);
		mAlertNewAppVerDialog.setCancelable(false);
		return mAlertNewAppVerDialog;
	}
	
	/**
	 * OK repeats the rest of onCreate's flow after the camera check, without the slideshow step.
	 * With internet, it re-reads the registration and runs buildView, or starts sign-up from
	 * SCREEN_STATE_START. Without internet on a fresh start, it shows the no-internet dialog.
	 */
	private Dialog createCheckCameraResultDialog() {
		Log.i(tag, "createCheckCameraResultDialog");
		View titleView = View.inflate(this, R.layout.not_support_camera_config_dialog, null);
		ImageView image = (ImageView) titleView.findViewById(R.id.image);
		image.setImageResource(android.R.drawable.ic_dialog_info);
	
		mCameraAlertDialog = new AlertDialog.Builder(this)
				.create();
		mCameraAlertDialog.setCancelable(false);
		mCameraAlertDialog.setCustomTitle(titleView);
	
		((TextView) titleView.findViewById(R.id.text))
				.setText(getString(R.string.not_support_camera_configuration));
	
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int i) {
				if(CommonUtils.getInstance().isInternetReady(StartUpSignUpActivity.this)){
					FileDbAdapter fda = new FileDbAdapter(StartUpSignUpActivity.this);
					fda.openReadOnly();
					
					Cursor c = null;
					try {
						c = fda.fetchMobile();
						if (c.getCount() > 0) {
							startManagingCursor(c);
							mPhoneNumber = c.getString(c
									.getColumnIndex("phonenumber"));
							mPIN = c.getString(c
									.getColumnIndex("pin"));
							mNickname = c.getString(c
									.getColumnIndex("nickname"));
							stopManagingCursor(c);
							buildView();
		
						} else if(mState == SCREEN_STATE_START){
							setupView();
							mState = SCREEN_STATE_SETUP;
						}
		
					} finally {
						try {
							c.close();
						} finally {
							fda.closeReadOnly();
						}
					}
				}else if (mSavedInstanceState == null) {
					Log.i(tag, "onCreate - show no internet dialog");
					showDialog(ALERT_NO_INTERNET_DIALOG);
				}
			}
		};
		mCameraAlertDialog.setButton(getString(R.string.ok),
				buttonListener);
		mCameraAlertDialog.setOnKeyListener(onKeyDialog);
		mCameraAlertDialog.setCancelable(false);
		return mCameraAlertDialog;
	}
}
