/*
 * A signup step that collects an email address and its confirmation and returns both to the caller
 * through the activity result. onCreate reads earlier values from the intent extras, builds the
 * form with a 500-character limit and registers both fields as required, then updateFields(false)
 * shows the values. Before each exit, updateFields(true) copies the field text into mEmail and
 * mEmailConfirm. Back and the hardware back key return RESULT_OK with action "action_back", Next
 * returns "next_back" only after validate passes, and Cancel returns RESULT_CANCELED.
 */
package com.renvorio.doforms.android.activities.signup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.util.Vector;
import java.util.regex.Pattern;

public class SignupEmailActivity extends doFormsActivity {
	private final String tag = "SignupEmailActivity";
	/**
	 * Cap used both by the input filter and by the truncation in updateFields(false).
	 */
	private static final int MAX_LEN = 500;
	
	private Button mBackButton; 
	private Button mCancelButton; 
	private Button mNextButton;
	private EditText editText = null;
	private String mEmail = "";
	private String mEmailConfirm = "";
	/**
	 * Each entry pairs an EditText with the message string for that field.
	 */
	private Vector<Object[]> requiredViews = new Vector<Object[]>();	// list of views to check required values
	private Toast customToast; // custom toast

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null) {
			mEmail = intent.getStringExtra("emailaddress");
			mEmailConfirm = intent.getStringExtra("emailaddressconfirm");
		}
		
		// setup page content
		CommonUtils.getInstance().setdoFormsContentView(this, R.layout.signup_email);
		CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.firsttimesetup));
		
		// Red italic asterisk markup, rendered through Html.fromHtml, added after each field label
		// and before the legend text.
		String colorRequired = "<font color=\"red\"><i>*</i></font>";		
		//required(*) label
		((TextView) findViewById(R.id.reg_form_required)).setText(Html.fromHtml(colorRequired+" "+((TextView) findViewById(R.id.reg_form_required)).getText()));
		
		((TextView) findViewById(R.id.reg_form_email_label)).setText(Html.fromHtml(((TextView) findViewById(R.id.reg_form_email_label)).getText()+colorRequired+"&nbsp;"));
		((TextView) findViewById(R.id.reg_form_email_confirm_label)).setText(Html.fromHtml(((TextView) findViewById(R.id.reg_form_email_confirm_label)).getText()+colorRequired+"&nbsp;"));
		
		mBackButton = ((Button) findViewById(R.id.back_button));
		mCancelButton = ((Button) findViewById(R.id.cancel_button));
		mNextButton = ((Button) findViewById(R.id.next_button));
		
		mBackButton.setOnClickListener(backButtonListener);
		mCancelButton.setOnClickListener(cancelButtonListener);
		mNextButton.setOnClickListener(nextButtonListener);

		// set input fields constraint and required fields
		
		editText = (EditText) findViewById(R.id.reg_form_email); 							// email address
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);  								// set for visual				
		// One filter array is built and given to both fields, so both share the same 500-character
		// limit.
		InputFilter[] filterArray = new InputFilter[1];										
		filterArray[0] = new InputFilter.LengthFilter(MAX_LEN);								// limit the maximum of input size
		editText.setFilters(filterArray);					
		requiredViews.add(new Object[]{editText, getString(R.string.email_required)});		// add to required list
		
		editText = (EditText) findViewById(R.id.reg_form_email_confirm);					// email confirmation
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23); 								// set for visual
		editText.setFilters(filterArray);
		requiredViews.add(new Object[]{editText,getString(R.string.email_confirm_required)});// add to required list
		
		// Build.VERSION.SDK is a string and is parsed here; below API level 14 the soft keyboard
		// is forced open.
		if(Integer.valueOf(android.os.Build.VERSION.SDK) < 14){
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 1); // Show SoftKeyboard
		}
		customToast = new Toast(SignupEmailActivity.this); // initial Custom Toast
		
		updateFields(false); // show data if any exists
	}

	private final OnClickListener backButtonListener =  new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reads the fields first, so the returned extras hold what is typed now rather than
			// the values received in onCreate.
			updateFields(true);
						
			Intent i = new Intent();
			i.putExtra("action", "action_back");
			i.putExtra("emailaddress", mEmail);
			i.putExtra("emailaddressconfirm", mEmailConfirm);
			setResult(Activity.RESULT_OK, i);
			finish();
		}
	};

	private final OnClickListener cancelButtonListener =  new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Cancel sends back no intent, so the caller receives no email values.
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	};
	
	private final OnClickListener nextButtonListener =  new OnClickListener() {
		@Override
		public void onClick(View v) {
			// validate checks mEmail and mEmailConfirm, so they must be refreshed from the fields
			// before it runs.
			updateFields(true);
			if (validate()) {  
				Intent i = new Intent();
				i.putExtra("emailaddress", mEmail);
				i.putExtra("emailaddressconfirm", mEmailConfirm);
				// These are the same extras as the back path, and only the action value differs.
				i.putExtra("action", "next_back");
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		}
	};
	
	private boolean validate() {
		boolean result = true;
		// is required fields
		if (result && !CommonUtils.getInstance().requiredCheck(this, requiredViews, customToast, true, true)) {
			result = false;
		}
		
		// valid email format 
		if (result && !checkEmail(mEmail)) {
			CommonUtils.getInstance().showCustomToast(this, customToast, getString(R.string.email_invalid));
			((EditText) findViewById(R.id.reg_form_email)).requestFocus();
			result = false;
		}
		
		// match email confirm
		if (result && !mEmail.equals(mEmailConfirm)) {
			CommonUtils.getInstance().showCustomToast(this, customToast, getString(R.string.email_not_match));
			((EditText) findViewById(R.id.reg_form_email_confirm)).requestFocus();
			result = false;
		}
		
		return result;
	}
	
	/**
	 * With true, reads both EditTexts into the fields. With false, cuts each field to MAX_LEN and
	 * writes it into its EditText, e.g. a 520-character value keeps its first 500 characters.
	 */
	private void updateFields(boolean bUpdate){
		if (bUpdate){ 
			mEmail = ((EditText) findViewById(R.id.reg_form_email)).getText().toString();
			mEmailConfirm = ((EditText) findViewById(R.id.reg_form_email_confirm)).getText().toString();
		}
		else {
			// check upper bound of email address
			if (mEmail.length()>MAX_LEN){
				mEmail = mEmail.substring(0,MAX_LEN);
			}
			// check upper bound of email confirmation
			if (mEmailConfirm.length()>MAX_LEN){
				mEmailConfirm = mEmailConfirm.substring(0,MAX_LEN);
			}
			((EditText) findViewById(R.id.reg_form_email)).setText(mEmail);
			((EditText) findViewById(R.id.reg_form_email_confirm)).setText(mEmailConfirm);
		}
	}
	
	@Override
	protected void onResume() {
		Log.i(tag, "onResume");
		// Same API-level check as onCreate, so on older devices the keyboard is shown again each
		// time the screen resumes.
		if(Integer.valueOf(android.os.Build.VERSION.SDK) < 14){
			CommonUtils.getInstance().showSoftInput(this);
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Log.i(tag, "onPause");
		// When finishing, the keyboard is hidden directly through the input method manager using
		// the focused view's window token; otherwise the CommonUtils helper hides it.
		if (isFinishing()) {
			Log.i(tag, "onPause force hide softkey if isFinishing:" + isFinishing());
			InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		} 
		else {
				CommonUtils.getInstance().hideSoftInput(this.getCurrentFocus());
		}
		super.onPause();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Sets the same result as the Back button but does not call finish. super.onKeyDown still
		// handles the key, and the default back behaviour closes the activity with this result.
		case KeyEvent.KEYCODE_BACK:
			updateFields(true);
			Intent i = new Intent();
			i.putExtra("emailaddress", mEmail);
			i.putExtra("emailaddressconfirm", mEmailConfirm);
			i.putExtra("action", "action_back");
			setResult(Activity.RESULT_OK, i);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * check valid of user defined email format
	 *
	 * @param email
	 * @return
	 */
	private boolean checkEmail(String email) {
		Log.i(tag, "checkEmail:" + email);
		boolean result = CommonUtils.EMAIL_ADDRESS_PATTERN.matcher(email).matches();
		// check more with the domain name
		if (result) {
			String strAfterAt = email.substring(email.lastIndexOf("@") + 1);
			Log.i(tag, "checkEmail.After @:" + strAfterAt);
			if (strAfterAt != null && !strAfterAt.equals("")) {
				String[] arr = strAfterAt.split("\\.");
				Log.i(tag, "checkEmail.Array :" + arr.length);
				if (arr != null && arr.length > 1) {
					for (int i = 0; i < arr.length; i++) {
						Log.i(tag, "checkEmail.arr[" + i + "]=" + arr[i]);
						if (arr[i] == null || arr[i].length() < 1)
							return false;
					}
				} else {
					return false;
				}
			} else
				return false;
		}
		return result;
	}
	//pattern define for email
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
			"[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@"
			+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" 
			+ "(" + "\\." 
			+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" 
			+ ")+");
}
