/*
 * Final screen after a successful sign-up: one button opens the video tutorial on top of this
 * screen, Done finishes with RESULT_OK, and Back reports RESULT_CANCELED before the default back
 * handling closes it.
 */
package com.renvorio.doforms.android.activities.signup;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.VideoTutorialActivity;
import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;

public class SignupSuccessActivity extends doFormsActivity {
	private final String tag = "SignupSuccessActivity";

	private Button mDoneButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
		CommonUtils.getInstance().setdoFormsContentView(this, R.layout.signup_success);

		CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.firsttimesetup));

		Button gettingStartButton = (Button)findViewById(R.id.gettingstart_button);
		// The tutorial is started without a request code, so this screen stays open underneath and
		// gets nothing back from it.
		gettingStartButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), VideoTutorialActivity.class);
				startActivity(i);
			}
		});
		
		gettingStartButton.setTextColor(Color.WHITE);
		gettingStartButton.setTypeface(null, Typeface.BOLD );
		
		mDoneButton = (Button)findViewById(R.id.done_button);
		
		mDoneButton.setOnClickListener(doneButtonListener);
	}
	
	/**
	 * Called when the activity is about to start interacting with the user.
	 */
	@Override
	protected void onResume() {
		Log.i(tag, "onResume");

		super.onResume();
	}

	/**
	 * Called when the system is about to start resuming another activity.
	 */
	@Override
	protected void onPause() {
		Log.i(tag, "onPause");

		super.onPause();
	}

	private android.view.View.OnClickListener doneButtonListener = new android.view.View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
	    	
			// RESULT_OK tells the caller the sign-up flow completed.
			setResult(RESULT_OK);
	    	finish();
			
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
			
			case KeyEvent.KEYCODE_BACK:

				// Only the result is set here; returning super.onKeyDown lets the normal back
				// handling finish the activity.
				setResult(RESULT_CANCELED);
				
		    break;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
