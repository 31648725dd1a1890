/*
 * Runs a step-by-step setup wizard with two flows: signing up for a new account, or setting up an
 * existing one. The signup flow goes name, email, password, location, website name, primary use,
 * phone number, PIN, then review. The existing-account flow goes phone number, PIN, then test
 * account, with a nickname step before the test account when Config.ACTIVE_VERSION is below 1.3.
 * Each step is a sub-activity started with startActivityForResult and given the current field
 * values. onActivityResult stores what the step returns and uses its "action" extra to choose the
 * previous or next step. Finishing either flow returns RESULT_OK with action "next_back" to this
 * activity's caller.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.signup.SignupEmailActivity;
import com.renvorio.doforms.android.activities.signup.SignupFirstLastNameActivity;
import com.renvorio.doforms.android.activities.signup.SignupLocationActivity;
import com.renvorio.doforms.android.activities.signup.SignupPasswordActivity;
import com.renvorio.doforms.android.activities.signup.SignupPrimaryUseActivity;
import com.renvorio.doforms.android.activities.signup.SignupReviewSubmitActivity;
import com.renvorio.doforms.android.activities.signup.SignupWebsiteNameActivity;
import com.renvorio.doforms.android.config.Config;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.TelephonyUtils;

/*
 * SetupOptionsActivity
 *   Lets the user sign up for a new account or set up an existing one
 *   
 */
public final class SetupOptionsActivity extends doFormsActivity {
	/**
	 * Log tag used by onCreate and onSaveInstanceState.
	 */
	private final String tag = "SetupOptionsActivity";
	private static final int TEXT_COLOR_BUTTON = Color.WHITE;
    
	// Actions requested from other Activities
	private static final int FIRSTLAST_NAME_ACTIVITY = 1;
	/**
	 * Request codes tell onActivityResult which step just returned, so each value must be
	 * distinct. Codes 1 to 8 and 13 belong to the signup flow, and 9 to 12 belong to the
	 * existing-account flow. Phone number and PIN each have two codes because the same edit
	 * screens serve both flows and return to different cases.
	 */
	private static final int EMAIL_ACTIVITY = 2;
	private static final int PASSWORD_ACTIVITY = 3;
	private static final int WEBSITE_NAME_ACTIVITY = 4;
	private static final int PRIMARY_USE_ACTIVITY = 5;
	private static final int PHONENUMBER_ACTIVITY = 6;
	private static final int PIN_ACTIVITY = 7;
	private static final int REVIEW_SUBMIT_ACTIVITY = 8;
	private static final int PHONENUMBER_ACTIVITY_2 = 9;
	private static final int PIN_ACTIVITY_2 = 10;
	private static final int NICKNAME__ACTIVITY_2 = 11;
	private static final int TEST_ACCOUNT_ACTIVITY_2 = 12;
	private static final int LOCATION_ACTIVITY = 13;
	
	// Fields for the signup activity
	private String mFirstname = "";
	/**
	 * Wizard values are collected across steps and passed back into each step when it is shown
	 * again, so going back shows what was entered earlier. Empty strings are the "nothing entered"
	 * state.
	 */
	private String mLastname = "";
	private String mEmail = "";
	private String mEmailConfirm = "";
	private String mPassword = "";
	private String mPasswordConfirm = "";
	/**
	 * Sent as the "countryIndex" extra. The location step's result falls back to 0 when that extra
	 * is absent.
	 */
	private int mCountryIndex = 0;  // Default
	/**
	 * Sent as the "state/province" extra. -1 is also the fallback when the location result lacks
	 * that extra.
	 */
	private int mStateIndex = -1;  // Default : unknown
	private String mWebsiteName = "";
	private String mPrimaryUse = "";
	private String mPhoneNumber = "";
	private String mPIN = "";
	private String mNickname = "";
	
	// To pass to signup submittal
	private boolean mSubscribeCheck = true;
	
  
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInsSt) {
		// Sets the options screen with its three buttons; the wizard steps themselves are separate
		// activities.
		super.onCreate(savedInsSt);
		CommonUtils.getInstance().setdoFormsContentView(this, R.layout.startup_options);
		CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.firsttimesetup));
    	
    	// Restores the wizard values after the activity is recreated; on a first launch the field
    	// defaults stand. Bundle.getString returns null for a missing key, so restored fields can
    	// be null.
    	if(savedInsSt != null)
    	{
    		Log.i(tag, "onCreate - savedInstanceState != null");
    		mFirstname = savedInsSt.getString("firstname");
    		mLastname = savedInsSt.getString("lastname");
    		mEmail = savedInsSt.getString("emailaddress");
    		mEmailConfirm = savedInsSt.getString("emailaddressconfirm");
    		mPassword = savedInsSt.getString("password");
    		mPasswordConfirm = savedInsSt.getString("passwordconfirm");
    		mWebsiteName = savedInsSt.getString("websitename");
    		mPrimaryUse = savedInsSt.getString("primaryuse");
    		mSubscribeCheck = savedInsSt.getBoolean("subscribecheck");
    		mPhoneNumber = savedInsSt.getString("phonenumber");
    		mPIN = savedInsSt.getString("pin");
    	}
		
		// All three buttons get the same white, bold text.
		Button signupFreeAccountButton =  (Button)this.findViewById(R.id.signup_free_account);
		signupFreeAccountButton.setTextColor(TEXT_COLOR_BUTTON);
		signupFreeAccountButton.setTypeface(null, Typeface.BOLD);
    	signupFreeAccountButton.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			// Starts the signup flow at its first step, pre-filled with any names already
    			// held.
    			showFirstLastNameActivity();
    		}
    	});
    	
		Button signupExistingButton =  (Button)this.findViewById(R.id.signup_existing_account);
		signupExistingButton.setTextColor(TEXT_COLOR_BUTTON);
		signupExistingButton.setTypeface(null, Typeface.BOLD);
    	signupExistingButton.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			// Uses the device's phone number only when the device reports one and no number is
    			// already held. Every other case clears the field. For example, with a held number
    			// and any device number, mPhoneNumber becomes "".
    			String phoneno = TelephonyUtils.getInstance().getPhoneNumber(SetupOptionsActivity.this);    			
    			if(phoneno != null && !phoneno.equals("") && (mPhoneNumber == null || mPhoneNumber.equals("")))
    				mPhoneNumber = phoneno;
    			else
    				mPhoneNumber = "";
    			
    			// The existing-account flow starts at the phone number step in its "mobileupdate"
    			// variant.
    			showPhoneNumberActivity2();
    		}
    	});
    	
		Button cancelButton =  (Button)this.findViewById(R.id.cancel);
		cancelButton.setTextColor(TEXT_COLOR_BUTTON);
		cancelButton.setTypeface(null, Typeface.BOLD);
    	cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// No result is set here, so the caller sees the default RESULT_CANCELED.
				finish();
			}
    	});
	}
	
	/**
	 * After the signup menu is visible, each user selection 
	 * redirects to a sub-activity. The result of each sub-activity
	 * is handled here after it completes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled step, for example one closed with the back key, ends the whole wizard rather
		// than returning to the previous step. data is only read for other result codes.
		if(resultCode == Activity.RESULT_CANCELED)
		{
			finish();
		}
		else
		{
			// Steps report navigation through this extra: "action_back" for the previous step,
			// "next_back" for the next one, "cancel_back" to abort, and "retry" from the test
			// account step. A null or unknown action launches nothing and leaves the options
			// screen showing.
			String action = data.getStringExtra("action");
			
			if ("cancel_back".equals(action))
			{
				finish();
			}
			else
			{
				// Each case first stores the values the step returned, so they are kept whichever
				// way the user moves, then launches the neighbouring step.
				switch(requestCode)
				{
					case FIRSTLAST_NAME_ACTIVITY:
						mFirstname = data.getStringExtra("firstname");
						mLastname = data.getStringExtra("lastname");
						// Button action
						if ("action_back".equals(action))
							resetValues();
						else if ("next_back".equals(action))
							showEmailActivity();
	        			break;
					case PIN_ACTIVITY:
						mPIN = data.getStringExtra("pin");
						// Button action
						if ("action_back".equals(action))
							showPhoneNumberActivity();
						else if ("next_back".equals(action))
							showReviewSubmitActivity();
	        			break;
					case PIN_ACTIVITY_2:
						mPIN = data.getStringExtra("pin");
						// Button action
						if ("action_back".equals(action))
							showPhoneNumberActivity2();
						else if ("next_back".equals(action))
						{
							// From version 1.3 on, the nickname step is skipped and the PIN leads
							// straight to the test account step.
							if(Config.ACTIVE_VERSION >= 1.3F)
								showTestAccountActivity2();
							else
								showNicknameActivity2();
						}
	        			break;
					case REVIEW_SUBMIT_ACTIVITY:
						// Defaults to subscribed when the review step returns no choice.
						mSubscribeCheck = data.getBooleanExtra("subscribecheck", true);
						// Button action
						if ("action_back".equals(action))
							showPinActivity();
						else if ("next_back".equals(action))
						{
				    		// Pass back to start signup submit
				    		Intent i = new Intent();
							// The wizard itself submits nothing. The caller receives RESULT_OK
							// with "next_back" and starts the signup submission.
							i.putExtra("action", "next_back");
							setResult(Activity.RESULT_OK, i);
							finish();
						}
	        			break;
					case EMAIL_ACTIVITY:
						mEmail = data.getStringExtra("emailaddress");
						mEmailConfirm = data.getStringExtra("emailaddressconfirm");
						// Button action
						if ("action_back".equals(action))
							showFirstLastNameActivity();
						else if ("next_back".equals(action))
							showPasswordActivity();
	        			break;
					case PASSWORD_ACTIVITY:
						mPassword = data.getStringExtra("password");
						mPasswordConfirm = data.getStringExtra("passwordconfirm");
						// Button action
						if ("action_back".equals(action))
							showEmailActivity();
						else if ("next_back".equals(action))
							showLocationActivity();
	        			break;
					case WEBSITE_NAME_ACTIVITY:
						mWebsiteName = data.getStringExtra("websitename");
						// Button action
						if ("action_back".equals(action))
							showLocationActivity();
						else if ("next_back".equals(action))
							showPrimaryUseActivity();
	        			break;
					case PRIMARY_USE_ACTIVITY:
						mPrimaryUse = data.getStringExtra("primaryuse");
						// Button action
						if ("action_back".equals(action))
							showWebsiteNameActivity();
						else if ("next_back".equals(action))
						{
							String phoneno = TelephonyUtils.getInstance().getPhoneNumber(SetupOptionsActivity.this);
				   			// Same device-number pre-fill as the existing-account button, except
				   			// that a number already held is kept rather than cleared.
				   			if(phoneno != null && !phoneno.equals("") && (mPhoneNumber == null || mPhoneNumber.equals("")))
				   				mPhoneNumber = phoneno;							
				   			showPhoneNumberActivity();
						}
	        			break;
					case PHONENUMBER_ACTIVITY:
						mPhoneNumber = data.getStringExtra("phonenumber");
						// Button action
						if ("action_back".equals(action))
							showPrimaryUseActivity();
						else if ("next_back".equals(action))
							showPinActivity();
	        			break;
					case PHONENUMBER_ACTIVITY_2:
						mPhoneNumber = data.getStringExtra("phonenumber");
						// Button action
						if ("action_back".equals(action))
							resetValues();
						else if ("next_back".equals(action))
							showPinActivity2();
	        			break;
					case NICKNAME__ACTIVITY_2:
						mNickname = data.getStringExtra("nickname");
						// Button action
						if ("action_back".equals(action))
							showPinActivity2();
						else if ("next_back".equals(action))
							showTestAccountActivity2();
	        			break;
					case TEST_ACCOUNT_ACTIVITY_2:
						// Buttons action
						if ("action_back".equals(action))
						{
							// Mirrors the forward version check so that back goes to whichever
							// step came before the test account.
							if(Config.ACTIVE_VERSION >= 1.3F)
								showPinActivity2();
							else
								showNicknameActivity2();
						}
						else if ("next_back".equals(action))
						{
				    		// Pass back to start existing submit
				    		Intent i = new Intent();
							// The caller gets the same "next_back" signal as for signup and starts
							// the existing-account submission.
							i.putExtra("action", "next_back");
							setResult(Activity.RESULT_OK, i);
							finish();
						}
						else if ("retry".equals(action))
							showPhoneNumberActivity2();
	        			break;
					case LOCATION_ACTIVITY:
						// The fallbacks 0 and -1 match the field defaults.
						mCountryIndex = data.getIntExtra("countryIndex", 0);
						mStateIndex = data.getIntExtra("state/province", -1);
						// Button action
						if ("action_back".equals(action))
							showPasswordActivity();
						else if ("next_back".equals(action))
							showWebsiteNameActivity();
	        			break;
				}
			}
		}
	}
	
	/**
	 * Puts the fields back to their defaults, with subscription back on, so a later flow starts
	 * empty.
	 */
	private void resetValues()
	{
		mFirstname = "";
		mLastname = "";
		mEmail = "";
		mEmailConfirm = "";
		mPassword = "";
		mPasswordConfirm = "";
		mWebsiteName = "";
		mPrimaryUse = "";
		mSubscribeCheck = true;
		mPhoneNumber = "";
		mPIN = "";
	}
	
	private void showFirstLastNameActivity()
	{
		// Every show method follows this pattern: pass the current values as extras so the step
		// opens pre-filled, and tag the launch with that step's request code.
		Intent i = new Intent(getApplicationContext(), SignupFirstLastNameActivity.class);
		i.putExtra("firstname", mFirstname);
		i.putExtra("lastname", mLastname);
		startActivityForResult(i, FIRSTLAST_NAME_ACTIVITY);
	}

	private void showEmailActivity()
	{
		Intent i = new Intent(getApplicationContext(), SignupEmailActivity.class);
		i.putExtra("emailaddress", mEmail);
		i.putExtra("emailaddressconfirm", mEmailConfirm);
		startActivityForResult(i, EMAIL_ACTIVITY);
	}

	private void showPasswordActivity()
	{
		Intent i = new Intent(getApplicationContext(), SignupPasswordActivity.class);
		i.putExtra("password", mPassword);
		i.putExtra("passwordconfirm", mPasswordConfirm);
		startActivityForResult(i, PASSWORD_ACTIVITY);
	}

	private void showLocationActivity()
	{
		Intent i = new Intent(getApplicationContext(), SignupLocationActivity.class);
		i.putExtra("countryIndex", mCountryIndex);
		i.putExtra("state/province", mStateIndex);
		startActivityForResult(i, LOCATION_ACTIVITY);
	}

	private void showWebsiteNameActivity()
	{
		Intent i = new Intent(getApplicationContext(), SignupWebsiteNameActivity.class);
		i.putExtra("websitename", mWebsiteName);
		startActivityForResult(i, WEBSITE_NAME_ACTIVITY);
	}

	private void showPrimaryUseActivity()
	{
		Intent i = new Intent(getApplicationContext(), SignupPrimaryUseActivity.class);
		i.putExtra("primaryuse", mPrimaryUse);
		startActivityForResult(i, PRIMARY_USE_ACTIVITY);
	}

	private void showPhoneNumberActivity()
	{
		Intent i = new Intent(getApplicationContext(), PhoneNumberEditActivity.class);
		i.putExtra("phonenumber", mPhoneNumber);
		// The "signup" flag, in contrast to "mobileupdate" in the existing-account variant, is
		// what separates the two launches of the shared phone number screen besides their request
		// codes.
		i.putExtra("signup", true);
		startActivityForResult(i, PHONENUMBER_ACTIVITY);
	}

	private void showPinActivity()
	{
		// Same pattern as the phone number step: the shared PIN screen gets the signup flag and
		// the signup request code.
		Intent i = new Intent(getApplicationContext(), PinEditActivity.class);
		i.putExtra("pin", mPIN);
		i.putExtra("signup", true);
		startActivityForResult(i, PIN_ACTIVITY);

	}

	private void showReviewSubmitActivity()
	{
		// The review step receives every collected value except the email and password
		// confirmation copies.
		Intent i = new Intent(getApplicationContext(), SignupReviewSubmitActivity.class);
		i.putExtra("firstname", mFirstname);
		i.putExtra("lastname", mLastname);
		i.putExtra("emailaddress", mEmail);
		i.putExtra("password", mPassword);
		i.putExtra("countryIndex", mCountryIndex);
		i.putExtra("state/province", mStateIndex);
		i.putExtra("primaryuse", mPrimaryUse);
		i.putExtra("websitename", mWebsiteName);
		i.putExtra("phonenumber", mPhoneNumber);
		i.putExtra("pin", mPIN);
		i.putExtra("subscribecheck", mSubscribeCheck);
		startActivityForResult(i, REVIEW_SUBMIT_ACTIVITY);
	}
	
	private void showPhoneNumberActivity2()
	{
		// Existing-account variant of the phone number step; its result returns to the
		// PHONENUMBER_ACTIVITY_2 case.
		Intent i = new Intent(getApplicationContext(), PhoneNumberEditActivity.class);
		i.putExtra("phonenumber", mPhoneNumber);
		i.putExtra("mobileupdate", true);
		startActivityForResult(i, PHONENUMBER_ACTIVITY_2);
	}
	
	private void showPinActivity2()
	{
		// Existing-account PIN step; onActivityResult sends "next_back" from here to the nickname
		// or test account step depending on the version.
		Intent i = new Intent(getApplicationContext(), PinEditActivity.class);
		i.putExtra("pin", mPIN);
		i.putExtra("mobileupdate", true);
		startActivityForResult(i, PIN_ACTIVITY_2);
	}
	
	private void showNicknameActivity2()
	{
		// Only reached when Config.ACTIVE_VERSION is below 1.3.
		Intent i = new Intent(getApplicationContext(), NicknameEditActivity.class);
		i.putExtra("nickname", mNickname);
		i.putExtra("mobileupdate", true);
		startActivityForResult(i, NICKNAME__ACTIVITY_2);
	}
	
	private void showTestAccountActivity2()
	{
		// The test account step receives the phone number, PIN and nickname, and can answer
		// "next_back", "action_back" or "retry".
		Intent i = new Intent(getApplicationContext(), TestAccountActivity.class);
		i.putExtra("phonenumber", mPhoneNumber);
		i.putExtra("pin", mPIN);
		i.putExtra("nickname", mNickname);
		i.putExtra("mobileupdate", true);
		startActivityForResult(i, TEST_ACCOUNT_ACTIVITY_2);
	}

	
	/**
	 * Adds nothing beyond the superclass behaviour.
	 */
	@Override
	public void onResume() {
		super.onResume();
	 }

	// Save the form values 
	@Override
	protected void onSaveInstanceState(Bundle outState)  
	{
		// The keys written here must match those read back in onCreate, or restored fields come
		// back null.
		Log.i(tag, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
    	outState.putString("firstname", mFirstname);
    	outState.putString("lastname", mLastname);
    	outState.putString("emailaddress", mEmail);
    	outState.putString("emailaddressconfirm", mEmailConfirm);
    	outState.putString("password", mPassword);
    	outState.putString("passwordconfirm", mPasswordConfirm);
    	outState.putString("websitename", mWebsiteName);
    	outState.putString("primaryuse", mPrimaryUse);
    	outState.putBoolean("subscribecheck", mSubscribeCheck);
    	outState.putString("phonenumber", mPhoneNumber);
    	outState.putString("pin", mPIN);
    }

	/**
	 * Key handling, including the back key on the options screen, is left to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

}
