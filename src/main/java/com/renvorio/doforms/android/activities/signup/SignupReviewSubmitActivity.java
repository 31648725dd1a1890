/*
 * Shows the sign-up details collected on earlier screens for review, lets the user change only the
 * newsletter checkbox, and submits the account request through SignupFreeAccountTask. Fields
 * arrive as Intent extras in onCreate and are rendered by updateFields(false). Next reads the
 * checkbox back with updateFields(true) and calls signupFreeAccount, which shows the progress
 * dialog before starting the task. The task reports through progressUpdate and testComplete; on
 * success the returned mobile key is stored locally and a slide show is started, whose result
 * closes this screen via onActivityResult. A failure dialog raised while paused is deferred
 * through mCurrentDlg, which survives recreation together with mArrResult.
 */
package com.renvorio.doforms.android.activities.signup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.WebSlideShow;
import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.listeners.TestAccountListener;
import com.renvorio.doforms.android.tasks.SignupFreeAccountTask;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.util.ArrayList;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.preferences.ServerPreferences;

public class SignupReviewSubmitActivity extends doFormsActivity
							   implements TestAccountListener  {
	
	private final String tag = "SignupReviewSubmitActivity";
		
	private Button mBackButton, mCancelButton, mNextButton;
	/**
	 * Positions in the country and state/province string arrays chosen on the previous screen; 0
	 * means nothing was chosen, so the country text stays empty and the state row is hidden.
	 */
	private int countryIndex;
	/**
	 * mStateReview holds the format string for the state row, picked by country in onCreate; it
	 * stays 0 when no state was chosen, and updateFields then leaves that row untouched.
	 */
	private int stateIndex, mStateReview;

	private String mFirstname = "", mLastname = "", mEmail = "", mPassword = "";
	private String mCountry = "", mStateProvince = "";
	private String mWebsiteName = "", mPrimaryUse = "" ,mPhoneNumber = "", mPIN = "";
	/**
	 * Newsletter opt-in, the only value the user can change here; it is read back from the
	 * checkbox before leaving or submitting.
	 */
	private boolean mSubscribeCheck = true;
	
	/**
	 * Dialog ids used with showDialog and onCreateDialog, and the values stored in mCurrentDlg,
	 * where 0 means no pending dialog.
	 */
	private static final int PROGRESS_DIALOG = 1;
	private static final int RESULT_DIALOG = 3;
	private static final String KEY_RESULT = "key result";
	private static final String KEY_CURRENT_DIALOG = "key current dialog";

    private ProgressDialog mProgressDialog;
    private AlertDialog mResultDialog;
    
	private SignupFreeAccountTask mSignupFreeAccountTask;
	
	private static final int SUCCESS_ACTIVITY = 1;
	/**
	 * Last task result: element 0 is the status code, element 1 (when present) the mobile key on
	 * success or a server message on failure; null until the task reports.
	 */
	private ArrayList<String> mArrResult = null;
	/**
	 * Id of a dialog to show on the next onResume because the result came in while paused; 0 when
	 * none is pending.
	 */
	private int mCurrentDlg = 0;
	/**
	 * Set in onPause and cleared in onResume so showDialogInPause knows whether a dialog can be
	 * shown now.
	 */
	boolean isPaused = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    Intent intent = getIntent();
	    Resources res = getResources();
		
	    // A missing string extra leaves its field null rather than empty; the boolean and int
	    // extras fall back to true and 0.
	    if (intent != null){
	    	mFirstname = intent.getStringExtra("firstname");
	    	mLastname = intent.getStringExtra("lastname");
	    	mEmail = intent.getStringExtra("emailaddress");
	    	mPassword = intent.getStringExtra("password");
	    	mWebsiteName= intent.getStringExtra("websitename");
	    	mPhoneNumber = intent.getStringExtra("phonenumber");
	    	mPIN = intent.getStringExtra("pin");
	    	mSubscribeCheck = intent.getBooleanExtra("subscribecheck", true);
	    	mPrimaryUse = intent.getStringExtra("primaryuse");
	    	countryIndex = intent.getIntExtra("countryIndex", 0);
	    	stateIndex = intent.getIntExtra("state/province", 0);
    	}
	    // Restores the result and any deferred dialog id after recreation, e.g. on rotation, so
	    // onResume can show the dialog again and createResultFailedDialog can rebuild it.
	    if ( savedInstanceState != null ){
	    	Log.i(tag, "onCreate - savedInstanceState != null");

	    	mArrResult = savedInstanceState.getStringArrayList(KEY_RESULT);
	    	mCurrentDlg = savedInstanceState.getInt(KEY_CURRENT_DIALOG);
	    }
	    
		CommonUtils.getInstance().setdoFormsContentView(this, R.layout.signup_review_submit);
		
		CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.firsttimesetup));
		
		if (countryIndex != 0) {
			mCountry = res.getStringArray(R.array.arr_countries)[countryIndex];
		} 

		if (stateIndex != 0){
			findViewById(R.id.signup_state).setVisibility(View.VISIBLE);
			
			// The state list depends on the country: a "us" abbreviation selects US states, any
			// other selects Canadian provinces, and both are indexed by the same stateIndex.
			String countryCode = res.getStringArray(R.array.arr_countries_abbr)[countryIndex];
			
			int stateArray;
			if ( "us".equalsIgnoreCase(countryCode) ) {
				stateArray = R.array.arr_us_states;
				mStateReview = R.string.reg_form_state_review;
			} else {
				stateArray = R.array.arr_ca_provinces;
				mStateReview = R.string.reg_form_province_review;
			}
			mStateProvince = res.getStringArray(stateArray)[stateIndex];
		} else {
			findViewById(R.id.signup_state).setVisibility(View.GONE);
		}
		
		mBackButton = (Button)findViewById(R.id.back_button);
		mCancelButton = (Button)findViewById(R.id.cancel_button);
		mNextButton = (Button)findViewById(R.id.next_button);
		
		mBackButton.setOnClickListener(backButtonListener);
		mCancelButton.setOnClickListener(cancelButtonListener);
		mNextButton.setOnClickListener(nextButtonListener);
		
		updateFields(false);
	}
	
	/**
	 * With true, copies the checkbox into mSubscribeCheck. With false, fills every review row from
	 * the fields and sets the checkbox.
	 */
	private void updateFields(boolean bUpdate) {
		if ( bUpdate ) {

			mSubscribeCheck = ((CheckBox)findViewById(R.id.signup_subscribe_tip)).isChecked();

		} else {

			// The password is shown as one asterisk per character, e.g. "abc1" becomes "****";
			// null or empty shows nothing.
			String tmp = "";
			if (mPassword != null && !mPassword.equals("")){
				int len = mPassword.length();
				for (int i=0; i < len; i++){
					tmp += "*";
				}
			}

			((TextView)findViewById(R.id.signup_firstname)).setText(getString(R.string.reg_form_firstname_review, mFirstname));
			((TextView)findViewById(R.id.signup_lastname)).setText(getString(R.string.reg_form_lastname_review, mLastname));
			((TextView)findViewById(R.id.signup_email)).setText(getString(R.string.reg_form_email_review, mEmail));
			((TextView)findViewById(R.id.signup_password)).setText(getString(R.string.reg_form_password_review, tmp));
			((TextView)findViewById(R.id.signup_country)).setText(getString(R.string.reg_form_country_review, mCountry));
			if (mStateReview != 0){
				((TextView)findViewById(R.id.signup_state)).setText(getString(mStateReview, mStateProvince));
			}
			
			((TextView)findViewById(R.id.signup_website)).setText(getString(R.string.reg_form_website_review, mWebsiteName));
			((TextView)findViewById(R.id.signup_primary_use)).setText(getString(R.string.reg_form_primary_use_review, mPrimaryUse));
			((TextView)findViewById(R.id.signup_mobile_number)).setText(getString(R.string.reg_form_mobilephone_review, mPhoneNumber));
			((TextView)findViewById(R.id.signup_pin)).setText(getString(R.string.reg_form_pin_review, mPIN));
			((CheckBox)findViewById(R.id.signup_subscribe_tip)).setChecked(mSubscribeCheck);

		}
		
	}

	/**
	 * Called when the activity is about to start interacting with the user.
	 */
	@Override
	protected void onResume() {
		Log.i(tag, "onResume");
	    isPaused = false;
	    
		Log.i(tag, "onResume mCurrentDlg:"+ mCurrentDlg);
		// Shows a dialog deferred by showDialogInPause, then clears the id so the dialog is shown
		// only once.
		if ( mCurrentDlg != 0)
		{
			Log.i(tag, "onResume showDialog:" + mCurrentDlg);
			showDialog(mCurrentDlg);
			mCurrentDlg = 0;
		}
		super.onResume();
	}

	/**
	 * Called when the system is about to start resuming another activity.
	 */
	@Override
	protected void onPause() {
		Log.i(tag, "onPause");
	    isPaused = true;
		super.onPause();
	}

	private android.view.View.OnClickListener backButtonListener = new android.view.View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The checkbox is read first so the previous screen gets the current choice through
			// the "subscribecheck" extra.
			updateFields(true); 
			
	    	Intent i = new Intent();
			i.putExtra("action", "action_back");
	    	i.putExtra("subscribecheck", mSubscribeCheck);
	    	
			setResult(RESULT_OK, i);
			finish();
		}
	};

	private android.view.View.OnClickListener cancelButtonListener = new android.view.View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	};

	private android.view.View.OnClickListener nextButtonListener = new android.view.View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			 // Disabled to stop a second submission while one is running; each path here that does
			 // not start the task turns it back on, and testComplete does so when the task ends.
			 mNextButton.setEnabled(false);

			updateFields(true);
			if (validate()) {
				if ( CommonUtils.getInstance().isInternetReady(SignupReviewSubmitActivity.this) ) {
					signupFreeAccount();
				} else {
					mNextButton.setEnabled(true);

			        View startView = View.inflate(SignupReviewSubmitActivity.this, R.layout.no_internet_dialog, null);
					((ImageView)startView.findViewById(R.id.image)).setImageResource(android.R.drawable.ic_dialog_info);
					TextView msg = (TextView)startView.findViewById(R.id.text);
					msg.setText(getString(R.string.signup_no_internet_msg));

	        	    AlertDialog mInformDialog = new AlertDialog.Builder(SignupReviewSubmitActivity.this).create();
	        	    mInformDialog.setCancelable(false);
	        	    mInformDialog.setCustomTitle(startView);
	        	    mInformDialog.setButton(getString(R.string.close), new DialogInterface.OnClickListener(){
	        			
	        			@Override
	        			public void onClick(DialogInterface dialog, int which) {
	        				dialog.dismiss();
	        			}
	        		} );
	        	    
	        	    mInformDialog.show();
				}
				
			}
			else{
				mNextButton.setEnabled(true);
			}
			
		}
	};
	
	private boolean validate(){
		return true;
	}
	
	/**
	 * Call to the task to create an account
	 */
	void signupFreeAccount(){
		
		// The progress dialog is created before the task starts, so mProgressDialog exists when
		// progressUpdate is called.
		showDialog(PROGRESS_DIALOG);
		
		mSignupFreeAccountTask = new SignupFreeAccountTask();
		mSignupFreeAccountTask.setTestAccountrListener(this);
		
		String url = "https://signup.example/mdtadmin/mdtadminaccount";
	    
		String appversion = CommonUtils.getInstance().getAppVersion(this);
		
		// the server expects the primary use in English, so map it back from the current language
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String newLanguage = sharedPrefs.getString(ServerPreferences.KEY_LANGUAGE, "en");
		Log.i(tag, "signupFreeAccount new KEY_LANGUAGE: " + newLanguage);
		
		// Reads the option labels in the current language, then the same array again after
		// switching to English; the English entry at the matching index replaces mPrimaryUse, e.g.
		// a choice at index 2 becomes English entry 2. With no match the value is sent unchanged.
		String[] primUse_New = getResources().getStringArray(R.array.reg_form_describe_use_array);
		if (!newLanguage.equals("en") ) {
			Log.i(tag, "signupFreeAccount OLD mPrimaryUse: " + mPrimaryUse);

			setLocalLanguage(this, "en");

			String[] primUse_EN = getResources().getStringArray(R.array.reg_form_describe_use_array);

			for (int index=0; index<primUse_New.length; index++) {
				if (mPrimaryUse.equals(primUse_New[index])) {
					mPrimaryUse = primUse_EN[index];
					break;
				}
			}

			// Switching back keeps the rest of the UI in the user's language.
			setLocalLanguage(this, newLanguage);
		}
		Log.i(tag, "signupFreeAccount mPrimaryUse: " + mPrimaryUse);
		
		mSignupFreeAccountTask.setTestServer(url);
		// Values are passed by position: "on" marks the newsletter opt-in and an empty string an
		// opt-out, followed by the OS release, app version, country and state/province text.
		String sa[] = { mFirstname, mLastname, mEmail, mPassword, mWebsiteName,
						mPrimaryUse, mPhoneNumber, mPIN, mSubscribeCheck? "on":"",
						Build.VERSION.RELEASE, appversion, mCountry, mStateProvince };
	    
		// Turned off while the task runs and turned back on in testComplete.
		CommonUtils.getInstance().setSensorOrientation(this, false);
		
	    mSignupFreeAccountTask.execute(sa);
	    
	}
	
	@Override
	public void testComplete(ArrayList<String> result) {
		Log.i(tag, "testComplete " + result);

		// Kept in a field so createResultFailedDialog can build its message and
		// onSaveInstanceState can preserve it.
		mArrResult = result;
		removeDialog(PROGRESS_DIALOG);
		
		// A null result only restores orientation and the Next button; no dialog is shown.
		if (mArrResult != null) {
			
			//result
			//0: failed
			//1: success
			//2: time out
			//3: no internet
			String resultCode = result.get(0);
			
			// On success, element 1 is the mobile key, stored together with the phone number and
			// PIN before the slide show opens.
			if (resultCode.equals("1")) {
				
				String mobileKey = mArrResult.get(1);
				Log.i(tag, "testComplete " + mobileKey);

				FileDbAdapter fda = new FileDbAdapter(SignupReviewSubmitActivity.this );
				fda.open();
				
				fda.createMobile(mPhoneNumber, mPIN, "", mobileKey);
				
				fda.close();

				Intent intent = new Intent(getApplicationContext(), SignupSuccessActivity.class);
				
				Intent i = new Intent(getApplicationContext(), WebSlideShow.class);

				i.putExtra("WebSlideShow", "Getting Started");
				
				// Its result arrives in onActivityResult, which closes this screen.
				startActivityForResult(i, SUCCESS_ACTIVITY);

			} else if (resultCode.equals("0")) {
				// Every code other than "1" shows the same failure dialog;
				// createResultFailedDialog picks the message.
				showDialogInPause(RESULT_DIALOG);
			} else {
				showDialogInPause(RESULT_DIALOG);
			}
		}
		CommonUtils.getInstance().setSensorOrientation(this, true);
		mNextButton.setEnabled(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	
		// RESULT_OK from the slide show is passed on with action "next_back", and anything else
		// becomes RESULT_CANCELED; in both cases this screen finishes.
		if (resultCode == RESULT_OK) {
		   	Intent i = new Intent();
			i.putExtra("action", "next_back");
			setResult(RESULT_OK, i);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
    public void progressUpdate(int progress, int total) {
		// Progress 1 means the task is retrying; 0 and 2 restore the waiting text, and other
		// values leave the message unchanged.
		if (progress == 0) {
			
			mProgressDialog.setMessage(getString(R.string.please_wait));
			
		} else if (progress == 1) {
			
			mProgressDialog.setMessage(getString(R.string.trying_again));
			
		} else if (progress == 2) {

			mProgressDialog.setMessage(getString(R.string.please_wait));
		}
	}
	
	/**
	 * Shows the dialog now if resumed, otherwise stores the id for onResume; clearing mCurrentDlg
	 * first drops any older deferred id.
	 */
	private void showDialogInPause(int id) {
		mCurrentDlg = 0;
		if  ( !isPaused ) {
			showDialog(id);
		}else
		{
			mCurrentDlg = id;
		}
    }
	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(tag, "onCreateDialog id:" + id);

		Dialog dialog = null;

		setLocalLanguage(this);
		
		switch(id){

			case PROGRESS_DIALOG:

				//submit task and dialog
				
				mProgressDialog = new ProgressDialog(this);
				DialogInterface.OnClickListener loadingButtonListener =
		    		new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(PROGRESS_DIALOG);
						
						mSignupFreeAccountTask.cancel(true);
						mSignupFreeAccountTask.setTestAccountrListener(null);
						CommonUtils.getInstance().setSensorOrientation(SignupReviewSubmitActivity.this, true);
						mNextButton.setEnabled(true);
					}
				};

				mProgressDialog.setTitle(getString(R.string.signup_free_account));
				mProgressDialog.setMessage(getString(R.string.please_wait));
				mProgressDialog.setIndeterminate(true);
				// Not cancelable, so Back does not dismiss it while the task runs.
				mProgressDialog.setCancelable(false);
				
				dialog = mProgressDialog;
				break;
				
			case RESULT_DIALOG:
				
				dialog = createResultFailedDialog();
				break;

		}
		
		return dialog;
	}

	private Dialog createResultFailedDialog(){

		//result
		//0: failed; show the server's message, if any
		//2: timeout; show timeout message with a retry button
		//3: no internet; show no internet message with a retry button
		
		if (mArrResult == null)
			return null;

		String resultCode = mArrResult.get(0);

		// Built fresh on each call; removing the dialog on Cancel or dismissal discards it, so the
		// next failure is built from the new mArrResult.
		mResultDialog = new AlertDialog.Builder(this).create();
		mResultDialog.setTitle(getString(R.string.signup_failed));
		mResultDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			
			@Override
			public void onCancel(DialogInterface dialog) {
				removeDialog(RESULT_DIALOG);
			}
		} );
		mResultDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeDialog(RESULT_DIALOG);
			}
		} );

	    // BUTTON2 (retry) removes the dialog and resubmits with the same fields; BUTTON1 only
	    // removes it.
	    DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int i) {
	            switch (i) {
	                case DialogInterface.BUTTON2: // retry

	                    removeDialog(RESULT_DIALOG);

	                	signupFreeAccount();
	                    
	                    break;
	                    
	                case DialogInterface.BUTTON1: // cancel
	                    removeDialog(RESULT_DIALOG);
	                    break;
	            }
	        }

	    };
	    
	    // Message priority: a server message in element 1 wins, then code "3" (no internet), then
	    // "2" (timeout), and each gets a retry button. Code "0" with no message shows only the
	    // title and Cancel.
	    if (mArrResult.size() > 1) {
		    mResultDialog.setMessage(mArrResult.get(1));
	    	mResultDialog.setButton2(getString(R.string.retry), retryListener);
	    } else if ("3".equals(resultCode)){
	    	mResultDialog.setMessage(getString(R.string.signup_no_internet_msg2));
	    	mResultDialog.setButton2(getString(R.string.retry), retryListener);
	    } else if ("2".equals(resultCode)){
	    	mResultDialog.setMessage(getString(R.string.signup_timeout_msg));
	    	mResultDialog.setButton2(getString(R.string.retry), retryListener);
	    }
		
    	return mResultDialog;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(tag, "onSaveInstanceState");
	
		super.onSaveInstanceState(outState);
		// Stored so a result and a deferred dialog outlive recreation; onCreate reads both back.
		outState.putStringArrayList(KEY_RESULT, mArrResult);
		outState.putInt(KEY_CURRENT_DIALOG, mCurrentDlg);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {

	    	// Back reports the same result as the Back button, including the current checkbox, and
	    	// then the default handling closes the activity.
	    	case KeyEvent.KEYCODE_BACK:	    		

				updateFields(true); 
				
		    	Intent i = new Intent();
				i.putExtra("subscribecheck", mSubscribeCheck);
				i.putExtra("action", "action_back");
				setResult(RESULT_OK, i);
				
				break;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	

	DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

			if ( keyCode == KeyEvent.KEYCODE_SEARCH )
				return true;

			return false;
		}
	};
}
