/*
 * Collects a mobile number and returns it to the calling activity as an activity result. The
 * "mobileupdate" and "signup" extras choose one of three layouts. Both setup layouts offer Back,
 * Cancel and Next; the edit layout offers OK and Cancel, and OK reuses the Back listener. Input is
 * limited to 20 characters and, when validated, must be letters or digits and at least 10
 * characters long. During signup, Next also refuses numbers of one repeated character or a few
 * listed digit runs, showing a managed alert instead of closing.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonUtils;

import me.regexp.RE;

public class PhoneNumberEditActivity extends doFormsActivity {
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    private static final int ALERT_NOT_SAFE_MOBILE_NUMBER = 0;
    private static final int MAX_LEN = 20;
    /**
     * Shortest accepted number. Next checks it in every mode; the Back listener checks it only in
     * the plain edit mode.
     */
    private static final int MIN_LEN = 10;

    private Button mBackButton;
    private Button mOkButton;
    private Button mCancelButton;
    private Button mNextButton;
    private Toast customToast;

    private EditText editText = null;
    private String mPhoneNumber = "";
    private boolean mNewMobile = false;
    private boolean mSignup = false;

    // Letters and digits only
    private String REG_STR = "^[A-Za-z0-9]+$";

    /**
     * Serves as Back in both setup layouts and as OK in the edit layout. In setup or signup mode
     * it returns the raw text with no checks. In edit mode it checks for blank input, then length
     * below MIN_LEN, then the pattern, stopping at the first failure with a toast.
     */
    private final View.OnClickListener backButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPhoneNumber = editText.getText().toString();

            if (mNewMobile || mSignup) {
                Intent i = new Intent();
                i.putExtra("action", "action_back");
                i.putExtra("phonenumber", mPhoneNumber);
                setResult(RESULT_OK, i);
                finish();
            } else {
                // In edit mode, "12345" is not blank but shorter than 10, so the minimum-length
                // toast shows. "555-123-4567" passes both length checks and then fails the pattern
                // on its hyphens. The length is taken on the untrimmed text.
                if (mPhoneNumber.trim().equals("")) {
                    showCustomToast(getString(R.string.phonenumber_required));
                } else if (!mNewMobile && !mSignup && (mPhoneNumber.length() < MIN_LEN)) {
                    showCustomToast(getString(R.string.mobile_number_min_length));
                } else {
                    boolean result = false;

                    RE regexp = new RE(REG_STR);

                    result = regexp.match(editText.getText().toString());

                    if (!result && !editText.getText().toString().trim().equals("")) {
                        showCustomToast(getString(R.string.phonenumber_chars_required));
                    } else {
                        Intent i = new Intent();
                        i.putExtra("action", "action_back");
                        i.putExtra("phonenumber", mPhoneNumber);
                        setResult(RESULT_OK, i);
                        finish();
                    }
                }
            }
        }
    };

    private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    };

    /**
     * The pattern runs first, then the trimmed length. "abc def" gets the characters toast, while
     * blank input or "12345" gets the minimum-length toast. The number returned is the untrimmed
     * text, with action "next_back".
     */
    private final View.OnClickListener nextButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean result = false;

            RE regexp = new RE(REG_STR);

            result = regexp.match(editText.getText().toString());

            if (!result && !editText.getText().toString().trim().equals("")) {
                showCustomToast(getString(R.string.phonenumber_chars_required));
            } else if (editText.getText().toString().trim().length() < MIN_LEN) {
                showCustomToast(getString(R.string.mobile_number_min_length));
            } else {
                mPhoneNumber = editText.getText().toString();
                if (mPhoneNumber.trim().equals("")) {
                    showCustomToast(getString(R.string.phonenumber_required));
                } else {
                    // Easy-to-guess numbers are refused only during signup; the alert is shown and
                    // the screen stays open so the user can edit the number.
                    if (mSignup && !checkMobileNumber()) {
                        showDialog(ALERT_NOT_SAFE_MOBILE_NUMBER);
                    } else {
                        Intent i = new Intent();
                        i.putExtra("phonenumber", mPhoneNumber);
                        i.putExtra("action", "next_back");
                        setResult(RESULT_OK, i);
                        finish();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent is expected to carry this extra, since its length is read
            // further down.
            mPhoneNumber = intent.getStringExtra("phonenumber");
            mNewMobile = intent.getBooleanExtra("mobileupdate", false);
            mSignup = intent.getBooleanExtra("signup", false);
        }

        // mobileupdate takes precedence over signup when both are set.
        if (mNewMobile) {
            CommonUtils.getInstance().setdoFormsContentView(this, R.layout.phone_number_setup);
            CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.firsttimesetup));

            mBackButton = (Button) findViewById(R.id.back_button);
            mCancelButton = (Button) findViewById(R.id.cancel_button);
            mNextButton = (Button) findViewById(R.id.next_button);

            mBackButton.setOnClickListener(backButtonListener);
            mCancelButton.setOnClickListener(cancelButtonListener);
            mNextButton.setOnClickListener(nextButtonListener);
        } else if (mSignup) {
            CommonUtils.getInstance().setdoFormsContentView(this, R.layout.signup_phone_number);
            CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.firsttimesetup));

            // Puts a red italic asterisk before the required-field label and appends one to the
            // description, rebuilding each text through Html.fromHtml.
            String reqField = "<font color=\"red\"><i>*</i></font>";
            ((TextView) findViewById(R.id.reg_form_required)).setText(Html.fromHtml(reqField + " "
                    + ((TextView) findViewById(R.id.reg_form_required)).getText()));

            ((TextView) findViewById(R.id.setmobilenumber_descrition)).setText(Html.fromHtml(""
                    + ((TextView) findViewById(R.id.setmobilenumber_descrition)).getText() + reqField + "&nbsp;"));

            mBackButton = (Button) findViewById(R.id.back_button);
            mCancelButton = (Button) findViewById(R.id.cancel_button);
            mNextButton = (Button) findViewById(R.id.next_button);

            mBackButton.setOnClickListener(backButtonListener);
            mCancelButton.setOnClickListener(cancelButtonListener);
            mNextButton.setOnClickListener(nextButtonListener);
        } else {
            CommonUtils.getInstance().setdoFormsContentView(this, R.layout.phone_number_edit);
            CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.server_preferences));

            mOkButton = (Button) findViewById(R.id.ok_button);
            mCancelButton = (Button) findViewById(R.id.cancel_button);

            mOkButton.setOnClickListener(backButtonListener);
            mCancelButton.setOnClickListener(cancelButtonListener);
        }

        editText = (EditText) findViewById(R.id.phonenumber);
        // A longer preset number is cut to its first MAX_LEN characters before display, so a
        // 25-character value shows its first 20.
        if (mPhoneNumber.length() > MAX_LEN) {
            editText.setText(mPhoneNumber.substring(0, MAX_LEN));
        } else {
            editText.setText(mPhoneNumber);
        }
        editText.setTextSize(23);

        // From here on, typed or pasted text beyond MAX_LEN characters is cut off by the filter.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(MAX_LEN);
        editText.setFilters(filters);

        // Build.VERSION.SDK is a string, so it is parsed first. On API levels below 14 the
        // keyboard is forced open here and again in onResume.
        if (Integer.valueOf(Build.VERSION.SDK) < 14) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
        }

        customToast = new Toast(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.i("PhoneNumberEditActivity", "onResume");
        if (Integer.valueOf(Build.VERSION.SDK) < 14) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i("PhoneNumberEditActivity", "onPause");
        // Hides the keyboard with the field's window token before the screen goes to the
        // background.
        editText = (EditText) findViewById(R.id.phonenumber);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        super.onPause();
    }

    /**
     * Show a custom toast
     *
     * @param dialogMsg
     */
    private void showCustomToast(String dialogMsg) {
        CommonUtils.getInstance().showCustomToast(this, customToast, dialogMsg);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // Set before super handles Back and finishes the activity, so the caller receives
                // it. Setup and signup modes keep the typed text; the edit mode counts as a
                // cancel.
                if (mNewMobile || mSignup) {
                    mPhoneNumber = editText.getText().toString();

                    Intent i = new Intent();
                    i.putExtra("action", "action_back");
                    i.putExtra("phonenumber", mPhoneNumber);
                    setResult(RESULT_OK, i);
                } else {
                    setResult(RESULT_CANCELED, null);
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rejects numbers made of one repeated character and a few well-known digit sequences.
     */
    private boolean checkMobileNumber() {
        boolean isRepeatedNumber = false;

        String number[] = {"0123456789", "1234567890", "0987654321"};

        String strMobileNo = editText.getText().toString();

        if (hasOnlyOneChar(strMobileNo)) {
            // isRepeatedNumber is never changed, so this path returns false.
            return isRepeatedNumber;
        }

        boolean isSafeNumber = true;
        for (int i = 0; i < number.length; i++) {
            if (strMobileNo.trim().equals(number[i])) {
                isSafeNumber = false;
                break;
            }
        }

        return isSafeNumber;
    }

    /**
     * True for null, blank or one-character input, and when every character equals every character
     * after the first. Any differing pair returns false at once: "aaa" gives true, while "aab"
     * gives false when 'a' is compared with 'b'.
     */
    private boolean hasOnlyOneChar(String data) {
        if (data == null || data.trim().equals("")) {
            return true;
        }

        for (int i = 0; i < (data.length() - 1); i++) {
            for (int j = 1; j < data.length(); j++) {
                if (data.charAt(i) != data.charAt(j)) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            case ALERT_NOT_SAFE_MOBILE_NUMBER:
                final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

                dialog = alertDialog;
                alertDialog.setMessage(getString(R.string.not_safe_mobile_number));

                final DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON1:
                                dialog.dismiss();
                                break;
                        }
                    }
                };

                // The alert is not cancelable, so Back does not dismiss it. Only the OK button
                // closes it, and the listener receives that button as BUTTON1.
                alertDialog.setCancelable(false);

                alertDialog.setButton(getString(R.string.ok), exitListener);

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
}
