/*
 * Runs uploads over the list of paths: upload starts an InstanceUploaderTask on mInstances from a
 * given index, and the task reports back through progressUpdate and uploadingComplete.
 * uploadingComplete writes each record's outcome to FileDbAdapter and adds it to the running
 * totals. A big-file row stops the flow at that record and opens BIG_FILE_DIALOG, whose buttons
 * start a new run from that record or from the next one. The totals and the results text build up
 * over all runs. When a run ends with no big file, or the index passes the end, RESULT_DIALOG
 * shows the summary and finishes.
 */
package org.raltalor.collect.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.listeners.InstanceUploaderListener;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.tasks.InstanceUploaderTask;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Sends the records that InstanceUploaderList hands it (extra "instances": their paths) with
 * InstanceUploaderTask, shows the result and returns the boolean "success" (some record was sent).
 * A sent record is backed up when backups are kept and its folder deleted; one that failed becomes
 * pending, so that SendPendingDataService sends it again. A record with a file too big asks first.
 */
public class InstanceUploaderActivity extends doFormsActivity implements InstanceUploaderListener {
	private static final String TAG = "InstanceUploaderActivity";
	private static final String UPLOAD_URL = "https://submit.example/submission";

	private static final int PROGRESS_DIALOG = 1;
	private static final int RESULT_DIALOG = 2;
	private static final int BIG_FILE_DIALOG = 3;

	private ArrayList<String> mInstances;
	private InstanceUploaderTask mInstanceUploaderTask;
	private ProgressDialog mProgressDialog;
	/** index in mInstances of the first record of the current run */
	private int mFrom = 0;
	/** the row of the record held back for its size: {path, big_file, MiB} */
	private String[] mBigFile;
	/**
	 * The totals are never reset, so the result dialog covers every run started since onCreate.
	 */
	private int totalCountSuccess = 0;
	private int totalCountFailed = 0;
	private int totalCountPending = 0;
	/**
	 * One line per record, "name: message", appended by uploadingComplete and shown under the
	 * details heading.
	 */
	private String results = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.app_name) + " > " + getString(R.string.send_data));
		mInstances = getIntent().getStringArrayListExtra("instances");
		// The first run covers every record from index 0 and keeps the big-file check on.
		upload(0, InstanceUploaderTask.ACTION_CHECK_BIGFILE);
	}

	/**
	 * Sends the records from index from on; action says whether big files are held back.
	 */
	private void upload(int from, String action) {
		mFrom = from;
		mBigFile = null;
		// An index past the end goes straight to the summary; for example, skipping the last of 5
		// records calls upload(5, ...).
		if (from >= mInstances.size()) {
			showDialog(RESULT_DIALOG);
			return;
		}
		// A new task is built for every run, with the action that tells it how to treat big files.
		mInstanceUploaderTask = new InstanceUploaderTask();
		mInstanceUploaderTask.setUploadServer(UPLOAD_URL);
		mInstanceUploaderTask.setMediaSendOK(true);
		mInstanceUploaderTask.setUploadAction(action);
		mInstanceUploaderTask.setActivity(this);
		mInstanceUploaderTask.setUploaderListener(this);
		showDialog(PROGRESS_DIALOG);
		// Only the tail from index from on is passed, so the task counts its progress from the
		// start of that slice.
		mInstanceUploaderTask.execute(mInstances.subList(from, mInstances.size()).toArray(new String[0]));
	}

	@Override
	public void progressUpdate(int progress, int total) {
		// A progress of -1 is ignored, and so is any update that arrives before the progress
		// dialog has been created.
		if (progress == -1 || mProgressDialog == null) {
			return;
		}
		// The task's position is made overall with mFrom; with mFrom 3, progress 2 and 10 records,
		// the message reads 5 of 10.
		mProgressDialog.setMessage(getString(R.string.sendingXofYitems, mFrom + progress, mInstances.size()));
		mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(mInstanceUploaderTask.isCancellable);
	}

	@Override
	public void uploadingComplete(ArrayList<String[]> result) {
		// removeDialog, not dismiss, so the next run builds a new progress dialog instead of
		// reusing this one.
		removeDialog(PROGRESS_DIALOG);
		// Detaches the listener, so the finished task no longer calls back into this activity.
		mInstanceUploaderTask.setUploaderListener(null);
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.open();
		try {
			// Each row holds the path, then a code ("" for sent, or a big-file, failed or deleted
			// code), then a value: the message, the value passed to updateFile when sent, or the
			// size of a big file.
			for (String[] row : result) {
				String path = row[0];
				Cursor c = fda.fetchFilesByPath(path, null);
				try {
					// The database's form_name is shown when it has a row for the path; otherwise
					// the file name is used.
					String name = c.getCount() > 0 ? c.getString(c.getColumnIndex("form_name")) : new File(path).getName();
					// A big-file row is remembered but not counted or listed; if several rows
					// report one, only the last is kept.
					if (row[1].equals(InstanceUploaderTask.ACTION_BIGFILE)) {
						mBigFile = new String[] { path, name, row[2] };
						continue;
					}
					String message;
					if (row[1].equals("")) {
						totalCountSuccess++;
						message = getString(R.string.upload_sending_successfully_sent);
						// A backup is made only when the database has a row, since its project and
						// form columns are copied into the backup entry.
						if (c.getCount() > 0 && CommonUtils.getInstance().isNeedToBackup(this)) {
							String backupPath = CommonUtils.getInstance().createNewInstanceFolder(path, GlobalConstants.BACKUP_INSTANCES_PATH);
							if (backupPath != null) {
								fda.createFile(backupPath, FileDbAdapter.TYPE_BACKUP, "",
										c.getString(c.getColumnIndex("project_id")), c.getString(c.getColumnIndex("project_name")),
										c.getString(c.getColumnIndex("form_id")), name, c.getString(c.getColumnIndex("form_key")), "");
							}
						}
						fda.updateFile(path, FileDbAdapter.STATUS_SUBMITTED, row[2]);
						// The record's folder, the parent of its path, is deleted only after its
						// status is set to submitted.
						FileUtils.deleteFolder(new File(path).getParent());
					} else {
						totalCountFailed++;
						// For a completed-but-media-failed code the media text is shown instead of
						// row[2]; otherwise row[2] is passed through message().
						message = message(row[1].equals(InstanceUploaderTask.ACTION_UPLOAD_COMPLETED_FAILDED) ? InstanceUploaderTask.MEDIA_SENT_FAILED : row[2]);
						// A record deleted on the server goes back to complete status and is never
						// made pending, though it still counts as failed.
						if (row[1].equals(InstanceUploaderTask.ACTION_UPLOAD_DELETED)) {
							fda.updateFile(path, FileDbAdapter.STATUS_COMPLETE, "");
						} else if (CommonConsts.RUN_GUARANTEED_DELIVERY && fda.updateFile(path, FileDbAdapter.TYPE_PENDING)) {
							totalCountPending++;
						}
					}
					results += getString(R.string.upload_sending_record_details, name, message) + "\n";
				} finally {
					c.close();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "uploadingComplete: " + e);
		} finally {
			fda.close();
		}
		// A held-back big file takes precedence: the summary waits until the user has answered for
		// that record.
		showDialog(mBigFile != null ? BIG_FILE_DIALOG : RESULT_DIALOG);
	}

	/**
	 * The text for a message of InstanceUploaderTask; an unknown one is shown as it is.
	 */
	private String message(String taskMessage) {
		// Both spellings of "sent failed" map to the same text.
		Hashtable<String, Integer> texts = new Hashtable<String, Integer>();
		texts.put("Mobile unit unavailable", R.string.upload_sending_mobile_unit_unavailable);
		texts.put("Server being temporarily unavailable", R.string.upload_sending_server_being_temporarily_unavailable);
		texts.put("Server: Record has been deleted in server", R.string.upload_sending_record_deleted_in_server);
		texts.put("Form is not the current version.", R.string.upload_sending_not_current_version);
		texts.put("no Internet connection", R.string.upload_sending_no_internet_connection);
		texts.put("Sent failed", R.string.upload_sending_sent_failed);
		texts.put("sent failed", R.string.upload_sending_sent_failed);
		texts.put(InstanceUploaderTask.MEDIA_SENT_FAILED, R.string.upload_sending_media_sent_failed);
		Integer id = taskMessage == null ? null : texts.get(taskMessage);
		// An unknown message is shown unchanged, and null becomes "null"; "no Internet connection"
		// becomes its translated text.
		return id == null ? String.valueOf(taskMessage) : getString(id);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case PROGRESS_DIALOG:
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setTitle(getString(R.string.uploading_data));
				mProgressDialog.setMessage(getString(R.string.please_wait));
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// the task reports what it did so far through uploadingComplete
						mInstanceUploaderTask.cancel(true);
						Toast.makeText(InstanceUploaderActivity.this, getString(R.string.canceling_upload), Toast.LENGTH_SHORT).show();
					}
				});
				return mProgressDialog;
			case BIG_FILE_DIALOG:
				// Position of the held-back path in the full list; indexOf returns the first equal
				// path.
				final int big = mInstances.indexOf(mBigFile[0]);
				DialogInterface.OnClickListener bigFileListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Removed rather than dismissed, so the next big file builds a new dialog
						// with its own name and size.
						removeDialog(BIG_FILE_DIALOG);
						// Send anyway retries this record without checking it but checks later
						// ones; OK all skips every check; Skip resumes checking from the next
						// record.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							upload(big, InstanceUploaderTask.ACTION_NO_CHECK_FIRST_BIGFILE);
						} else if (which == DialogInterface.BUTTON_NEUTRAL) {
							upload(big, InstanceUploaderTask.ACTION_OK_ALL_BIGFILE);
						} else {
							upload(big + 1, InstanceUploaderTask.ACTION_CHECK_BIGFILE);
						}
					}
				};
				AlertDialog bigFile = new AlertDialog.Builder(this).create();
				bigFile.setTitle(getString(R.string.big_send_file_title));
				bigFile.setMessage(getString(R.string.big_send_file_msg, mBigFile[1], mBigFile[2]));
				bigFile.setCancelable(false);
				bigFile.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.send_anyway), bigFileListener);
				bigFile.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok_all), bigFileListener);
				bigFile.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.sending_form_skip), bigFileListener);
				return bigFile;
			case RESULT_DIALOG:
				String message = "";
				// With 2 sent and 1 failed the combined text is used; with neither, the message
				// starts empty.
				if (totalCountSuccess > 0 && totalCountFailed > 0) {
					message = getString(R.string.upload_uccessful_and_failed, totalCountSuccess, totalCountFailed);
				} else if (totalCountSuccess > 0) {
					message = getString(R.string.upload_all_successful, totalCountSuccess);
				} else if (totalCountFailed > 0) {
					message = getString(R.string.upload_some_failed, totalCountFailed);
				}
				if (totalCountPending > 0) {
					message += getString(R.string.guaranteed_delivery_send_failed_message, totalCountPending);
				}
				if (!results.equals("")) {
					message += getString(R.string.upload_error_details) + results;
				}
				AlertDialog resultDialog = new AlertDialog.Builder(this).create();
				resultDialog.setTitle(getString(R.string.send_result));
				// trim drops the trailing newline left by the last results line.
				resultDialog.setMessage(message.trim());
				resultDialog.setCancelable(false);
				resultDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent in = new Intent();
						// success is true when any run sent at least one record.
						in.putExtra("success", totalCountSuccess > 0);
						setResult(RESULT_OK, in);
						finish();
					}
				});
				return resultDialog;
		}
		return null;
	}
}
