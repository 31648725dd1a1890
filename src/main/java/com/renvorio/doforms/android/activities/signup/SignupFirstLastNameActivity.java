/*
 * A signup step that collects a first and last name and hands them back to the caller through the
 * activity result. onCreate loads earlier values from the intent extras and sets up both fields
 * with a 500-character limit and sentence capitalisation. It registers both fields as required,
 * then updateFields(false) shows the values. Before each exit, updateFields(true) stores the
 * trimmed field text. Back and the hardware back key return RESULT_OK with action "action_back",
 * Next returns "next_back" once both fields pass requiredCheck, and Cancel returns RESULT_CANCELED
 * without data.
 */
package com.renvorio.doforms.android.activities.signup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.method.TextKeyListener;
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

public class SignupFirstLastNameActivity extends doFormsActivity {
	private final String tag = "SignupFirstLastNameActivity";
	/**
	 * Limit used both by the input filter and by the truncation in updateFields(false).
	 */
	private static final int MAX_LEN = 500;
	
	private Button mBackButton; 
	private Button mCancelButton; 
	private Button mNextButton;
	private EditText editText = null;
	private String mFirstName = "";
	private String mLastName = "";
	/**
	 * Each entry pairs a name EditText with the message string for that field.
	 */
	private Vector<Object[]> requiredViews = new Vector<Object[]>();	// list of views to check required values
	private Toast customToast; // custom toast

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null) {
			mFirstName = intent.getStringExtra("firstname");
			mLastName = intent.getStringExtra("lastname");
		}
		
		// setup page content
		CommonUtils.getInstance().setdoFormsContentView(this, R.layout.signup_firstlast_name);
		CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.firsttimesetup));
		
		String colorRequired = "<font color=\"red\"><i>*</i></font>";		
		//required(*) label
		((TextView) findViewById(R.id.reg_form_required)).setText(Html.fromHtml(colorRequired+" "+((TextView) findViewById(R.id.reg_form_required)).getText()));
		
		((TextView) findViewById(R.id.reg_form_firstname_label)).setText(Html.fromHtml(((TextView) findViewById(R.id.reg_form_firstname_label)).getText()+colorRequired+"&nbsp;"));
		((TextView) findViewById(R.id.reg_form_lastname_label)).setText(Html.fromHtml(((TextView) findViewById(R.id.reg_form_lastname_label)).getText()+colorRequired+"&nbsp;"));
		
		
		
		mBackButton = ((Button) findViewById(R.id.back_button));
		mCancelButton = ((Button) findViewById(R.id.cancel_button));
		mNextButton = ((Button) findViewById(R.id.next_button));
		
		mBackButton.setOnClickListener(backButtonListener);
		mCancelButton.setOnClickListener(cancelButtonListener);
		mNextButton.setOnClickListener(nextButtonListener);

		// set input fields constraint and required fields
		
		editText = (EditText) findViewById(R.id.reg_form_firstname); 		// firstname
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);  				// set for visual				
		// Capitalises the first letter of each sentence while typing, with auto-text off, so
		// typing "mary" gives "Mary".
		editText.setKeyListener(new TextKeyListener( TextKeyListener.Capitalize.SENTENCES, false)); // capitalize first letter of each sentence
		InputFilter[] filterArray = new InputFilter[1];										
		// The same array is given to the last-name field below, so both fields share the
		// 500-character limit.
		filterArray[0] = new InputFilter.LengthFilter(MAX_LEN); 			// limit the maximum of input size
		editText.setFilters(filterArray);					
		requiredViews.add(new Object[]{editText, getString(R.string.firstname_required)}); // add to required list
		
		editText = (EditText) findViewById(R.id.reg_form_lastname);			// lastname		
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23); 				// set for visual
		editText.setKeyListener(new TextKeyListener( TextKeyListener.Capitalize.SENTENCES, false)); // capitalize first letter of each sentence
		editText.setFilters(filterArray);
		requiredViews.add(new Object[]{editText,getString(R.string.lastname_required)}); // add to required list
		
		// Parses the SDK string; below API level 14 the soft keyboard is forced open.
		if(Integer.valueOf(android.os.Build.VERSION.SDK) < 14){
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 1); // Show SoftKeyboard
		}
		customToast = new Toast(SignupFirstLastNameActivity.this); // initial Custom Toast
		
		updateFields(false); // show data if any exists
	}

	private final OnClickListener backButtonListener =  new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Stores the current text so the caller gets the names as they are typed now.
			updateFields(true);
						
			Intent i = new Intent();
			i.putExtra("action", "action_back");
			i.putExtra("firstname", mFirstName);
			i.putExtra("lastname", mLastName);
			setResult(Activity.RESULT_OK, i);
			finish();
		}
	};

	private final OnClickListener cancelButtonListener =  new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Cancel returns no intent, so no names are sent back.
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	};
	
	private final OnClickListener nextButtonListener =  new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The required check runs on the views before their text is read into mFirstName and
			// mLastName. Nothing else is validated on this step.
			if (CommonUtils.getInstance().requiredCheck(SignupFirstLastNameActivity.this, requiredViews, customToast, true, true)) {
				updateFields(true);
				Intent i = new Intent();
				i.putExtra("firstname", mFirstName);
				i.putExtra("lastname", mLastName);
				i.putExtra("action", "next_back");
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		}
	};

	/**
	 * With true, reads both fields trimmed, so "  Ann " becomes "Ann". With false, cuts each
	 * stored name to MAX_LEN and writes it into its EditText.
	 */
	private void updateFields(boolean bUpdate){
		if (bUpdate) {
			mFirstName = ((EditText) findViewById(R.id.reg_form_firstname)).getText().toString().trim();
			mLastName = ((EditText) findViewById(R.id.reg_form_lastname)).getText().toString().trim();		} 
		else {
			// check upper bound of firstname
			if (mFirstName.length()>MAX_LEN){
				mFirstName = mFirstName.substring(0,MAX_LEN);
			}
			// check upper bound of lastname
			if (mLastName.length()>MAX_LEN){
				mLastName = mLastName.substring(0,MAX_LEN);
			}
			((EditText) findViewById(R.id.reg_form_firstname)).setText(mFirstName);
			((EditText) findViewById(R.id.reg_form_lastname)).setText(mLastName);
		}
	}
	
	@Override
	protected void onResume() {
		Log.i(tag, "onResume");
		if(Integer.valueOf(android.os.Build.VERSION.SDK) < 14){
			CommonUtils.getInstance().showSoftInput(this);
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Log.i(tag, "onPause");
		// When finishing, hides the keyboard through the focused view's window token; otherwise
		// the CommonUtils helper hides it.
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
		// Sets the same result as the Back button without finishing. super.onKeyDown keeps the
		// default back handling, which closes the activity with this result.
		case KeyEvent.KEYCODE_BACK:
			updateFields(true);
			Intent i = new Intent();
			i.putExtra("firstname", mFirstName);
			i.putExtra("lastname", mLastName);
			i.putExtra("action", "action_back");
			setResult(Activity.RESULT_OK, i);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
