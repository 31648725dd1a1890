/*
 * Collects a password and its confirmation as one step of the signup flow. Both values are seeded
 * from the password and passwordconfirm extras. updateFields moves text between the two EditTexts
 * and the fields in either direction, and validate checks presence through requiredViews, then
 * length, then a match. Back, next and the back key return both strings with an action extra under
 * RESULT_OK. Below API level 14 the soft keyboard is forced visible on create and shown again on
 * resume; it is hidden again on pause.
 */
package com.renvorio.doforms.android.activities.signup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.util.Vector;

public class SignupPasswordActivity extends doFormsActivity {
	private final String tag = "SignupPasswordActivity";
	
	/**
	 * Each entry pairs a required EditText with the message that is handed to requiredCheck, in
	 * the order the fields were added.
	 */
	private Vector<Object[]> requiredViews;
	
	private Toast customToast;
	
	private Button mBackButton;
	
	private Button mCancelButton;
	
	private Button mNextButton;
	
	private EditText editText = null;
	
	private String mPassword = "";
	
	private String mPasswordConfirm = "";
	
	/**
	 * Lengths are counted in chars; MAX_LEN also caps typing through the LengthFilter set below.
	 */
	private static final int MIN_LEN = 6; 

	private static final int MAX_LEN = 20; 
	
	public SignupPasswordActivity() {
		requiredViews = new Vector<Object[]>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get intent data during flip through
		Intent intent = getIntent();
		if(intent != null){
			// getStringExtra gives null when an extra is absent; the fields are read back from the
			// EditTexts before validate or any result uses them.
			mPassword = intent.getStringExtra("password");
			mPasswordConfirm = intent.getStringExtra("passwordconfirm");
		}
		
		CommonUtils.getInstance().setdoFormsContentView(this, R.layout.signup_password);
		CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.firsttimesetup));
		
		// set the required star for proper.
		String asterisk = "<font color=\"red\"><i>*</i></font>";
		((TextView)findViewById(R.id.reg_form_required)).setText(Html.fromHtml(asterisk + " " +  
			((TextView)findViewById(R.id.reg_form_required)).getText()));
		((TextView)findViewById(R.id.reg_form_password_label)).setText(Html.fromHtml(
			((TextView)findViewById(R.id.reg_form_password_label)).getText() + asterisk + "&nbsp;"));
		((TextView)findViewById(R.id.reg_form_password_confirm_label)).setText(Html.fromHtml(
			((TextView)findViewById(R.id.reg_form_password_confirm_label)).getText() + asterisk + "&nbsp;"));
		
		mBackButton = (Button) findViewById(R.id.back_button);
		mCancelButton = (Button) findViewById(R.id.cancel_button);
		mNextButton = (Button) findViewById(R.id.next_button);

		mBackButton.setOnClickListener(backButtonListener);
		mCancelButton.setOnClickListener(cancelButtonListener);
		mNextButton.setOnClickListener(nextButtonListener);
		
		editText = (EditText) findViewById(R.id.reg_form_password);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		// One filter array is shared by both fields, so the password and the confirmation are
		// capped at the same MAX_LEN.
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(MAX_LEN);
		editText.setFilters(filters);
		// editText is reused for the confirmation field next, so after onCreate it refers to that
		// field.
		requiredViews.add(new Object[]{editText, getString(R.string.password_required)});

		editText = (EditText) findViewById(R.id.reg_form_password_confirm);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		editText.setFilters(filters);
		requiredViews.add(new Object[]{editText, getString(R.string.password_confirm_required)});

		// to show keyboard for API Level 13 (Honeycomb 3.2.x) or lower versions
		if (Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {	// lower than API Level 14
			// forcing the Soft Input to be treated as being visible
			InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
			mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);			
		}

		customToast = new Toast(this);

		// With false, any values passed in are written back into both fields.
		updateFields(false);		
	}

	private final View.OnClickListener backButtonListener = new View.OnClickListener() {
		public void onClick(View view) {
			updateFields(true);
			Intent i = new Intent();
			i.putExtra("action", "action_back");
			i.putExtra("password", mPassword);
			i.putExtra("passwordconfirm", mPasswordConfirm);
			setResult(Activity.RESULT_OK, i);
			finish();
		}
	};

	private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Cancel returns no data, so the entered passwords are not passed back.
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	};

	private final View.OnClickListener nextButtonListener = new View.OnClickListener() {
		public void onClick(View view) {
			updateFields(true);
			if (validate()) {
				Intent i = new Intent();
				i.putExtra("password", mPassword);
				i.putExtra("passwordconfirm", mPasswordConfirm);
				i.putExtra("action", "next_back");
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		}
	};

	/**
	 * Each later check runs only if the earlier ones passed, so at most one of the length and
	 * match messages shows. Example: abc has length 3, below MIN_LEN 6, so the length message
	 * shows and focus moves to the password field. abcdef with the confirmation abcdeg passes the
	 * length check but fails the match check.
	 */
	private boolean validate() {
		boolean isValid = true;

		// do required checks
		if (CommonUtils.getInstance().requiredCheck(this, requiredViews, customToast, true, true) == false)
			isValid = false;

		if(isValid){
			if(mPassword.length() < MIN_LEN || mPassword.length() > MAX_LEN){
				CommonUtils.getInstance().showCustomToast(this, customToast, getString(R.string.password_min_length));
				((EditText)findViewById(R.id.reg_form_password)).requestFocus();				
				isValid = false;
			}
		}

		if(isValid){
			if(!mPassword.equals(mPasswordConfirm)){
				CommonUtils.getInstance().showCustomToast(this, customToast, getString(R.string.password_not_match));
				((EditText)findViewById(R.id.reg_form_password_confirm)).requestFocus();				
				isValid = false;
			}
		}
		
		return isValid;
	}

	/**
	 * With true, the text of both fields is copied into mPassword and mPasswordConfirm; with
	 * false, the stored values are written into the fields. The back and next paths call it with
	 * true, so their results carry what is on screen.
	 */
	private void updateFields(boolean bUpdate) {
		if(bUpdate){
			mPassword = ((EditText)findViewById(R.id.reg_form_password)).getText().toString();						
			mPasswordConfirm = ((EditText)findViewById(R.id.reg_form_password_confirm)).getText().toString();						
		}else{
			((EditText)findViewById(R.id.reg_form_password)).setText(mPassword);						
			((EditText)findViewById(R.id.reg_form_password_confirm)).setText(mPasswordConfirm);						
		}
	}

	@Override
	protected void onResume() {
		Log.i(tag, "onResume");
		
		// Only below level 14 is the keyboard shown again on each resume, matching the forced
		// toggle in onCreate.
		if (Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {	// lower than API Level 14
			CommonUtils.getInstance().showSoftInput(this);
		}
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.i(tag, "onPause");
		
		// to force hide softkey if finishing of current activity
		if (isFinishing()) {
			Log.i(tag, "onPause force hide softkey if isFinishing:" + isFinishing());	
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} else {
			CommonUtils.getInstance().hideSoftInput(getCurrentFocus());
		}
		
		super.onPause();
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			updateFields(true); // for updating data to each local variable
			Intent i = new Intent();
			i.putExtra("password", mPassword);
			i.putExtra("passwordconfirm", mPasswordConfirm);
			i.putExtra("action", "action_back");
			// The result is set without finishing; the base class's back handling then closes the
			// activity with these values.
			setResult(Activity.RESULT_OK, i);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
