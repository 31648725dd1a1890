/*
 * Runs one SendSupportLogTask per service instance: the first start builds and runs it, and later
 * starts are ignored while it exists. The task's background step dumps logcat into the file before
 * handing it to the upload. sendComplete stops the service, and onDestroy detaches and cancels the
 * task.
 */
package com.renvorio.doforms.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.listeners.SendSupportLogListener;
import com.renvorio.doforms.android.tasks.SendSupportLogTask;

import java.io.File;
import java.util.ArrayList;

import org.raltalor.collect.android.logic.GlobalConstants;

/**
 * Sends the support log on its own while the automaticsendlog setting is on: App starts it at the
 * app's start, ServerPreferences starts and stops it through App.getSendLogServiceIntent(). Each start writes the app's log into
 * the current logcat file of LOGCAT_PATH (where the device has logcat), sends that file with
 * SendSupportLogTask and stops.
 */
public class SendSupportLogService extends Service implements SendSupportLogListener {

	private static final String TAG = "SendSupportLogService";

	private SendSupportLogTask mSendSupportLogTask;

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service; binding returns no binder.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start while a task already exists does nothing.
		if (mSendSupportLogTask == null) {
			mSendSupportLogTask = new SendSupportLogTask() {
				@Override
				protected ArrayList<String> doInBackground(String... values) {
					writeLog(values[0]);
					// an empty or missing log is not sent
					return super.doInBackground(new File(values[0]).length() > 0 ? values : new String[0]);
				}
			};
			mSendSupportLogTask.setUploadServer("https://server.example/submissionlog");
			mSendSupportLogTask.setSendSupportLogListener(this);
			mSendSupportLogTask.setActivity(this);
			mSendSupportLogTask.execute(GlobalConstants.LOGCAT_PATH + getString(R.string.app_name) + "_logcat.log");
		}
		// Not sticky: a killed process doesn't restart the service, and the next app start sends
		// again.
		return START_NOT_STICKY;
	}

	/**
	 * Writes the log so far into fileName; without logcat the file stays as it was.
	 */
	private void writeLog(String fileName) {
		try {
			new File(GlobalConstants.LOGCAT_PATH).mkdirs();
			// logcat -d dumps the buffered log and exits, and -f writes it to fileName; waitFor
			// lets the dump finish before the length check.
			Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-f", fileName}).waitFor();
		} catch (Exception e) {
			// Any failure, such as no logcat on the device, is only logged.
			Log.e(TAG, "writeLog: " + e);
		}
	}

	@Override
	public void sendComplete(ArrayList<String> result) {
		Log.i(TAG, "sendComplete " + result);
		stopSelf();
	}

	@Override
	public void onDestroy() {
		if (mSendSupportLogTask != null) {
			// The listener is cleared before cancelling, so the task has no service left to report
			// to.
			mSendSupportLogTask.setSendSupportLogListener(null);
			mSendSupportLogTask.cancel(true);
		}
		super.onDestroy();
	}
}
