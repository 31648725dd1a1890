/*
 * Lets the user enter or change a nickname and returns it to the calling activity as an activity
 * result. The "mobileupdate" extra picks one of two layouts: a setup screen with Back, Cancel and
 * Next, or an edit screen with OK and Cancel. OK and Next check the text against letters, digits
 * and underscore, then return it trimmed with RESULT_OK. Back returns the raw text unchecked, and
 * Cancel returns RESULT_CANCELED. Each OK result carries the "nickname" extra and an "action"
 * extra, "action_back" or "next_back", telling the caller which button closed the screen.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonUtils;

import me.regexp.RE;

public class NicknameEditActivity extends Activity {
    /**
     * Longest nickname the field accepts, enforced by the LengthFilter set in onCreate, so extra
     * typed characters are dropped rather than rejected.
     */
    private static final int MAX_LEN = 10;
    private Button mBackButton;
    private Button mOkButton;
    private Button mCancelButton;
    private Button mNextButton;
    private Toast customToast;

    private EditText editText = null;
    private String mNickname = "";
    /**
     * True when the screen is started with the "mobileupdate" extra; it selects the setup layout
     * in onCreate and makes the hardware Back key return the text instead of cancelling.
     */
    private boolean mNewMobile = false;

    // Letters, digits and underscore only
    private String REG_STR = "^[A-Za-z0-9_]+$";

    /**
     * Setup-mode Back hands back the text as typed, untrimmed and unvalidated, so the caller can
     * go to the previous setup page without losing input.
     */
    private final View.OnClickListener backButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent();

            mNickname = editText.getText().toString();

            i.putExtra("action", "action_back");
            i.putExtra("nickname", mNickname);
            setResult(RESULT_OK, i);
            finish();
        }
    };

    private final View.OnClickListener okButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean result = false;

            RE regexp = new RE(REG_STR);

            result = regexp.match(editText.getText().toString());

            // Blank input passes: "   " fails the pattern but trims to "", so the screen closes
            // with an empty nickname. "bob smith" fails on the space and only shows the toast,
            // leaving the screen open.
            if (!result && !editText.getText().toString().trim().equals(""))
                showCustomToast(getString(R.string.nickname_chars_required));
            else {
                Intent i = new Intent();
                mNickname = editText.getText().toString().trim();

                i.putExtra("action", "action_back");
                i.putExtra("nickname", mNickname);
                setResult(RESULT_OK, i);
                finish();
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

    private final View.OnClickListener nextButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same check as the OK listener, but the result's action is "next_back", so the caller
            // can move on to the next setup step.
            validate("next_back");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            mNickname = intent.getStringExtra("nickname");
            mNewMobile = intent.getBooleanExtra("mobileupdate", false);
        }

        if (mNewMobile) {
            CommonUtils.getInstance().setdoFormsContentView(this, R.layout.nickname_setup);
            CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.firsttimesetup));

            mBackButton = (Button) findViewById(R.id.back_button);
            mCancelButton = (Button) findViewById(R.id.cancel_button);
            mNextButton = (Button) findViewById(R.id.next_button);

            mBackButton.setOnClickListener(backButtonListener);
            mCancelButton.setOnClickListener(cancelButtonListener);
            mNextButton.setOnClickListener(nextButtonListener);
        } else {
            CommonUtils.getInstance().setdoFormsContentView(this, R.layout.nickname_edit);
            CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.server_preferences));

            mOkButton = (Button) findViewById(R.id.ok_button);
            mCancelButton = (Button) findViewById(R.id.cancel_button);

            mOkButton.setOnClickListener(okButtonListener);
            mCancelButton.setOnClickListener(cancelButtonListener);
        }

        // Looked up after the layout is chosen, so both layouts must provide R.id.nickname.
        editText = (EditText) findViewById(R.id.nickname);
        editText.setText(mNickname);
        editText.setTextSize(23);

        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(MAX_LEN);
        editText.setFilters(filters);

        // One Toast is reused for every validation message shown through showCustomToast.
        customToast = new Toast(this);
    }

    private void validate(String action) {
        boolean result = false;

        RE regexp = new RE(REG_STR);

        result = regexp.match(editText.getText().toString());

        if (!result && !editText.getText().toString().trim().equals(""))
            showCustomToast(getString(R.string.nickname_chars_required));
        else {
            Intent i = new Intent();
            mNickname = editText.getText().toString().trim();

            i.putExtra("action", action);
            i.putExtra("nickname", mNickname);
            setResult(RESULT_OK, i);
            finish();
        }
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
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.i("NicknameEditActivity", "onResume");

        InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Brings up the keyboard on every resume so the field is ready for typing; onPause hides
        // it again.
        inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i("NicknameEditActivity", "onPause");
        // Hides the keyboard using the field's window token before the activity goes to the
        // background.
        editText = (EditText) findViewById(R.id.nickname);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // The result is set here and super then finishes the activity as usual for Back, so
            // the caller receives it. In setup mode Back keeps the typed text like the Back
            // button; otherwise it counts as a cancel.
            if (mNewMobile) {
                Intent i = new Intent();

                mNickname = editText.getText().toString();

                i.putExtra("action", "action_back");
                i.putExtra("nickname", mNickname);
                setResult(RESULT_OK, i);
            } else
                setResult(RESULT_CANCELED, null);
            break;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
