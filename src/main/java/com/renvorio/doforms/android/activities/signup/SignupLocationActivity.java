/*
 * Collects the country and, for the codes us and ca only, a state or province as the location step
 * of a signup flow. The step is seeded from the intent extras countryIndex and state/province.
 * mCountryIndex, mCountryCode and mStateIndex are shared by the two spinner listeners,
 * setupStateProvince and validate. Picking a country rebuilds the state list. Back, next and the
 * back key return both indexes with an action extra under RESULT_OK, while cancel returns
 * RESULT_CANCELED with no data.
 */
package com.renvorio.doforms.android.activities.signup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;

public class SignupLocationActivity extends doFormsActivity {
	private final String tag = "SignupLocationActivity";
	
	private Toast customToast;
	
	private Button mBackButton;
	
	private Button mCancelButton;
	
	private Button mNextButton;
	
	private Spinner mCountrySpinner;
	
	private Spinner mStateSpinner;
	
	/**
	 * Position in the country spinner and in mCountryCodes; validate treats 0 as no country
	 * chosen.
	 */
	private int mCountryIndex = 0;
	
	private String mCountryCode = "";
	
	private String[] mCountryCodes;
	
	/**
	 * Stays -1 until a state is picked or restored; validate treats any value of 0 or less as
	 * missing when the country needs a state.
	 */
	private int mStateIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The codes are read before the intent so that the restored index can be turned into a
		// code at once; the array is taken to line up with the country spinner's entries.
		mCountryCodes = getResources().getStringArray(R.array.arr_countries_abbr);
		
		// get intent data during flip through
		Intent intent = getIntent();
		if(intent != null){
			// The index goes straight into mCountryCodes, so a caller must pass a value within
			// that array; with no extra it falls back to 0.
			mCountryIndex = intent.getIntExtra("countryIndex", 0);
			mCountryCode = mCountryCodes[mCountryIndex];
			mStateIndex = intent.getIntExtra("state/province", -1);
		}
		
		CommonUtils.getInstance().setdoFormsContentView(this, R.layout.signup_location);
		CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.firsttimesetup));
		
		// set the required star for proper.
		((TextView)findViewById(R.id.reg_form_required)).setText(Html.fromHtml("<font color=\"red\"><i>*</i></font> " +  
			((TextView)findViewById(R.id.reg_form_required)).getText()));
		((TextView)findViewById(R.id.reg_form_country_label)).setText(Html.fromHtml(
			((TextView)findViewById(R.id.reg_form_country_label)).getText() + "<font color=\"red\"><i>*</i></font>&nbsp;"));
		
		mBackButton = (Button) findViewById(R.id.back_button);
		mCancelButton = (Button) findViewById(R.id.cancel_button);
		mNextButton = (Button) findViewById(R.id.next_button);

		mCountrySpinner = (Spinner) findViewById(R.id.reg_form_country);
		mStateSpinner = (Spinner) findViewById(R.id.reg_form_state);

		mBackButton.setOnClickListener(backButtonListener);
		mCancelButton.setOnClickListener(cancelButtonListener);
		mNextButton.setOnClickListener(nextButtonListener);
		

		// set spinner custom adapter
		Adapter adapter = mCountrySpinner.getAdapter();
		// Only an ArrayAdapter supplied by the layout gets the simple list item drop-down; any
		// other adapter is left as it is.
		if (adapter instanceof ArrayAdapter) {
			ArrayAdapter<String> arrayAdapter = (ArrayAdapter<String>) adapter;
			arrayAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
		}
		
		// Country Spinner click listener
		mCountrySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A different country resets the state to 0, so an index from one list is never
				// reapplied to another. When the callback reports the restored country again, the
				// restored state is kept. Example: restored country 3 with state 7 keeps 7, but
				// picking country 4 sets the state to 0.
				if(position != mCountryIndex){
					mStateIndex = 0;
				}
				mCountryIndex = position;
				mCountryCode = mCountryCodes[mCountryIndex];
				// Runs on every country pick, and this is also where a restored state index gets
				// applied.
				setupStateProvince(mStateSpinner, mCountryCode);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// State/Province click listener
		mStateSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mStateIndex = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		customToast = new Toast(this);

		// With false, the stored country position is pushed to the spinner, and its listener then
		// sets up the state list.
		updateFields(false);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void setupStateProvince(Spinner state, String countryCode){
		Log.d(tag, "setupStateProvince countryCode:" + countryCode);
		View groupState = findViewById(R.id.group_state);
		if("us".equalsIgnoreCase(countryCode) || "ca".equalsIgnoreCase(countryCode)){
			groupState.setVisibility(View.VISIBLE);
			String asterisk = "<font color=\"red\"><i>*</i></font>";
			
			String txtLabel;
			int arrValues;
			if("ca".equalsIgnoreCase(countryCode)){
				txtLabel = getString(R.string.reg_form_province);
				arrValues = R.array.arr_ca_provinces;
			}else{
				txtLabel = getString(R.string.reg_form_state);
				arrValues = R.array.arr_us_states;
			}
			
			((TextView)findViewById(R.id.reg_form_state_label)).setText(
				Html.fromHtml(txtLabel + asterisk + "&nbsp;"));
			
			ArrayAdapter adapter = ArrayAdapter.createFromResource(this, arrValues,
				android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
			state.setAdapter(adapter);
			// Position 0 is not reapplied, because validate counts it as no choice and a new
			// adapter already starts there.
			if(mStateIndex > 0){
				state.setSelection(mStateIndex);
			}
		}else{
			// INVISIBLE rather than GONE keeps the group's space in the layout.
			groupState.setVisibility(View.INVISIBLE);
			mStateIndex = 0;
		}
	}

	private final View.OnClickListener backButtonListener = new View.OnClickListener() {
		public void onClick(View view) {
			updateFields(true);
			Intent i = new Intent();
			i.putExtra("action", "action_back");
			i.putExtra("countryIndex", mCountryIndex);
			i.putExtra("state/province", mStateIndex);
			setResult(Activity.RESULT_OK, i);
			finish();
		}
	};

	private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Cancel sends no data back, unlike back and next, which both report the current
			// selections.
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	};

	private final View.OnClickListener nextButtonListener = new View.OnClickListener() {
		public void onClick(View view) {
			updateFields(true);
			if (validate()) {
				Intent i = new Intent();
				i.putExtra("countryIndex", mCountryIndex);
				i.putExtra("state/province", mStateIndex);
				// next_back marks a forward step, while the back paths send action_back; both
				// carry the same two indexes.
				i.putExtra("action", "next_back");
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		}
	};

	private boolean validate() {
		boolean isValid = true;

		// && binds tighter than ||, so this fails when no country is chosen, or when the code is
		// us or ca and the state index is 0 or -1. Example: code us with mStateIndex 0 fails,
		// while a code other than us or ca passes with any state index.
		if (mCountryIndex == 0 ||
				("us".equalsIgnoreCase(mCountryCode) || "ca".equalsIgnoreCase(mCountryCode))
					&& mStateIndex <= 0) {
			CommonUtils.getInstance().showCustomToast(this, customToast, "Please choose required selection!");
			return false;
		}

		return isValid;
	}

	/**
	 * With true nothing is copied, since the spinner listeners keep the fields current; with false
	 * the stored country position is set on the spinner unless it is 0.
	 */
	private void updateFields(boolean bUpdate) {
		if(!bUpdate && mCountryIndex > 0){
			mCountrySpinner.setSelection(mCountryIndex);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				updateFields(true); // for updating data to each local variable
				Intent i = new Intent();
				i.putExtra("countryIndex", mCountryIndex);
				i.putExtra("state/province", mStateIndex);
				i.putExtra("action", "action_back");
				// The result is set but the activity is not finished here; the key is passed on to
				// the base class, whose back handling closes it with this result.
				setResult(Activity.RESULT_OK, i);
				break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
