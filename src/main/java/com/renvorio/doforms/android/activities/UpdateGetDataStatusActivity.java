/*
 * Sends the selected record keys to a background status-update task, then deletes the local copies
 * of records whose update succeeded. The task reports back through progressUpdate and
 * updateStatusComplete. The counters, result text, progress and pending dialog id are shared by
 * the dialog builders and saved across recreation. A fresh launch starts the task only when a
 * connection is ready. A configuration change hands the unfinished task to the new instance, which
 * rebinds itself as listener. The caller receives the number of successfully handled records under
 * KEY_TOTALCOUNT.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.listeners.UpdateStatusGetDataListener;
import com.renvorio.doforms.android.tasks.UpdateGetDataStatusTask;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.util.ArrayList;

import org.raltalor.collect.android.database.FileDbAdapter;

public class UpdateGetDataStatusActivity extends doFormsActivity implements UpdateStatusGetDataListener {
	private static final String TAG = "UpdateGetDataStatusActivity";
	private static final int ALERT_NO_INTERNET_DIALOG = 4;
	public static final String KEY_INSTANCE_RECORDS = "instancerecord";
	public static final String KEY_PROGRESSCOUNT = "progresscount";
	public static final String KEY_TOTALCOUNT = "totalcount";
	public static final String BUNDLE_SELECTED_ITEMS_KEY = "selected_items";
	private static final String KEY_TOTALCOUNT_SUCCESS = "totalcountsuccess";
	private static final String KEY_TOTALCOUNT_FAILED = "totalcountfailed";
	private static final String KEY_CURRENT_DIALOG = "state_dialog";
	private static final String KEY_RESULT_DETAIL = "result_detail";
	/**
	 * Set between onPause and onResume; updateStatusComplete checks it so it never shows a dialog
	 * while the activity is paused.
	 */
	boolean isPaused = false;
	/**
	 * Id of a dialog deferred while paused, re-shown in onResume; 0 means none.
	 */
	private int mCurrentDlg = 0;
	private int mProgress = 0;

	private AlertDialog mAlertNoInternetDialog;
	private AlertDialog mUpdateStatusFailedDialog;
	private AlertDialog mInformDialog;
	private ProgressDialog mUnlockRecordProgressDialog;
	private ProgressDialog mCancelProgressDialog;
	private UpdateGetDataStatusTask mGetDataStatusTask;
	/**
	 * Accumulates one "- form : reason" line per failed record; a trim that leaves it empty means
	 * no failures were listed.
	 */
	private String results = "\n";
	private int totalCount = 0;
	private int totalCountSuccess = 0;
	private int totalCountFailed = 0;

	private static final int UPDATE_STATUS_INFORM_DIALOG = 1;
	private static final int ALERT_UPDATE_STATUS_FAILED_DIALOG = 2;
	private static final int UPDATE_STATUS_PROGRESS_DIALOG = 3;
	private static final int CANCEL_PROGRESS_DIALOG = 5;

	private ArrayList<String> selectedInstances;
	private ArrayList<String> mArrResult = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate ");
		super.onCreate(savedInstanceState);
		CommonUtils.getInstance().setdoFormsContentView(this, R.layout.update_getdata_status_layout);
		selectedInstances = getIntent().getStringArrayListExtra(BUNDLE_SELECTED_ITEMS_KEY);
		Object retained = getLastNonConfigurationInstance();

		// A retained task means a configuration change happened mid-run, so it is reused rather
		// than restarted. A non-null savedInstanceState without a task means the run already
		// ended, and only the restored counters and dialog are used.
		if (retained instanceof UpdateGetDataStatusTask) {
			mGetDataStatusTask = (UpdateGetDataStatusTask) retained;
			mGetDataStatusTask.setUpdateStatusListener(this);
		} else if (savedInstanceState == null) {
			unlockRecords();
		}

	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		isPaused = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TextView view = (TextView) findViewById(R.id.title_text);
		if (view != null) {
			String title = getString(R.string.app_name) + " > " + getString(R.string.review_data);
			view.setText(CommonUtils.getInstance().getStringByWidth(title, view, getWindowManager().getDefaultDisplay().getWidth()));
		}
		// Rebinding here covers a listener that was detached or replaced while the activity was
		// away.
		if (mGetDataStatusTask != null)
			mGetDataStatusTask.setUpdateStatusListener(this);
		isPaused = false;
		if (mCurrentDlg != 0) {
			Log.i(TAG, "onResume showDialog:" + mCurrentDlg);
			showDialog(mCurrentDlg);
		}
	}

	/**
	 * Requires selectedInstances from the launching intent. totalCount is provisional here and is
	 * overwritten by the result size on completion.
	 */
	private void unlockRecords() {

		if (CommonUtils.getInstance().isInternetReady(this)) {
			showDialog(UPDATE_STATUS_PROGRESS_DIALOG);
			totalCount = selectedInstances.size();
			mGetDataStatusTask = new UpdateGetDataStatusTask();
			mGetDataStatusTask.setUpdateStatusListener(this);
			mGetDataStatusTask.execute(selectedInstances.toArray(new String[selectedInstances.size()]));
		} else {
			showDialog(ALERT_NO_INTERNET_DIALOG);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved so a recreated instance can rebuild the "X of Y" progress text and the inform
		// dialog counts.
		outState.putInt(KEY_CURRENT_DIALOG, mCurrentDlg);
		outState.putInt(KEY_TOTALCOUNT_FAILED, totalCountFailed);
		outState.putInt(KEY_TOTALCOUNT_SUCCESS, totalCountSuccess);
		outState.putInt(KEY_TOTALCOUNT, totalCount);
		outState.putString(KEY_RESULT_DETAIL, results);
		outState.putInt(KEY_PROGRESSCOUNT, mProgress);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i(TAG, "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);

		totalCount = savedInstanceState.getInt(KEY_TOTALCOUNT);
		totalCountSuccess = savedInstanceState.getInt(KEY_TOTALCOUNT_SUCCESS);
		totalCountFailed = savedInstanceState.getInt(KEY_TOTALCOUNT_FAILED);
		mCurrentDlg = savedInstanceState.getInt(KEY_CURRENT_DIALOG);
		results = savedInstanceState.getString(KEY_RESULT_DETAIL);
		mProgress = savedInstanceState.getInt(KEY_PROGRESSCOUNT);
	}

	@Override
	public void progressUpdate(final int progress, final int total) {
		// -1 in either argument is a sentinel that the update ignores.
		if (progress == -1 || total == -1) {
			return;
		}
		// The dialog exists only after onCreateDialog ran. The cancel button mirrors the task's
		// isCancellable flag on every update, so cancelling is only offered while the task allows
		// it.
		if (mUnlockRecordProgressDialog != null) {
			mProgress = progress;
			String msg = getString(R.string.update_status_get_data_recordXofY, mProgress, totalCount);
			mUnlockRecordProgressDialog.setMessage(msg);
			Log.i(TAG, "mInstanceUploaderTask.isCancellable: " + mGetDataStatusTask.isCancellable);
			Button cancelButton = mUnlockRecordProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			cancelButton.setEnabled(mGetDataStatusTask.isCancellable);
			cancelButton.invalidate();
		}
	}

	@Override
	public void updateStatusComplete(final ArrayList<String[]> result) {
		Log.i(TAG, "updateStatusComplete");
		try {
			// Both progress dialogs go first so that a dialog built later is not stacked over
			// them. Detaching the listener stops further callbacks into this instance.
			removeDialog(UPDATE_STATUS_PROGRESS_DIALOG);
			removeDialog(CANCEL_PROGRESS_DIALOG);
			mCurrentDlg = 0;
			if (mGetDataStatusTask != null)
				mGetDataStatusTask.setUpdateStatusListener(null);

			totalCountFailed = 0;
			totalCountSuccess = 0;
			totalCount = result.size();
			int total = result.size();
			String smsId, smsResult;
			FileDbAdapter fda = new FileDbAdapter(this);
			fda.open();
			results = "\n";

			try {
				// Each row holds [0] the record key, [1] the status, and [2] a reason when the
				// status is the failed constant. Keys with no local row count as neither success
				// nor failure. For example, three rows with one failure give success 2, failed 1,
				// and results "\n- name : reason\n".
				for (int i = 0; i < total; i++) {
					// get status result of a record i.
					smsId = result.get(i)[0];
					Cursor c = fda.fetchInstanceBySmsKey(smsId);
					try {
						if (c.getCount() > 0) {
							String formNameGet = c.getString(c.getColumnIndex("form_name"));
							String fileKeyid = c.getString(c.getColumnIndex("_id"));
							smsResult = result.get(i)[1];
							if (smsResult.equals(UpdateGetDataStatusTask.ACTION_UPDATA_STATUS_FAILDED)) {
								totalCountFailed++;
								results += "- " + formNameGet + " : " + result.get(i)[2] + "\n";
							} else {
								totalCountSuccess++;
								Log.i(TAG, "delete file with keyid: " + fileKeyid);
								// Successful records are removed locally, followed by the orphan
								// form and instance cleanup after each deletion.
								fda.deleteFile(Long.valueOf(fileKeyid).longValue());
								fda.removeOrphanForms();
								fda.removeOrphanInstances();
							}
						}
					} finally {
						c.close();
					}
				}
			} finally {
				fda.close();
			}

			// Any failure shows the inform dialog, deferred if paused. With no matched rows the
			// activity finishes without setting a result. With only successes it returns the
			// count.
			if (totalCountFailed != 0) {
				showDialogInPause(UPDATE_STATUS_INFORM_DIALOG);
			} else {
				if (totalCountFailed == 0 && totalCountSuccess == 0)
					finish();
				else {
					if (totalCountSuccess != 0) {
						finishWithCount();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private Dialog createNoInternetDialog() {
		View contentView = View.inflate(this, R.layout.no_internet_dialog, null);
		ImageView imageView = (ImageView) contentView.findViewById(R.id.image);
		imageView.setImageResource(android.R.drawable.ic_dialog_info);
		mAlertNoInternetDialog = new AlertDialog.Builder(this).create();
		mAlertNoInternetDialog.setCancelable(false);
		mAlertNoInternetDialog.setCustomTitle(contentView);

		TextView messageView = (TextView) contentView.findViewById(R.id.text);
		messageView.setText(getString(R.string.update_status_get_data_no_internet_msg));
		// Close finishes with no result. The second button deletes every selected record locally
		// without sending a status, then returns that count.
		mAlertNoInternetDialog.setButton(getString(R.string.close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		mAlertNoInternetDialog.setButton2(getString(R.string.delete_without_update_status), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				totalCountSuccess = deleteRecords();
				finishWithCount();
			}
		});
		mAlertNoInternetDialog.setOnKeyListener(onKeyDialog);
		mAlertNoInternetDialog.setCancelable(false);
		return mAlertNoInternetDialog;
	}

	private Dialog createUpdateStatusFailedDialog() {
		// Returns null when mArrResult holds nothing. Its first element is a status code, and an
		// optional second element replaces the code-based message.
		if (mArrResult == null)
			return null;

		String smsResult = mArrResult.get(0);
		mUpdateStatusFailedDialog = new AlertDialog.Builder(this).create();
		mUpdateStatusFailedDialog.setTitle(getString(R.string.update_status_get_data_failed));

		// With the legacy setButton/setButton2, "Cancel" is BUTTON_POSITIVE and finishes the
		// activity, while "Retry" is BUTTON_NEGATIVE and restarts the run.
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				dialog.dismiss();
				switch (i) {
					case DialogInterface.BUTTON_NEGATIVE:
						unlockRecords();
						break;
					case DialogInterface.BUTTON_POSITIVE:
						finish();
						break;
				}
			}
		};
		mUpdateStatusFailedDialog.setButton(getString(R.string.cancel), l);

		// Retry is offered only for a custom message or the codes "0" and "2". Other listed codes
		// get a message only, and unlisted codes leave the message empty.
		if (mArrResult.size() > 1) {
			mUpdateStatusFailedDialog.setMessage(mArrResult.get(1));
			mUpdateStatusFailedDialog.setButton2(getString(R.string.retry), l);
		} else if ("0".equals(smsResult)) {
			mUpdateStatusFailedDialog.setMessage(getString(R.string.update_status_get_data_no_internet_msg2));
			mUpdateStatusFailedDialog.setButton2(getString(R.string.retry), l);
		} else if ("2".equals(smsResult)) {
			mUpdateStatusFailedDialog.setMessage(getString(R.string.update_status_get_data_connection_timeout_msg));
			mUpdateStatusFailedDialog.setButton2(getString(R.string.retry), l);
		} else if ("4".equals(smsResult)) {
			mUpdateStatusFailedDialog.setMessage(getString(R.string.out_of_memory));
		} else if ("6".equals(smsResult)) {
			mUpdateStatusFailedDialog.setMessage(getString(R.string.account_changed));
		} else if ("7".equals(smsResult)) {
			mUpdateStatusFailedDialog.setMessage(getString(R.string.sd_card_full));
		} else if ("8".equals(smsResult)) {
			mUpdateStatusFailedDialog.setMessage(getString(R.string.update_status_get_data_failed));
		}
		return mUpdateStatusFailedDialog;
	}

	private Dialog createLoadRecordProgressDialog() {
		Log.i(TAG, "createLoadRecordProgressDialog totalCount:" + totalCount);
		mUnlockRecordProgressDialog = new ProgressDialog(this);
		DialogInterface.OnClickListener loadingButtonListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int button) {
				// cancel(true) may interrupt the task. The "Cancelling..." dialog stays up until
				// updateStatusComplete removes it.
				if (mGetDataStatusTask != null) {
					mGetDataStatusTask.cancel(true);
					showDialog(CANCEL_PROGRESS_DIALOG);
				}
			}
		};
		mUnlockRecordProgressDialog.setTitle(getString(R.string.update_status_get_data_updating_record));

		// A non-zero mProgress comes from a restored state, so the rebuilt dialog resumes at "X of
		// Y" instead of the wait text.
		if (mProgress != 0) {
			String msg = getString(R.string.update_status_get_data_recordXofY, mProgress, totalCount);
			mUnlockRecordProgressDialog.setMessage(msg);
		} else {
			mUnlockRecordProgressDialog.setMessage(getString(R.string.please_wait));
		}

		mUnlockRecordProgressDialog.setIndeterminate(true);
		// Not cancelable, so Back cannot dismiss the dialog; the cancel button is the only exit.
		mUnlockRecordProgressDialog.setCancelable(false);
		mUnlockRecordProgressDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.cancel), loadingButtonListener);
		mUnlockRecordProgressDialog.setOnKeyListener(onKeyDialog);
		return mUnlockRecordProgressDialog;

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(TAG, "onCreateDialog: " + id);
		Dialog dialog = null;
		switch (id) {
			// The message uses the counts at creation time, because showDialog reuses a created
			// dialog until removeDialog is called. For example, success 2 and failed 1 with total
			// 3 pass (2, 3, 1, 3) to the mixed-result string.
			case UPDATE_STATUS_INFORM_DIALOG:
				mInformDialog = new AlertDialog.Builder(this).create();
				mInformDialog.setTitle(getString(R.string.update_status_get_data_result));
				String message = "";
				if (totalCountSuccess > 0 && totalCountFailed > 0) {
					message = getString(R.string.update_status_get_data_uccessful_and_failed, totalCountSuccess, totalCount, totalCountFailed, totalCount);
				} else if (totalCountSuccess > 0 && totalCountFailed == 0) {
					message = getString(R.string.update_status_get_data_all_successful, totalCountSuccess, totalCount);
				} else if (totalCountSuccess == 0 && totalCountFailed > 0) {
					message = getString(R.string.update_status_get_data_some_failed, totalCountFailed, totalCount);
				}
				if (!results.trim().equals(""))
					message += getString(R.string.error_details) + results;

				mInformDialog.setMessage(message);

				DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						finishWithCount();
					}
				};
				mInformDialog.setButton(getString(R.string.ok), closeListener);
				// The delete-anyway button appears only when something failed. It deletes all
				// selected records, including ones already removed, and returns that count as
				// successes.
				if (totalCountFailed > 0)
					mInformDialog.setButton2(getString(R.string.delete_without_update_status), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							totalCountSuccess = deleteRecords();
							finishWithCount();
						}
					});
				mInformDialog.setCancelable(false);
				mInformDialog.setOnKeyListener(onKeyDialog);
				dialog = mInformDialog;
				break;
			case ALERT_UPDATE_STATUS_FAILED_DIALOG:
				dialog = createUpdateStatusFailedDialog();
				break;
			case UPDATE_STATUS_PROGRESS_DIALOG:
				dialog = createLoadRecordProgressDialog();
				break;
			case ALERT_NO_INTERNET_DIALOG:
				dialog = createNoInternetDialog();
				break;
			case CANCEL_PROGRESS_DIALOG:
				mCancelProgressDialog = new ProgressDialog(this);
				mCancelProgressDialog.setMessage("Cancelling...");
				mCancelProgressDialog.setIndeterminate(true);
				mCancelProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mCancelProgressDialog.setCancelable(false);
				mCancelProgressDialog.setOnKeyListener(onKeyDialog);
				dialog = mCancelProgressDialog;
				break;
		}
		return dialog;
	}

	/**
	 * The extra under KEY_TOTALCOUNT carries the success count, not the total.
	 */
	private void finishWithCount() {
		Intent in = new Intent();
		in.putExtra(KEY_TOTALCOUNT, totalCountSuccess);
		setResult(RESULT_OK, in);
		finish();
	}

	private void showDialogInPause(int id) {
		// A dialog cannot be shown while paused, so its id is stored for onResume to show.
		mCurrentDlg = 0;
		if (!isPaused)
			showDialog(id);
		else {
			mCurrentDlg = id;
		}
	}

	DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};

	DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				return true;
			}
			return false;
		}
	};

	@Override
	public Object onRetainNonConfigurationInstance() {
		Log.i(TAG, "onRetainNonConfigurationInstance");
		// Only an unfinished task is handed over. After it finishes, a new instance relies on the
		// saved bundle.
		if (mGetDataStatusTask != null && mGetDataStatusTask.getStatus() != AsyncTask.Status.FINISHED) {
			return mGetDataStatusTask;
		} else
			return null;
	}

	/**
	 * Iterates the originally selected keys, not the task results. It counts only keys that have a
	 * local row and whose deleteFile returns true, so the return value is 0 when nothing matched.
	 */
	private int deleteRecords() {
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.open();
		int retCount = 0;
		try {
			for (String s : selectedInstances) {
				Cursor c = fda.fetchInstanceBySmsKey(s);
				try {
					if (c.getCount() > 0) {
						String fileKeyid = c.getString(c.getColumnIndex("_id"));
						Log.i(TAG, "delete file with keyid: " + fileKeyid);
						if (fda.deleteFile(Long.valueOf(fileKeyid).longValue())) {
							retCount++;
							fda.removeOrphanForms();
							fda.removeOrphanInstances();
						}
					}
				} finally {
					c.close();
				}
			}
		} finally {
			fda.close();
		}
		return retCount;
	}

}
