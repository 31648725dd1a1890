/*
 * Lets the user enter or edit a PIN and hands it back to the calling activity as an "action" and
 * "pin" pair in the result Intent. The intent extras choose one of three layouts: mobile setup,
 * signup, or plain edit. The two setup modes get Back, Cancel and Next buttons; edit mode gets OK
 * and Cancel. Next and the edit-mode OK button only accept a PIN of MAX_LEN characters. Back in
 * the setup modes returns whatever was typed. onResume and onPause show and hide the soft keyboard
 * around the single pin field.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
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
import com.renvorio.doforms.android.utilities.CommonUtils;

/*This class is for entering/editing PIN*/
public class PinEditActivity extends doFormsActivity {
    /**
     * The field's length filter and the minimum-length checks both use this value, so a validated
     * PIN is exactly four characters: extra typing is blocked and fewer characters are rejected
     * with a toast.
     */
    private static final int MAX_LEN = 4;

    private EditText editText = null;
    /**
     * Starts as the pin extra. It is overwritten with the field text whenever a button or the back
     * key reads it, and it is the value sent back in the result's pin extra.
     */
    private String mPin = "";
    /**
     * Set from the mobileupdate extra; when true it wins over mSignup in choosing the layout.
     * Either flag makes Back return the PIN without validation.
     */
    private boolean mNewMobile = false;
    private boolean mSignup = false;

    private Button mBackButton;
    private Button mCancelButton;
    private Button mNextButton;
    /**
     * Bound only in plain edit mode, where it shares backButtonListener and therefore validates
     * before returning.
     */
    private Button mOkButton;

    private Toast customToast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        if (intent != null) {
            mPin = intent.getStringExtra("pin");
            mNewMobile = intent.getBooleanExtra("mobileupdate", false);
            mSignup = intent.getBooleanExtra("signup", false);
        }
        // The branches differ only in layout, title and which buttons exist; the pin field with id
        // pin must be present in every layout, because it is looked up unconditionally after this
        // if/else.
        if (mNewMobile == true) {
            CommonUtils.getInstance().setdoFormsContentView(
                    PinEditActivity.this, R.layout.pin_setup);
            CommonUtils.getInstance().setdoFormsTitle(PinEditActivity.this,
                    getString(R.string.firsttimesetup));

            mBackButton = (Button) findViewById(R.id.back_button);
            mCancelButton = (Button) findViewById(R.id.cancel_button);
            mNextButton = (Button) findViewById(R.id.next_button);

            mBackButton.setOnClickListener(backButtonListener);
            mCancelButton.setOnClickListener(cancelButtonListener);
            mNextButton.setOnClickListener(nextButtonListener);
        } else if (mSignup) {

            CommonUtils.getInstance().setdoFormsContentView(
                    PinEditActivity.this, R.layout.signup_pin);
            CommonUtils.getInstance().setdoFormsTitle(PinEditActivity.this,
                    getString(R.string.firsttimesetup));

            // In signup mode a red italic asterisk is put in front of the required-field label and
            // after the PIN description. Each TextView's current text is wrapped into HTML, so the
            // marker is added to whatever text the layout already supplies.
            String star = "<font color=\"red\"><i>*</i></font>";
            ((TextView) findViewById(R.id.reg_form_required)).setText(Html
                    .fromHtml(star
                            + " "
                            + ((TextView) findViewById(R.id.reg_form_required))
                                    .getText()));
            ((TextView) findViewById(R.id.setpin_description))
                    .setText(Html.fromHtml(((TextView) findViewById(R.id.setpin_description))
                            .getText() + star + "&nbsp;"));

            mBackButton = (Button) findViewById(R.id.back_button);
            mCancelButton = (Button) findViewById(R.id.cancel_button);
            mNextButton = (Button) findViewById(R.id.next_button);

            mBackButton.setOnClickListener(backButtonListener);
            mCancelButton.setOnClickListener(cancelButtonListener);
            mNextButton.setOnClickListener(nextButtonListener);
        } else {
            CommonUtils.getInstance().setdoFormsContentView(
                    PinEditActivity.this, R.layout.pin_edit);
            CommonUtils.getInstance().setdoFormsTitle(PinEditActivity.this,
                    getString(R.string.server_preferences));

            mOkButton = (Button) findViewById(R.id.ok_button);
            mCancelButton = (Button) findViewById(R.id.cancel_button);

            mOkButton.setOnClickListener(backButtonListener);
            mCancelButton.setOnClickListener(cancelButtonListener);
        }

        editText = (EditText) this.findViewById(R.id.pin);
        editText.setText(mPin);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(MAX_LEN);
        editText.setFilters(filters);

        // show the soft keyboard for API < 14
        if (Integer.valueOf(Build.VERSION.SDK) < 14){
            InputMethodManager mgr = (InputMethodManager) PinEditActivity.this
                    .getSystemService(INPUT_METHOD_SERVICE);
            mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        // A single Toast instance is kept for the activity's lifetime and passed to the shared
        // helper each time a validation message is shown.
        customToast = new Toast(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.i("PinEditActivity","onResume");
        // show the soft keyboard for API < 14
        if (Integer.valueOf(Build.VERSION.SDK) < 14){
            InputMethodManager mgr = (InputMethodManager) PinEditActivity.this
                    .getSystemService(INPUT_METHOD_SERVICE);
            mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i("PinEditActivity","onPause");
        // Looks the field up again before hiding the keyboard, using its window token so the
        // request applies to this activity's window.
        editText = (EditText) this.findViewById(R.id.pin);
        InputMethodManager mgr = (InputMethodManager) PinEditActivity.this
                .getSystemService(INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        super.onPause();
    }

    private void showCustomToast(String message) {
        CommonUtils.getInstance().showCustomToast(PinEditActivity.this,
                customToast, message);
    }

    /**
     * In the setup modes any text, even empty, is returned at once with action_back. In edit mode
     * an empty or short PIN raises a toast and the activity stays open. Unlike Next, the text is
     * not trimmed here, so surrounding spaces count toward the length.
     */
    private final View.OnClickListener backButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            mPin = editText.getText().toString();

            if (mNewMobile || mSignup) {
                Intent i = new Intent();
                i.putExtra("action", "action_back");
                i.putExtra("pin", mPin);
                setResult(Activity.RESULT_OK, i);
                finish();
            } else {
                if(mPin.equals("")) {
                    showCustomToast(getString(R.string.pin_required));
                }else if(mPin.length()<MAX_LEN){
                    showCustomToast(getString(R.string.pin_min_length));
                }else {
                    Intent i = new Intent();
                    i.putExtra("action", "action_back");
                    i.putExtra("pin", mPin);
                    setResult(Activity.RESULT_OK, i);
                    finish();
                }
            }
        }
    };

    /**
     * Returns no data, so the caller receives RESULT_CANCELED with no pin extra and should keep
     * its previous value.
     */
    private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    };

    /**
     * Trims before validating. For example, "12 " becomes "12", whose length 2 is below MAX_LEN,
     * so the min-length toast appears. A valid PIN returns RESULT_OK with action next_back, which
     * lets the caller tell Next apart from Back.
     */
    private final View.OnClickListener nextButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            mPin = editText.getText().toString().trim();
            if(mPin.equals("")) {
                showCustomToast(getString(R.string.pin_required));
            }else if(mPin.length()<MAX_LEN){
                showCustomToast(getString(R.string.pin_min_length));
            }else {
                Intent i = new Intent();
                i.putExtra("action", "next_back");
                i.putExtra("pin", mPin);
                setResult(Activity.RESULT_OK, i);
                finish();
            }
        }
    };

    /*
    * catches back key , returns the pin to the calling activity
    */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only sets the result; returning super.onKeyDown lets the default back handling close the
        // activity. The setup modes pass the untrimmed, unvalidated PIN, while edit mode discards
        // any edits by cancelling.
        switch ( keyCode ) {
            case KeyEvent.KEYCODE_BACK:
                if (mNewMobile || mSignup) {

                    mPin = editText.getText().toString();
                    Intent i = new Intent();
                    i.putExtra("action", "action_back");
                    i.putExtra("pin", mPin);
                    setResult(Activity.RESULT_OK, i);

                } else {
                    setResult(Activity.RESULT_CANCELED, null);
                }
                break;
        }
        return super.onKeyDown(keyCode, event);

    }

}
