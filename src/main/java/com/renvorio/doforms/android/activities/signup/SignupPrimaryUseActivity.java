/*
 * Lets the user pick a primary use from a fixed resource list as one signup step. The choice is
 * carried as the entry's text, not its position. The text arrives in the primaryuse extra, is
 * matched back to a spinner position on create, and is read from the spinner before any result is
 * built. Back, next and the back key return it with an action extra under RESULT_OK, and cancel
 * returns RESULT_CANCELED.
 */
package com.renvorio.doforms.android.activities.signup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;

public class SignupPrimaryUseActivity extends doFormsActivity {
	private final String tag = "SignupPrimaryUseActivity";
	
	private Toast customToast;
	
	private Button mBackButton;
	
	private Button mCancelButton;
	
	private Button mNextButton;
	
	private Spinner mSpinner = null;
	
	/**
	 * Holds the text of the chosen entry; updateFields turns it back into a position by text
	 * match.
	 */
	private String mPrimaryUse = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get intent data during flip through
		Intent intent = getIntent();
		if(intent != null){
			mPrimaryUse = intent.getStringExtra("primaryuse");
		}
		
		CommonUtils.getInstance().setdoFormsContentView(this, R.layout.signup_primary_use);
		CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.firsttimesetup));
		
		// set the required star for proper.
		String asterisk = "<font color=\"red\"><i>*</i></font>";
		((TextView)findViewById(R.id.reg_form_required)).setText(Html.fromHtml(asterisk + " " +  
			((TextView)findViewById(R.id.reg_form_required)).getText()));
		((TextView)findViewById(R.id.reg_form_primary_use_label)).setText(Html.fromHtml(
			((TextView)findViewById(R.id.reg_form_primary_use_label)).getText() + asterisk + "&nbsp;"));
		
		mBackButton = (Button) findViewById(R.id.back_button);
		mCancelButton = (Button) findViewById(R.id.cancel_button);
		mNextButton = (Button) findViewById(R.id.next_button);

		mBackButton.setOnClickListener(backButtonListener);
		mCancelButton.setOnClickListener(cancelButtonListener);
		mNextButton.setOnClickListener(nextButtonListener);
		
		mSpinner = (Spinner) findViewById(R.id.reg_form_primary_use_spinner);		
		// updateFields reads the same resource array again, so restoring relies on the spinner
		// entries and that array matching.
		ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(this, R.array.reg_form_describe_use_array,
			android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
		mSpinner.setAdapter(adapter);

		customToast = new Toast(this);

		updateFields(false);
	}

	private final View.OnClickListener backButtonListener = new View.OnClickListener() {
		public void onClick(View view) {
			updateFields(true);
			Intent i = new Intent();
			i.putExtra("action", "action_back");
			i.putExtra("primaryuse", mPrimaryUse);
			setResult(Activity.RESULT_OK, i);
			finish();
		}
	};

	private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Cancel sends no data, so the selection is not passed back.
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	};

	private final View.OnClickListener nextButtonListener = new View.OnClickListener() {
		public void onClick(View view) {
			updateFields(true);
			if (validate()) {
				Intent i = new Intent();
				i.putExtra("primaryuse", mPrimaryUse);
				// next_back versus action_back lets the caller tell a forward step from a back
				// step.
				i.putExtra("action", "next_back");
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		}
	};

	private boolean validate() {
		boolean isValid = true;
		
		// For an ArrayAdapter the item id is the position, so the first entry counts as no choice.
		if(mSpinner.getSelectedItemId() == 0){
			CommonUtils.getInstance().showCustomToast(this, customToast, getString(R.string.primary_use_required));			
			isValid = false;
		}

		return isValid;
	}

	/**
	 * With false, the first entry whose text equals mPrimaryUse is selected, and the spinner is
	 * left unchanged when none matches; with true, the selected entry's text is stored. Example: a
	 * stored value equal to the third entry selects position 2.
	 */
	private void updateFields(boolean bUpdate) {
		if(!bUpdate){
			String[] primaryUses = getResources().getStringArray(R.array.reg_form_describe_use_array);
			int len = primaryUses.length;
			for(int i = 0; i < len; i++){
				if(mPrimaryUse.equals(primaryUses[i])){
					mSpinner.setSelection(i);
					break;
				}
			}
		}else{
			mPrimaryUse = mSpinner.getSelectedItem().toString();
		}
	}

	@Override
	protected void onResume() {
		Log.i(tag, "onResume");
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.i(tag, "onPause");
		
		super.onPause();
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				updateFields(true); // for updating data to each local variable
				Intent i = new Intent();
				i.putExtra("primaryuse", mPrimaryUse);
				i.putExtra("action", "action_back");
				// The result is set without finishing; the key then goes to the base class, which
				// handles the back press with this result in place.
				setResult(Activity.RESULT_OK, i);
				break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
