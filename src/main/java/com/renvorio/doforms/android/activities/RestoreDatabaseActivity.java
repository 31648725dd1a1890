/*
 * Asks the user to confirm a database restore, then runs FileDbAdapter.restoreDBIfCorrupted behind
 * a spinner and closes. Both dialogs go through showDialog/onCreateDialog by id. Choosing cancel
 * closes the activity without restoring.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonUtils;

import org.raltalor.collect.android.database.FileDbAdapter;

public class RestoreDatabaseActivity extends Activity {
	private static String TAG = "RestoreDatabaseActivity";

	private AlertDialog mResultDialog;
	private ProgressDialog mProgressDialog;

	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog builds a dialog only for these two
	 * and returns null for any other id.
	 */
	private static final int PROGRESS_DIALOG = 1;
	private static final int ALERT_DIALOG = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CommonUtils.getInstance().setdoFormsContentView(this,
				R.layout.empty_layout);

		showDialog(ALERT_DIALOG);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(TAG, "onCreateDialog id:" + id);
		
		AlertDialog mAlertDialog;

		switch (id) {
		case PROGRESS_DIALOG:
			// ProgressDialog is a subclass of AlertDialog, so it can be returned through the same
			// variable. It is also kept in a field because the posted restore task dismisses it.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage(getString(R.string.please_wait));
			mAlertDialog = mProgressDialog;
			break;

		case ALERT_DIALOG:
			// Not cancelable, so the back key cannot close it; the user must choose restore or
			// cancel.
			mAlertDialog = new AlertDialog.Builder(this).create();

			mAlertDialog.setMessage(getString(R.string.db_corruption_confirm));
			DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					switch (i) {
					// BUTTON1 is the button added with setButton (restore) and BUTTON2 the one
					// added with setButton2 (cancel).
					case DialogInterface.BUTTON1:
						// removeDialog drops the confirm dialog instead of just hiding it, so a
						// later showDialog(ALERT_DIALOG) would build a fresh one.
						removeDialog(ALERT_DIALOG);
						showDialog(PROGRESS_DIALOG);

						// Post the restore so the progress dialog is shown first.
						Handler mHandler = new Handler();
				        mHandler.post(new Runnable() {
				            public void run() {
				                FileDbAdapter fda = new FileDbAdapter(RestoreDatabaseActivity.this);
				        		fda.open();
				        		fda.restoreDBIfCorrupted();
				        		fda.close();
				        		
				        		// The spinner is dismissed only after the adapter is closed, then
				        		// the activity finishes.
				        		mProgressDialog.dismiss();
				        		Log.i(TAG, "dismissDialog mProgressDialog");
				        		
								finish();
				            }
				        });
						break;
					case DialogInterface.BUTTON2:
						finish();
						break;
					}
				}
			};
			mAlertDialog.setCancelable(false);
			mAlertDialog.setButton(getString(R.string.db_corruption_confirm_restore),
					quitListener);
			mAlertDialog.setButton2(getString(R.string.cancel),
					quitListener);
			break;

		default:
			mAlertDialog = null;
			break;
		}

		return mAlertDialog;
	}
}
