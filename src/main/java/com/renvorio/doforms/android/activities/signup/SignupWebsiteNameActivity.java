/*
 * Android signup step that collects a website name, checks it locally as required and
 * alphanumeric, then checks it remotely through TestWebSiteNameTask before handing it back to the
 * calling activity. onCreate restores any saved result and pending dialog id, builds the form and
 * fills the field from the "websitename" extra. updateFields copies text between the field and
 * mWebsiteName in either direction. Next runs validate and a connectivity check, then
 * checkWebsiteName starts the task, whose testComplete callback either finishes with the name or
 * shows a failure dialog built from the result list. A dialog requested while paused is held in
 * mCurrentDlg and shown on resume.
 */
package com.renvorio.doforms.android.activities.signup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.listeners.TestAccountListener;
import com.renvorio.doforms.android.tasks.TestWebSiteNameTask;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Pattern;

public class SignupWebsiteNameActivity extends doFormsActivity implements
		TestAccountListener {
	private final String tag = "SignupWebsiteNameActivity";

	/**
	 * Dialog ids for showDialog and onCreateDialog; they are also stored in mCurrentDlg, where 0
	 * means no dialog is pending.
	 */
	private static final int PROGRESS_DIALOG = 1;
	private static final int RESULT_DIALOG = 3;

	private Button mNextButton;
	private Button mBackButton;
	private Button mCancelButton;
	private Toast customToast;

	private EditText editText;
	private String mWebsiteName = "";
	private final static String KEY_RESULT = "key result";
	/**
	 * Result list from the task: element 0 is a return code and an optional element 1 is a message
	 * shown as is; it is saved with the instance state so RESULT_DIALOG can be rebuilt after
	 * recreation.
	 */
	private ArrayList<String> mArrResult = null;
	private TestWebSiteNameTask mTestWebSiteNameTask;

	private ProgressDialog mProgressDialog;

	private AlertDialog mResultDialog;
	private final static String KEY_CURRENT_DIALOG = "key current dialog";
	/**
	 * Id of a dialog that could not be shown while paused, or 0; onResume shows it and clears it.
	 */
	private int mCurrentDlg = 0;
	/**
	 * Used both as the input filter length and to trim the incoming name in updateFields.
	 */
	private static final int MAX_LEN = 15;

	boolean isPaused = false;
	/**
	 * Each entry pairs a view with the message passed to requiredCheck when that view is empty.
	 */
	private Vector<Object[]> requiredViews = new Vector<Object[]>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent startIntent = getIntent();
		// The extra supplies the starting text, for example when the user comes back to this step.
		if (startIntent != null)
			mWebsiteName = startIntent
					.getStringExtra("websitename");

		// restore data
		if (savedInstanceState != null) {
			Log.i(tag, "onCreate - savedInstanceState != null");

			mArrResult = savedInstanceState
					.getStringArrayList(SignupWebsiteNameActivity.KEY_RESULT);
			mCurrentDlg = savedInstanceState
					.getInt(SignupWebsiteNameActivity.KEY_CURRENT_DIALOG);
		}

		CommonUtils.getInstance().setdoFormsContentView(this,
				R.layout.signup_website);
		CommonUtils.getInstance().setdoFormsTitle(this,
				getString(R.string.firsttimesetup));

		// The red asterisk is prepended to the legend and appended to the website label to mark
		// the field as required.
		String required_Field = "<font color=\"red\"><i>*</i></font>";

		TextView txt = (TextView) findViewById(R.id.reg_form_required);
		txt.setText(Html.fromHtml(required_Field + " " + txt.getText()));

		TextView txt2 = (TextView) findViewById(R.id.reg_form_website_label);
		txt2.setText(Html.fromHtml(txt2.getText() + required_Field + "&nbsp;"));

		mBackButton = (Button) findViewById(R.id.back_button);
		mCancelButton = (Button) findViewById(R.id.cancel_button);
		mNextButton = (Button) findViewById(R.id.next_button);

		mBackButton.setOnClickListener(backButtonListener);
		mCancelButton.setOnClickListener(cancelButtonListener);
		mNextButton.setOnClickListener(nextButtonListener);

		editText = (EditText) findViewById(R.id.reg_form_website);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);

		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(MAX_LEN);
		editText.setFilters(FilterArray);

		Object[] fields = new Object[2];
		fields[0] = editText;
		fields[1] = getString(R.string.website_required);

		requiredViews.add(fields);

		// On SDK levels below 14 the soft keyboard is forced open here and shown again in
		// onResume.
		if (Integer.valueOf(android.os.Build.VERSION.SDK).intValue() < 14) {
			InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
		}

		customToast = new Toast(this);

		// false pushes mWebsiteName into the field rather than reading it back.
		updateFields(false);
	}

	/**
	 * With true the field text becomes mWebsiteName; with false mWebsiteName is written to the
	 * field after trimming, so a 20 character name keeps only its first 15 characters.
	 */
	private void updateFields(boolean bUpdate) {
		if (bUpdate) {
			mWebsiteName = ((EditText) findViewById(R.id.reg_form_website))
					.getText().toString();
		} else {
			if (mWebsiteName.length() > MAX_LEN) {
				mWebsiteName = mWebsiteName.substring(0, MAX_LEN);
			}

			((EditText) findViewById(R.id.reg_form_website))
					.setText(mWebsiteName);
		}
	}

	@Override
	protected void onResume() {
		Log.i(tag, "onResume");
		isPaused = false;

		Log.i(tag, "onResume mCurrentDlg:" + mCurrentDlg);
		// A dialog deferred by showDialogInPause is shown now, and the id is reset so a later
		// resume does not show it again.
		if (mCurrentDlg != 0) {
			Log.i(tag, "onResume showDialog:" + mCurrentDlg);
			showDialog(mCurrentDlg);
			mCurrentDlg = 0;
		}

		if (Integer.valueOf(android.os.Build.VERSION.SDK).intValue() < 14)
			CommonUtils.getInstance().showSoftInput(this);

		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.i(tag, "onPause");
		isPaused = true;

		// A finishing activity hides the keyboard through its window token directly; otherwise the
		// shared helper hides it for the focused view.
		if (isFinishing()) {
			Log.i(tag, "onPause force hide softkey if isFinishing:"
					+ isFinishing());
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} else {
			CommonUtils.getInstance().hideSoftInput(getCurrentFocus());
		}

		super.onPause();
	}

	private final View.OnClickListener backButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The field is read first so the caller receives the latest text along with action
			// "action_back".
			updateFields(true);
			Intent intent = new Intent();
			intent.putExtra("action", "action_back");
			intent.putExtra("websitename", mWebsiteName);

			setResult(RESULT_OK, intent);
			finish();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		switch (keyCode) {
		// The back key sets the same result as the Back button but does not consume the event, so
		// super still handles the key.
		case KeyEvent.KEYCODE_BACK: {
			updateFields(true);

			Intent intent = new Intent();
			intent.putExtra("websitename", mWebsiteName);
			intent.putExtra("action", "action_back");
			setResult(RESULT_OK, intent);
		}
		}
		return super.onKeyDown(keyCode, msg);
	}

	private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Cancel returns no data, so the caller gets no website name.
			setResult(RESULT_CANCELED, null);
			finish();
		}
	};

	private final View.OnClickListener nextButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			// validate reads mWebsiteName, so the field must be copied into it first.
			updateFields(true);

			if (validate()) {
				boolean bCheckInternet = CommonUtils.getInstance()
						.isInternetReady(SignupWebsiteNameActivity.this);

				if (bCheckInternet) {
					checkWebsiteName();
				} else {
					// This offline notice is built directly instead of through onCreateDialog, so
					// it is not tracked by mCurrentDlg.
					AlertDialog mInformDialog;
					View startView = View.inflate(SignupWebsiteNameActivity.this, R.layout.no_internet_dialog, null);

					ImageView image = (ImageView) startView.findViewById(R.id.image);
					image.setImageResource(android.R.drawable.ic_dialog_info);

					TextView text = (TextView) startView.findViewById(R.id.text);
					text.setText(getString(R.string.test_website_no_internet_msg));

					mInformDialog = new AlertDialog.Builder(SignupWebsiteNameActivity.this).create();
					mInformDialog.setCancelable(false);

					mInformDialog.setCustomTitle(startView);

					mInformDialog.setButton(getString(R.string.close),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
								}
							});
					mInformDialog.show();
				}
			}
		}
	};

	/**
	 * The pattern check runs only when the required check passes; an empty field fails the first
	 * check, and "my-site" fails the second because of the hyphen.
	 */
	private boolean validate() {
		boolean valid = true;

		if (!CommonUtils.getInstance().requiredCheck(this, requiredViews,
				customToast, true, true))
			valid = false;

		if (valid && !checkWebSiteName(mWebsiteName)) {
			CommonUtils.getInstance().showCustomToast(this, customToast,
					getString(R.string.website_invalid));
			((EditText) findViewById(R.id.reg_form_website)).requestFocus();
			valid = false;
		}

		return valid;
	}

	/**
	 * Matches one or more ASCII letters or digits across the whole string, so spaces, dots and
	 * hyphens are rejected.
	 */
	public final Pattern WEBSITE_NAME_PATTERN = Pattern
			.compile("^[A-Za-z0-9]+$");

	private boolean checkWebSiteName(String website_name) {
		return WEBSITE_NAME_PATTERN.matcher(website_name).matches();
	}

	@Override
	public void testComplete(ArrayList<String> result) {
		Log.i(tag, "testComplete " + result);
		mArrResult = result;

		removeDialog(PROGRESS_DIALOG);

		if (mArrResult != null) {
			String retCode = result.get(0);
			if (retCode.equals("1")) {
				Intent intent = new Intent();
				intent.putExtra("websitename", mWebsiteName);
				intent.putExtra("action", "next_back");

				setResult(RESULT_OK, intent);
				finish();
			} else if (retCode.equals("0")) {
				showDialogInPause(RESULT_DIALOG);
			} else {
				showDialogInPause(RESULT_DIALOG);
			}
		}
		
		CommonUtils.getInstance().setSensorOrientation(SignupWebsiteNameActivity.this, true);
	}

	@Override
	public void progressUpdate(int mode, int value) {
		// Mode 1 shows the retry message, modes 0 and 2 show the wait message, and other modes
		// leave the text unchanged.
		if (mode == 0) {
			mProgressDialog.setMessage(getString(R.string.please_wait));
		} else if (mode == 1) {
			mProgressDialog.setMessage(getString(R.string.trying_again));
		} else if (mode == 2) {
			mProgressDialog.setMessage(getString(R.string.please_wait));
		}
	}

	/**
	 * While paused the id is stored for onResume instead of being shown; clearing it first drops
	 * any older pending id.
	 */
	private void showDialogInPause(int dialog) {
		mCurrentDlg = 0;
		if (!isPaused)
			showDialog(dialog);
		else
			mCurrentDlg = dialog;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(tag, "onCreateDialog id:" + id);
		Dialog dialog = null;

		switch (id) {
		case PROGRESS_DIALOG: {
			// The dialog cannot be dismissed with back; its Cancel button cancels the task,
			// detaches this activity as its listener and unlocks the orientation that
			// checkWebsiteName locked.
			mProgressDialog = new ProgressDialog(SignupWebsiteNameActivity.this);

			DialogInterface.OnClickListener loadingButtonListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(PROGRESS_DIALOG);
					mTestWebSiteNameTask.cancel(true);
					mTestWebSiteNameTask.setTestAccountrListener(null);
					CommonUtils.getInstance().setSensorOrientation(SignupWebsiteNameActivity.this, true);
				}
			};

			mProgressDialog.setTitle(getString(R.string.test_website_name));
			mProgressDialog.setMessage(getString(R.string.please_wait));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setButton(getString(R.string.cancel),
					loadingButtonListener);

			dialog = mProgressDialog;
			break;
		}
		case RESULT_DIALOG: {
			dialog = createResultFailedDialog();
			break;
		}
		}

		return dialog;
	}

	/**
	 * Returns null when no result exists. The message comes from element 1 when present, otherwise
	 * from code 5 (name exists), 3 (no internet, with retry) or 2 (timeout, with retry); other
	 * codes get only the title.
	 */
	private Dialog createResultFailedDialog() {
		if (mArrResult == null)
			return null;

		String retCode = mArrResult.get(0);

		mResultDialog = new AlertDialog.Builder(SignupWebsiteNameActivity.this).create();
		mResultDialog.setTitle(getString(R.string.test_website_failed));
		mResultDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				removeDialog(RESULT_DIALOG);
			}
		});

		mResultDialog.setButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						removeDialog(RESULT_DIALOG);
					}
				});

		DialogInterface.OnClickListener reloadListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// The retry button is the second button; pressing it dismisses this dialog and
				// runs checkWebsiteName again with the current mWebsiteName.
				case DialogInterface.BUTTON1:
					removeDialog(RESULT_DIALOG);
					break;
				case DialogInterface.BUTTON2:
					removeDialog(RESULT_DIALOG);

					checkWebsiteName();
					break;
				}
			}
		};

		if (mArrResult.size() > 1) {
			mResultDialog.setMessage(mArrResult.get(1));
		} else if ("5".equals(retCode)) {
			mResultDialog.setMessage(getString(R.string.test_website_exist));
		} else if ("3".equals(retCode)) {
			mResultDialog.setMessage(getString(R.string.test_website_no_internet_msg2));
			mResultDialog.setButton2(getString(R.string.retry), reloadListener);
		} else if ("2".equals(retCode)) {
			mResultDialog.setMessage(getString(R.string.test_website_timeout_msg));
			mResultDialog.setButton2(getString(R.string.retry), reloadListener);
		}

		return mResultDialog;
	}

	// Consumes the search key so it does not act on the dialog
	DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_SEARCH)
				return true;
			return false;
		}
	};

	/**
	 * A new task is created on every call, with the listener set before execute; orientation stays
	 * locked until testComplete or the progress Cancel button unlocks it.
	 */
	void checkWebsiteName() {
		showDialog(PROGRESS_DIALOG);

		mTestWebSiteNameTask = new TestWebSiteNameTask();
		mTestWebSiteNameTask.setTestAccountrListener(this);
		final String TEST_SERVER = "http://beta.signup-service.example/customer/customerService";
		// The task is given a fixed service endpoint and receives the website name as its single
		// parameter.
		mTestWebSiteNameTask.setTestServer(TEST_SERVER);

		String[] params = new String[1];
		params[0] = mWebsiteName;

		CommonUtils.getInstance().setSensorOrientation(SignupWebsiteNameActivity.this, false);
		mTestWebSiteNameTask.execute(params);
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		Log.i(tag, "onSaveInstanceState");

		super.onSaveInstanceState(state);
		state.putStringArrayList(KEY_RESULT, mArrResult);
		state.putInt(KEY_CURRENT_DIALOG, mCurrentDlg);
	}
}
