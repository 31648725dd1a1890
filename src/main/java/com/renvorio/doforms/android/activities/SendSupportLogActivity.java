/*
 * Collects up to three matching app log or .bak files from LOGCAT_PATH, copies them, zips the
 * copies into a zip file named with a timestamp, deletes the copies and hands the zip path to
 * SendSupportLogTask for upload. The task reports back through sendComplete, which stores the
 * result, rebuilds and shows the result dialog, and deletes the zip. Each dialog is built by id in
 * onCreateDialog, which reads mArrResult, so the result must be stored before RESULT_DIALOG is
 * created. Every close or cancel button shares one listener that stops the task and finishes with
 * RESULT_CANCELED.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.listeners.SendSupportLogListener;
import com.renvorio.doforms.android.tasks.SendSupportLogTask;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.ZipFileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

public class SendSupportLogActivity extends doFormsActivity implements
		SendSupportLogListener {

	/**
	 * Dialog ids passed to showDialog, dismissDialog and removeDialog; onCreateDialog switches on
	 * them.
	 */
	private static final int PROGRESS_DIALOG = 1;
	private static final int INFORM_DIALOG = 2;
	private static final int RESULT_DIALOG = 3;
	private static final int INFORM_DIALOG2 = 4;

	private SendSupportLogTask mSendSupportLogTask = null;
	/**
	 * Result list from the last upload. onCreateDialog reads its first element to choose the
	 * RESULT_DIALOG text and buttons.
	 */
	private ArrayList<String> mArrResult = null;
	private ProgressDialog mProgressDialog;
	private AlertDialog mInformDialog;
	private AlertDialog mResultDialog;
	/**
	 * Zip paths made by the current attempt. The list is cleared at the start of each attempt and
	 * again after sendComplete deletes the files.
	 */
	private List<String> temporaryLogFiles = new ArrayList<String>();	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter is opened only to log the SQLite version. The finally block closes it even
		// when the query throws.
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();
		String version = "";
		try {
			version = fda.getVersionSQLite();
			Log.i("SendSupportLogActivity", "onCreate: " + version);
		} finally {
			fda.closeReadOnly();
		}

		// If a task was carried over and has already finished, its progress dialog is dismissed.
		// dismissDialog throws IllegalArgumentException when that dialog was never shown by this
		// instance, and the catch swallows it.
		mSendSupportLogTask = (SendSupportLogTask) getLastNonConfigurationInstance();

		if (mSendSupportLogTask != null) {
			if (mSendSupportLogTask.getStatus() == AsyncTask.Status.FINISHED) {
				try {
					dismissDialog(PROGRESS_DIALOG);
				} catch (IllegalArgumentException ex) {
					ex.getStackTrace();
				}
			}
		}

		// With no connection, only the inform dialog appears and its Close button ends the
		// activity. Otherwise the upload starts at once.
		if (!CommonUtils.getInstance().isInternetReady(this)) {			
			showDialog(INFORM_DIALOG);
		} else {
			sendSupportLog();
		}
	}

	/**
	 * Runs on the first attempt and again on every Retry from the result dialog. Each run rebuilds
	 * the copies and the zip from the log files present at that moment.
	 */
	void sendSupportLog() {
		temporaryLogFiles.clear();
		File folderSupportLog = new File(GlobalConstants.LOGCAT_PATH);
		// listFiles returns null when the folder is missing or unreadable. A null result and an
		// empty folder both lead to INFORM_DIALOG2.
		File[] filesList = folderSupportLog.listFiles();
		if (filesList == null || filesList.length == 0) {
			Log.e("SendSupportLogActivity", "There is no file to send");
			showDialog(INFORM_DIALOG2);
			return;			
		} else {
			showDialog(PROGRESS_DIALOG);

			List<String> arrayFile = new ArrayList<String>();

			// The sort order decides which files are taken, because the loop stops after
			// COUNTER_MAX (3) copies.
			FileUtils.sortFilesDesc(filesList);

			final int COUNTER_MAX = 3;
			int counter = 0;
			for (int i = 0; i < filesList.length; i++) {
				File file = filesList[i];
				// copy the newest non-empty .log/.bak files of this app
				if ((file.isFile()) && (file.length() > 0)
						&& (file.getName().startsWith(getString(R.string.app_name)))
						&& ((file.getName().endsWith(".log"))
						|| (file.getName().endsWith(".bak")))) {
					Log.d("SendSupportLogActivity", "File " + file.getAbsolutePath());
					// Copies sit beside the originals with a copy_of_ prefix, e.g. appname_1.bak
					// becomes copy_of_appname_1.bak.
					String fullPath = GlobalConstants.LOGCAT_PATH + "copy_of_"
							+ file.getName();

					// the copy of the current logcat file gets its modification time in the name
					if (file.getName().equalsIgnoreCase(getString(R.string.app_name)+"_logcat.log")) {
						SimpleDateFormat simpleTimeFormat = new SimpleDateFormat(
								"yyyy-MM-dd_HH-mm-ss");
						String date = simpleTimeFormat.format(file.lastModified());
						// The extension is cut at the last dot and the timestamp added, e.g.
						// appname_logcat.log becomes
						// copy_of_appname_logcat_<yyyy-MM-dd_HH-mm-ss>.log.
						fullPath = GlobalConstants.LOGCAT_PATH
								+ "copy_of_"
								+ file.getName().substring(0,
										file.getName().lastIndexOf("."))
								+ "_" + date + ".log";
					}

					File newFile = new File(fullPath);

					FileUtils.copyFile(file, newFile);
					arrayFile.add(newFile.getPath());

					counter++;
					if (counter >= COUNTER_MAX) {
						break;
					}
				}
			}

			// Can be empty even when files exist, if none passes the name, size and extension
			// tests.
			if (arrayFile.size() > 0) {
				String urlServer = "https://server.example/submissionlog";
				
				// Named from the current time to the second, e.g.
				// appname_logs_<yyyy-MM-dd_HH-mm-ss>.zip, so each retry writes a new file.
				String zipFilename = GlobalConstants.LOGCAT_PATH + getString(R.string.app_name)+ "_logs_"
						+ new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(Calendar.getInstance().getTime())
						+ ".zip";

				// zip file
				ZipFileUtils.getInstance().zip(
						arrayFile.toArray(new String[arrayFile.size()]),
						zipFilename);

				// add zip file to temporary log files
				temporaryLogFiles.add(zipFilename);				

				// delete the copies once zipped
				for (int i=0; i<arrayFile.size(); i++) {					
					FileUtils.deleteFile(arrayFile.get(i));
				}
				
				// The task receives only the zip path. The listener and activity references are
				// how it reaches sendComplete in this class.
				String[] params = { zipFilename };				
				mSendSupportLogTask = new SendSupportLogTask();
				mSendSupportLogTask.setUploadServer(urlServer);
				mSendSupportLogTask.setSendSupportLogListener(this);
				mSendSupportLogTask.setActivity(this);
				mSendSupportLogTask.execute(params);
			} else {
				Log.e("SendSupportLogActivity", "There is no file to send");
				showDialog(INFORM_DIALOG2);
			}			
		}
	}

	/**
	 * Removing RESULT_DIALOG before showing it forces onCreateDialog to run again and read the new
	 * mArrResult, instead of reusing a dialog cached from an earlier attempt.
	 */
	@Override
	public void sendComplete(ArrayList<String> result) {
		Log.i("SendSupportLogActivity", "sendComplete " + result);
		mArrResult = result;
		
		if(mProgressDialog != null && mProgressDialog.isShowing())
			removeDialog(PROGRESS_DIALOG);
		
		removeDialog(RESULT_DIALOG);
		showDialog(RESULT_DIALOG);
		
		// The zip is deleted whatever the outcome, so a Retry always builds a fresh zip from the
		// logs.
		try {
			// delete temporary log files that send to server if any
			for (int i=0; i<temporaryLogFiles.size(); i++) {
				FileUtils.deleteFile(temporaryLogFiles.get(i));				
			}
		} catch (Exception e) {
			// failures while deleting are ignored
		} finally {
			if(temporaryLogFiles != null)
				temporaryLogFiles.clear();
		}
		CommonUtils.getInstance().setSensorOrientation(this, true);	
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i("SendSupportLogActivity", "onCreateDialog id:" + id);
		AlertDialog mAlertDialog = null;
		
		// Shared by every dialog's close or cancel button. It cancels the upload if a task exists,
		// detaches this activity as the task's listener, and finishes with RESULT_CANCELED.
		DialogInterface.OnClickListener closeButtonOnClickListener = new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(mSendSupportLogTask != null){
					mSendSupportLogTask.cancel(true);
					mSendSupportLogTask.setSendSupportLogListener(null);
				}
				CommonUtils.getInstance().setSensorOrientation(SendSupportLogActivity.this, true);
				SendSupportLogActivity.this.setResult(RESULT_CANCELED, null);
				SendSupportLogActivity.this.finish();
			}
		};
		
		switch (id) {
			case PROGRESS_DIALOG:
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setTitle(getString(R.string.sendsupportlog_title));
				mProgressDialog.setMessage(getString(R.string.please_wait));
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setCancelable(false);
				// setCancelable(false) stops Back from dismissing the dialog, so this Cancel
				// button is the only way out while the upload runs.
				mProgressDialog.setButton(getString(R.string.cancel),
						closeButtonOnClickListener);
				mAlertDialog = mProgressDialog;
				break;
			case INFORM_DIALOG:
				// Both inform dialogs and the result dialog place the no_internet_dialog layout as
				// a custom title. They differ only in the text they set.
				View dialogView = View.inflate(this, R.layout.no_internet_dialog, null);
				ImageView img = (ImageView) dialogView.findViewById(R.id.image);
		        img.setImageResource(android.R.drawable.ic_dialog_info);
		        TextView mTextView = (TextView) dialogView.findViewById(R.id.text);
		        mTextView.setText(getString(R.string.send_error_log_no_internet_msg));
				mInformDialog = new AlertDialog.Builder(this).create();
				mInformDialog.setCancelable(false);
				mInformDialog.setCustomTitle(dialogView);
				mInformDialog.setButton(getString(R.string.close),
						closeButtonOnClickListener);				
						
				mAlertDialog = mInformDialog;
				break;
			case INFORM_DIALOG2:
				View dialogView2 = View.inflate(this, R.layout.no_internet_dialog, null);
				ImageView img2 = (ImageView) dialogView2.findViewById(R.id.image);
				img2.setImageResource(android.R.drawable.ic_dialog_info);
		        TextView mTextView2 = (TextView) dialogView2.findViewById(R.id.text);
		        mTextView2.setText(getString(R.string.send_error_log_no_file));
				mInformDialog = new AlertDialog.Builder(this).create();
				mInformDialog.setCancelable(false);
				mInformDialog.setCustomTitle(dialogView2);
				mInformDialog.setButton(getString(R.string.close),
						closeButtonOnClickListener);

				mAlertDialog = mInformDialog;
				break;
			case RESULT_DIALOG:
				if(mProgressDialog != null && mProgressDialog.isShowing())
					dismissDialog(PROGRESS_DIALOG);
				
				mResultDialog = new AlertDialog.Builder(this).create();
				mResultDialog.setCancelable(false);
				
				View dialogView3 = View.inflate(this, R.layout.no_internet_dialog, null);
				ImageView img3 = (ImageView) dialogView3.findViewById(R.id.image);
		        img3.setImageResource(android.R.drawable.ic_dialog_info);
		        TextView mTextView3 = (TextView) dialogView3.findViewById(R.id.text);
		        mTextView3.setText(getString(R.string.send_error_log_no_internet_msg));
				
				// A result whose first element is present is treated as a failure: "2" and "3"
				// select other messages, and any other value keeps the default text set above. A
				// null or empty list takes the success branch.
				if (mArrResult != null && mArrResult.size() > 0
						&& mArrResult.get(0) != "") {
					if(mArrResult.get(0).equals("2")){
						((TextView) dialogView3.findViewById(R.id.text)).setText(getString(R.string.send_error_log_connection_timeout_msg));
					}else if(mArrResult.get(0).equals("3")){
						((TextView) dialogView3.findViewById(R.id.text)).setText(getString(R.string.send_error_log_no_internet_msg2));
					}
					mResultDialog.setCustomTitle(dialogView3);
					mResultDialog.setButton(getString(R.string.cancel),
							closeButtonOnClickListener);
					// setButton2 puts Retry in the negative button slot, which is why the switch
					// tests BUTTON_NEGATIVE. sendSupportLog then shows the progress dialog again.
					mResultDialog.setButton2(getString(R.string.retry),
							new AlertDialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int i) {
									switch (i) {
									case DialogInterface.BUTTON_NEGATIVE:
										sendSupportLog();										
										break;									
									}
								}
							});
				} else {
					((TextView) dialogView3.findViewById(R.id.text)).setText(getString(R.string.sendsupportlog_successful));
					mResultDialog.setCustomTitle(dialogView3);
					mResultDialog
							.setButton(getString(R.string.ok),
									closeButtonOnClickListener);
				}
				mAlertDialog = mResultDialog;
				break;
		}

		// Null for any id not handled by the switch.
		return mAlertDialog;
	}

}
