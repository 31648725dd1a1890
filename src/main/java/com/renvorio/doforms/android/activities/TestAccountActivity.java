/*
 * Runs a mobile-account test against a setup server and shows the outcome in one of two modes,
 * chosen by the "mobileupdate" intent extra: first-time setup or editing existing server
 * preferences. testAccount starts a TestAccountTask with the phone number, PIN, nickname, OS
 * release, app version and an optional account. The task reports back through progressUpdate and
 * testComplete. testComplete either shows RESULT_DIALOG (an account list or a connection error) or
 * stores the returned mobile key through FileDbAdapter, sets mScreenState to success or failed,
 * and redraws through the refresh method for the current mode. Across configuration changes the
 * task is handed over through onRetainNonConfigurationInstance, while the screen state, open
 * dialog and last result are saved in the bundle and onResume reopens that dialog.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.listeners.TestAccountListener;
import com.renvorio.doforms.android.tasks.TestAccountTask;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

public class TestAccountActivity extends doFormsActivity implements
		TestAccountListener {
	/**
	 * Dialog ids for showDialog and removeDialog; mCurrentDlg holds one of these, or 0 when no
	 * dialog is to be reopened.
	 */
	private static final int PROGRESS_DIALOG = 1;
	private static final int INFORM_DIALOG = 2;
	private static final int RESULT_DIALOG = 3;
	/**
	 * Values of mScreenState that select the branch each refresh method draws; the value is saved
	 * under SCREEN_STATE.
	 */
	private static final int SCREEN_STATE_START = 0;
	private static final int SCREEN_STATE_SUCCESS = 1;
	private static final int SCREEN_STATE_FAILED = 2;
	private static final String SCREEN_STATE = "screenstate";
	private static final String KEY_CURRENT_DLG = "currentDlg";
	private static final String KEY_RESULT = "key result";
	/**
	 * Dialog to reopen in onResume; dismissDialogs sets it just before state is saved, and
	 * onResume clears it to 0 once the dialog is shown again.
	 */
	private int mCurrentDlg = 0;

	private ProgressDialog mProgressDialog;
	private AlertDialog mInformDialog;
	private AlertDialog mResultDialog;

	private TestAccountTask mTestAccountTask;
	private Button mBackButton;
	private Button mCancelButton;
	private Button mTestaccountButton;

	private String mPhoneNumber = "";
	private String mPIN = "";
	private String mNickname = "";

	private boolean mNewMobile = false;
	/**
	 * Last task result: index 0 is "accountlist", an error code "2" or "3", or the mobile key;
	 * index 1 is the account JSON in the list case; index 2, when present, is the account flavor.
	 * It is kept in the bundle so a recreated result dialog can be rebuilt.
	 */
	private ArrayList<String> mArrResult = null;
	private int mScreenState;
	/**
	 * Any dialog left from a retained task that has already finished is dismissed first;
	 * IllegalArgumentException means no such dialog was shown and is ignored. Without connectivity
	 * only the inform dialog appears and no task starts.
	 */
	private final View.OnClickListener testAccountListener = new View.OnClickListener() {
		public void onClick(View v) {
			mTestAccountTask = (TestAccountTask) getLastNonConfigurationInstance();
			if(mTestAccountTask != null){
				if(mTestAccountTask.getStatus()==AsyncTask.Status.FINISHED){
					try{
						dismissDialog(PROGRESS_DIALOG);
					}catch(IllegalArgumentException e){
						e.getStackTrace();
					}
				}
				
			}
			if (!CommonUtils.getInstance().isInternetReady(
					TestAccountActivity.this)) {
				showDialog(INFORM_DIALOG);
			} else {
				testAccount("");
			}

		}
	};
	/**
	 * Returns "action_back" with the phone number to the calling screen; the hardware back key in
	 * onKeyDown sends the same result.
	 */
	private final View.OnClickListener backButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent i = new Intent();
			i.putExtra("action", "action_back");
			i.putExtra("phonenumber", mPhoneNumber);
			setResult(RESULT_OK, i);
			finish();
		}
	};
	/**
	 * Closes with RESULT_CANCELED and no data, so the caller gets no action extra.
	 */
	private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	};
	/**
	 * Only starts the tutorial; this activity stays open underneath.
	 */
	private final View.OnClickListener gettingstartButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			Intent i = new Intent(getApplicationContext(), VideoTutorialActivity.class);
			startActivity(i);
		}
	};

	/**
	 * "next_back" is also what onActivityResult returns after the slide show, so both paths end
	 * setup the same way.
	 */
	private final View.OnClickListener doneButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent i = new Intent();
			i.putExtra("action", "next_back");
			setResult(RESULT_OK, i);
			finish();
		}
	};

	/**
	 * Hands the retry back to the caller through "retry" instead of rerunning the test here.
	 */
	private final View.OnClickListener retryButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent i = new Intent();
			i.putExtra("action", "retry");
			setResult(RESULT_OK, i);
			finish();
		}
	};
	
	/**
	 * Returning true consumes the search key while the account list is open; every other key
	 * returns false and keeps its default handling.
	 */
	DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {
		
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean disable = false;

			if(keyCode == KeyEvent.KEYCODE_SEARCH){
				disable = true;
			}

			return disable;
		}
	};
	/**
	 * Account passed to the latest testAccount call; it is "" when no account was chosen from the
	 * list.
	 */
	String mMDTAccount = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getStringExtra returns null for a missing extra, and that null then flows into the
		// displayed lines and the task parameters.
		Intent intent = getIntent();
		if(intent != null){
			mPhoneNumber = intent.getStringExtra("phonenumber");
			mPIN = intent.getStringExtra("pin");
			mNickname = intent.getStringExtra("nickname");
			mNewMobile = intent.getBooleanExtra("mobileupdate", false);
		}
		// Restoring mArrResult lets onCreateDialog rebuild RESULT_DIALOG when onResume reopens it
		// after recreation.
		if (savedInstanceState != null) {
			mScreenState = savedInstanceState.getInt(SCREEN_STATE);
			mCurrentDlg = savedInstanceState.getInt(KEY_CURRENT_DLG);
			mArrResult = savedInstanceState.getStringArrayList(KEY_RESULT);
			Log.i("TestAccountActivity", "onCreate mCurrentDlg: "+ mCurrentDlg);
		}

		// A task retained from the previous instance is pointed at this instance, so its
		// testComplete call reaches the live activity.
		Object data = getLastNonConfigurationInstance();
		if (data != null) {
			mTestAccountTask = (TestAccountTask) data;
			mTestAccountTask.setTestAccountrListener(this);
		}
		// In setup mode the test waits for the test button; in edit mode it starts as soon as the
		// screen is built.
		if (mNewMobile) {
			CommonUtils.getInstance().setdoFormsContentView(this, R.layout.account_setup);
			CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.firsttimesetup));

			mBackButton = (Button) findViewById(R.id.back_button);
			mCancelButton = (Button) findViewById(R.id.cancel_button);
			mTestaccountButton = (Button) findViewById(R.id.testaccount_button);
			mTestaccountButton.setOnClickListener(testAccountListener);
			mTestaccountButton.setTextColor(Color.WHITE);
			mTestaccountButton.setTypeface(null, Typeface.BOLD);
			refreshView_StartUpScreen();
		} else {
			CommonUtils.getInstance().setdoFormsContentView(this, R.layout.account_edit);
			CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.server_preferences));
			mCancelButton = (Button) findViewById(R.id.cancel_button);
			mCancelButton.setOnClickListener(cancelButtonListener);

			mTestaccountButton = (Button) findViewById(R.id.testaccount_button);
			mTestaccountButton.setOnClickListener(testAccountListener);
			mTestaccountButton.setTextColor(Color.WHITE);
			mTestaccountButton.setTypeface(null, Typeface.BOLD);
			refreshView_EditScreen();
			// Edit mode runs the test automatically, so the button that refreshView_EditScreen
			// just made visible is hidden again.
			mTestaccountButton.setVisibility(View.GONE);
			
			if (!CommonUtils.getInstance().isInternetReady(this)) {
				showDialog(INFORM_DIALOG);
			} else {
				TextView textviewmsg = (TextView) findViewById(R.id.accountsetuptest_msg);
				textviewmsg.setVisibility(View.GONE);
				testAccount("");

			}
		}
	}

	/**
	 * Request code 1 is the slide show started on success in setup mode; an OK result there ends
	 * this screen with "next_back".
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 1) {
			Intent i = new Intent();
			i.putExtra("action", "next_back");
			setResult(RESULT_OK, i);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	
	}

	/**
	 * Redraws the edit layout from mScreenState; the success state swaps Cancel for Done but keeps
	 * the cancel listener, so it still closes with RESULT_CANCELED.
	 */
	public void refreshView_EditScreen() {

		TextView textview = (TextView) findViewById(R.id.accountsetuptest);
		TextView textviewmsg = (TextView) findViewById(R.id.accountsetuptest_msg);

		switch (mScreenState) {
		case SCREEN_STATE_START:
			textview.setText(getString(R.string.accountsetuptest));
			textviewmsg.setVisibility(View.VISIBLE);
			textviewmsg.setText(getString(R.string.accountsetuptest_msg2));
			mTestaccountButton.setVisibility(View.VISIBLE);
			mCancelButton.setText(R.string.cancel);
			break;
		case SCREEN_STATE_SUCCESS:
			textview.setText(getString(R.string.accountsetuptest_successful) + "!!");
			textviewmsg.setVisibility(View.INVISIBLE);
			mTestaccountButton.setVisibility(View.INVISIBLE);
			mCancelButton.setText(R.string.done);
			break;
		case SCREEN_STATE_FAILED:
			textview.setText(getString(R.string.accountsetuptest_failed));
			textviewmsg.setVisibility(View.VISIBLE);
			textviewmsg.setText(getString(R.string.accountsetuptest_failed_msg));
			mTestaccountButton.setVisibility(View.INVISIBLE);
			mCancelButton.setText(R.string.cancel);
			break;
		}
	}

	/**
	 * Fills the number, PIN and nickname lines through format strings, then draws the state.
	 * Listeners on the back, test and cancel buttons are rebound in every branch because their
	 * roles change between states.
	 */
	public void refreshView_StartUpScreen() {

		TextView textview = (TextView) findViewById(R.id.accountsetuptest);
		TextView textviewmsg = (TextView) findViewById(R.id.accountsetuptest_msg);
		TextView textviewMobiNo  = (TextView) findViewById(R.id.accountsetuptest_msg_mobileno);
		textviewMobiNo .setText(getString(R.string.accountsetuptest_msg_mobileno, mPhoneNumber));
		TextView textviewPin  = (TextView) findViewById(R.id.accountsetuptest_msg_pin);
		textviewPin.setText(getString(R.string.accountsetuptest_msg_pin, mPIN));
		TextView textviewNickname  = (TextView) findViewById(R.id.accountsetuptest_msg_nickname);
		textviewNickname.setText(getString(R.string.accountsetuptest_msg_nickname, mNickname));

		switch (mScreenState) {
		case SCREEN_STATE_START:
			textview.setText(getString(R.string.accountsetuptest2));
			textviewmsg.setVisibility(View.VISIBLE);
			textviewmsg.setText(getString(R.string.accountsetuptest_msg));
			mBackButton.setVisibility(View.VISIBLE);
			mBackButton.setText(R.string.back);
			mBackButton.setOnClickListener(backButtonListener);
			mTestaccountButton.setVisibility(View.VISIBLE);
			mCancelButton.setText(R.string.cancel);
			mCancelButton.setOnClickListener(cancelButtonListener);
			break;
		case SCREEN_STATE_SUCCESS:
			// Each call in the success state launches the Getting Started slide show with request
			// code 1; isUpgraded is only logged.
			Intent webSlideShow = new Intent(this, WebSlideShow.class);
			webSlideShow.putExtra("WebSlideShow", "Getting Started");
			
			boolean isUpgraded = WebSlideShow.isAppUpdated(this);
			Log.d("TestAccountActivity", "App first installation : "+ !isUpgraded);
			
			startActivityForResult(webSlideShow, 1);
			textview.setText(getString(R.string.accountsetuptest_successful));
			textviewmsg.setVisibility(View.VISIBLE);
			textviewmsg.setText(getString(R.string.accountsetuptest_successful_msg));
			mBackButton.setVisibility(View.INVISIBLE);
			textviewMobiNo .setVisibility(View.GONE);
			textviewPin .setVisibility(View.GONE);
			textviewNickname .setVisibility(View.GONE);
			mTestaccountButton.setText(R.string.gettingstart_btn);
			mTestaccountButton.setVisibility(View.VISIBLE);
			mTestaccountButton.setOnClickListener(gettingstartButtonListener);
			mCancelButton.setText(R.string.done);
			mCancelButton.setOnClickListener(doneButtonListener);
			break;
		case SCREEN_STATE_FAILED:
			textview.setText(getString(R.string.accountsetuptest_failed));
			textviewmsg.setVisibility(View.VISIBLE);
			textviewmsg.setText(getString(R.string.accountsetuptest_failed_msg));
			mBackButton.setVisibility(View.VISIBLE);
			mBackButton.setText(R.string.tryagain_btn);
			mBackButton.setOnClickListener(retryButtonListener);
			mTestaccountButton.setVisibility(View.INVISIBLE);
			textviewMobiNo .setVisibility(View.GONE);
			textviewPin .setVisibility(View.GONE);
			textviewNickname .setVisibility(View.GONE);
			mCancelButton.setText(R.string.cancel);
			mCancelButton.setOnClickListener(cancelButtonListener);
			break;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// dismissDialogs runs before the values are written, so mCurrentDlg already names the
		// dialog that was open. If several were showing, the later checks win: result over inform
		// over progress.
		dismissDialogs();
		super.onSaveInstanceState(outState);
		outState.putInt(SCREEN_STATE, mScreenState);
		outState.putInt(KEY_CURRENT_DLG, mCurrentDlg);
		outState.putStringArrayList(KEY_RESULT, mArrResult);
		Log.i("TestAccountActivity", "onSaveInstanceState mCurrentDlg: "+ mCurrentDlg);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i("TestAccountActivity", "onCreateDialog id:"+id);
		String[] items = null;
		
		switch (id) {
		case PROGRESS_DIALOG:
			mProgressDialog = new ProgressDialog(this);
			// Cancelling removes the dialog, stops the task, detaches this activity so no late
			// result arrives, and releases the orientation lock set by testAccount.
			DialogInterface.OnClickListener loadingButtonListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(PROGRESS_DIALOG);
					mTestAccountTask.cancel(true);
					mTestAccountTask.setTestAccountrListener(null);
					CommonUtils.getInstance().setSensorOrientation(TestAccountActivity.this, true);
				}
			};
			
			mProgressDialog.setTitle(getString(R.string.testaccount));
			mProgressDialog.setMessage(getString(R.string.please_wait));
			mProgressDialog.setIndeterminate(true);
			// Not cancelable, so the back key cannot dismiss it; only its Cancel button stops the
			// test.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setButton(getString(R.string.cancel),
					loadingButtonListener);
			    return mProgressDialog;
		case INFORM_DIALOG:
			View startView = View.inflate(this, R.layout.no_internet_dialog,
					null);
			ImageView image = (ImageView) startView.findViewById(R.id.image);
			image.setImageResource(android.R.drawable.ic_dialog_info);
			TextView mTextInternet = (TextView) startView.findViewById(R.id.text);
			mTextInternet.setText(getString(R.string.test_account_no_internet_msg));
			
			DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};

			mInformDialog = new AlertDialog.Builder(this).create();
			mInformDialog.setCancelable(false);
			mInformDialog.setCustomTitle(startView);
			mInformDialog.setButton(getString(R.string.close), closeListener);

			return mInformDialog;
		case RESULT_DIALOG:
			// The progress dialog is closed first so the result dialog is not shown on top of it.
			if(mProgressDialog!= null && mProgressDialog.isShowing()){
				dismissDialog(PROGRESS_DIALOG);
			}
			if(mArrResult != null && mArrResult.get(0).equals("accountlist")
					&& !mArrResult.get(1).equals("")){
				
				JSONObject jsonNotice = null;
				try{
					// Example: {"acc_0":"North","acc_1":"South"} has two values, so items becomes
					// ["North","South"], read by the keys acc_0 and acc_1. A parse error, a
					// missing acc_ key or a non-string value sets jsonNotice to null and no list
					// dialog is built here.
					jsonNotice = new JSONObject(mArrResult.get(1));
					JSONArray names = jsonNotice.names();
					JSONArray values = jsonNotice.toJSONArray(names);
					items = new String[values.length()];
					for (int i = 0; i < values.length(); i++) {
						items[i] = (String) jsonNotice.get("acc_"+i);
					}
				}catch(Exception e){
					jsonNotice = null;
				}
				if(jsonNotice != null){
					ArrayAdapter<String> mApdater =
						new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_1,
						items
			        );     
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);     
		            builder.setAdapter(mApdater,null);
		            // On a tap the JSON is parsed again to map the tapped position to its account
		            // name, and the test reruns with that name as the last parameter.
		            builder.setItems(items, new DialogInterface.OnClickListener(){
		            	public void onClick(DialogInterface dialog, int item){
		            		try{
		            			JSONObject jsonNotice = new JSONObject(mArrResult.get(1));
								JSONArray names = jsonNotice.names();
								JSONArray values = jsonNotice.toJSONArray(names);
								String[] items = new String[values.length()];
								for (int i = 0; i < values.length(); i++) {
									items[i] = (String) jsonNotice.get("acc_"+i);
								}
								
								Log.i("TestAccountActivity", "mdtaccount = "+items[item]);
								testAccount(items[item]);
		            		}catch(Exception e){
		            			e.printStackTrace();
		            		}
		            		
		            	}
		            });
		            mResultDialog = builder.create();
					mResultDialog.setTitle(R.string.account_list);
					mResultDialog.setCancelable(false);
					mResultDialog.setButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int i) {

								}
							}
					);
					mResultDialog.setOnKeyListener(onKeyDialog);
				}
			}else{
				mResultDialog = new AlertDialog.Builder(this).create();
				mResultDialog.setCancelable(false);

				View startView2 = View.inflate(this, R.layout.no_internet_dialog,
						null);
				ImageView image2 = (ImageView) startView2.findViewById(R.id.image);
				image2.setImageResource(android.R.drawable.ic_dialog_info);
				TextView mTextInternet2 = (TextView) startView2.findViewById(R.id.text);
				mTextInternet2.setText(getString(R.string.test_account_no_internet_msg));

				// Code "2" shows the timeout text and "3" a second no-internet text; any other
				// value, or no result, keeps the default message.
				if(mArrResult != null){
					if(mArrResult.get(0).equals("2")){
						mTextInternet2.setText(getString(R.string.test_connection_timeout_msg));
					}else if(mArrResult.get(0).equals("3")){
						mTextInternet2.setText(getString(R.string.test_account_no_internet_msg2));
					}
				}

				mResultDialog.setCustomTitle(startView2);

				DialogInterface.OnClickListener closeListener2 = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				};


				mResultDialog.setButton(getString(R.string.cancel), closeListener2);

				// Retry runs the test again with no account; BUTTON2 is the button set through
				// setButton2.
				mResultDialog.setButton2(getString(R.string.retry), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int i) {
						if(i == DialogInterface.BUTTON2){
							testAccount("");
						}
					}
				});
			}
			return mResultDialog;
		}
		return null;
	}
	/**
	 * A new task is created on every call, and the listener is attached before execute so results
	 * come back here. The orientation is locked for the run; testComplete or the progress dialog's
	 * Cancel releases it. Parameter order: phone, PIN, nickname, OS release, app version, account.
	 */
	void testAccount(String mdtAccount){

		showDialog(PROGRESS_DIALOG);
		mTestAccountTask = new TestAccountTask();
		mTestAccountTask.setTestAccountrListener(this);
		String url = "https://beta.setup.example/clientMobileSetup";

		mTestAccountTask.setTestServer(url);
		String appversion = CommonUtils.getInstance().getAppVersion(this);
		String[] params = {mPhoneNumber, mPIN, mNickname, Build.VERSION.RELEASE, appversion, mdtAccount};
		mMDTAccount = mdtAccount;
		CommonUtils.getInstance().setSensorOrientation(TestAccountActivity.this, false);
		mTestAccountTask.execute(params);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return mTestAccountTask;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Log.i("TestAccountActivity", "onResume mCurrentDlg: "+ mCurrentDlg);
		
		// Reopens the dialog recorded by dismissDialogs, but not over a result dialog that is
		// already showing. Resetting to 0 reopens it only once, and RESULT_DIALOG is rebuilt from
		// the restored mArrResult.
		if (mCurrentDlg != 0) {
			if (mResultDialog == null || !mResultDialog.isShowing()) {
			
				showDialog(mCurrentDlg);
			}
			mCurrentDlg = 0;
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Log.i("TestAccountActivity", "onPause");
		super.onPause();
	}

	/**
	 * Removes, rather than just dismisses, every showing dialog so each is rebuilt when reopened.
	 * mCurrentDlg starts at 0 and ends as the id of the last showing dialog found.
	 */
	private void dismissDialogs() {
		mCurrentDlg = 0;
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
			Log.i("TestAccountActivity", "dismiss Progess Dialogs");
			removeDialog(PROGRESS_DIALOG);
			mCurrentDlg = PROGRESS_DIALOG;
		}
		if (mInformDialog != null && mInformDialog.isShowing()) {
			Log.i("TestAccountActivity", "dismiss Inform Dialogs");
			removeDialog(INFORM_DIALOG);
			mCurrentDlg = INFORM_DIALOG;
		}
		if (mResultDialog != null && mResultDialog.isShowing()) {
			Log.i("TestAccountActivity", "dismiss Result Dialogs");
			removeDialog(RESULT_DIALOG);
			mCurrentDlg = RESULT_DIALOG;
		}

	}

	@Override
	public void testComplete(ArrayList<String> arrResult) {
		Log.i("TestAccountActivity", "testComplete "+arrResult);
		mArrResult = arrResult;
		if(mProgressDialog!= null && mProgressDialog.isShowing()){
			removeDialog(PROGRESS_DIALOG);
		}
		// The result dialog is built again from this result, not reshown from an earlier one.
		removeDialog(RESULT_DIALOG);
		if(mArrResult!= null){
			if(mArrResult.get(0) != null && mArrResult.get(0).equals("accountlist")){
				
				showDialog(RESULT_DIALOG);
			}else{
				// Example: ["K1","Main","pro"] gives mobileKey "K1" and accountFlavor "pro"; a
				// one-element list leaves the flavor "".
				String mobileKey = mArrResult.get(0);
				String accountName = "";
				if(mArrResult.size()>=2){
					accountName = mArrResult.get(1);
				}
				String accountFlavor = "";
				if(mArrResult.size()>=3){
					accountFlavor = mArrResult.get(2);
				}
				Log.i("TestAccountActivity", "testComplete "+mobileKey);
				// "2" and "3" are connection error codes, reported in the result dialog
				if(mobileKey != null && (mobileKey.equals("2") || mobileKey.equals("3"))){
					showDialog(RESULT_DIALOG);
				} else {
					if (mobileKey == null || mobileKey.equals("")) {
						mScreenState = SCREEN_STATE_FAILED;
					} else {
						// Setup mode creates a new mobile record. In edit mode a key that differs
						// from the stored one first clears the forms and form-definition folders,
						// then the record is updated.
						String oldMobileKey = CommonUtils.getInstance().getMobileKey(this);
						FileDbAdapter fda = new FileDbAdapter(this);
						fda.open();
						if (mNewMobile) {
							fda.createMobile(mPhoneNumber, mPIN, mNickname, mobileKey);
						} else {
							if(!mobileKey.equals(oldMobileKey)){
								FileUtils.deleteFolder(GlobalConstants.FORMS_PATH);
								FileUtils.deleteFolder(GlobalConstants.FORMDEF_PATH);
							}
							fda.updateMobile(mPhoneNumber, mPIN, mNickname, mobileKey);
						}
						fda.close();
						CommonUtils.getInstance().setAccountFlavor(this, accountFlavor);
						mScreenState = SCREEN_STATE_SUCCESS;
					}
					// Cleared so onResume does not reopen a dialog over the redrawn screen.
					mCurrentDlg = 0;
					if (mNewMobile) {
						refreshView_StartUpScreen();
						// In setup mode, after the redraw, which on success starts the slide show,
						// the app's error log is copied to external storage under a name stamped
						// in yyyyMMddHHmmss form, and the app folder is then deleted. This happens
						// after a failure as well as after a success.
						String ts = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
						File scr = new File(GlobalConstants.APP_PATH + "error.txt");
						File dest = new File("/sdcard/error"+ts+".txt");
						FileUtils.copyFile(scr, dest);

						Log.i("", "Cleanup folder " + GlobalConstants.APP_PATH);
						FileUtils.deleteFolder(GlobalConstants.APP_PATH);
					} else {
						refreshView_EditScreen();
					}
				}
			}
		}
		// Releases the orientation lock whatever the outcome and resets the title for the current
		// mode.
		CommonUtils.getInstance().setSensorOrientation(TestAccountActivity.this, true);
		if (mNewMobile) {
			CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.firsttimesetup));
		} else {
			CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.server_preferences));
		}
	}

	@Override
	public void progressUpdate(int progress, int total) {
		if (progress == 1) {
			mProgressDialog.setMessage(getString(R.string.please_wait));
		} else if (progress == 2) {
			mProgressDialog.setMessage(getString(R.string.trying_again));
		}else if (progress == 3) {
			mProgressDialog.setMessage(getString(R.string.please_wait));
		}

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case android.view.KeyEvent.KEYCODE_BACK:
			Intent i = new Intent();
			i.putExtra("action", "action_back");
			i.putExtra("phonenumber", mPhoneNumber);
			setResult(RESULT_OK, i);
			finish();
			break;

		}
		return super.onKeyDown(keyCode, event);
	}
}
