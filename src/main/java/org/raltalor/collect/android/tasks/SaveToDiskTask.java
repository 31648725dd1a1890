/*
 * Runs the save off the UI thread. doInBackground writes the XML under the form's lock, then
 * records the status in the file database. onPostExecute then passes one of the three result codes
 * to the listener.
 */
package org.raltalor.collect.android.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import org.elrovex.core.model.FormDef;
import org.elrovex.model.xform.XFormSerializingVisitor;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.listeners.FormSavedListener;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Writes the record's answers as XML to its path and creates or updates its row, as incomplete (a
 * draft) or complete (ready to send). The answers must have been checked before a complete save.
 */
public class SaveToDiskTask extends AsyncTask<Void, String, Integer> {

	/**
	 * Result codes for savingComplete; SAVED_AND_EXIT replaces SAVED when the task was made with
	 * exit true.
	 */
	public static final int SAVED = 500;
	public static final int SAVE_ERROR = 501;
	public static final int SAVED_AND_EXIT = 504;

	private FormSavedListener mSavedListener;
	private Context mContext;
	private FormDef mForm;
	private String mInstancePath;
	private boolean mMarkCompleted;
	private boolean mExit;
	private String[] mRecordInfo;

	/**
	 * recordInfo: project id, project name, form id, form name, form key and record name, for a
	 * new row.
	 */
	public SaveToDiskTask(Context context, FormDef form, String instancePath, boolean markCompleted, boolean exit,
			String[] recordInfo) {
		mContext = context;
		mForm = form;
		mInstancePath = instancePath;
		mMarkCompleted = markCompleted;
		mExit = exit;
		mRecordInfo = recordInfo;
	}

	public void setFormSavedListener(FormSavedListener fsl) {
		mSavedListener = fsl;
	}

	@Override
	protected Integer doInBackground(Void... nothing) {
		// Holds the form's lock during post-processing and serialization, so other code locking
		// the same FormDef can't change answers midway.
		synchronized (mForm) {
			mForm.postProcessInstance();
			if (!writeInstance(mForm, mInstancePath)) {
				return SAVE_ERROR;
			}
		}
		String status = mMarkCompleted ? FileDbAdapter.STATUS_COMPLETE : FileDbAdapter.STATUS_INCOMPLETE;
		FileDbAdapter fda = new FileDbAdapter(mContext);
		fda.open();
		try {
			// An existing row for the path only gets its new status. recordInfo is read only when
			// no row exists, and it must then hold six entries.
			Cursor c = fda.fetchFilesByPath(mInstancePath, null);
			try {
				if (c.getCount() > 0) {
					fda.updateFile(mInstancePath, status, "");
				} else if (fda.createFile(mInstancePath, FileDbAdapter.TYPE_INSTANCE, status, mRecordInfo[0], mRecordInfo[1],
						mRecordInfo[2], mRecordInfo[3], mRecordInfo[4], mRecordInfo[5]) < 0) {
					// The XML is already on disk at this point; only the row failed.
					return SAVE_ERROR;
				}
			} finally {
				c.close();
			}
		} finally {
			fda.close();
		}
		return mExit ? SAVED_AND_EXIT : SAVED;
	}

	/**
	 * Writes the form's answers as XML to the path, making its folder.
	 */
	public static boolean writeInstance(FormDef form, String path) {
		try {
			// Serialized before the folder is made, so a serialization failure leaves the disk
			// untouched.
			byte[] xml = new XFormSerializingVisitor().serializeInstance(form.getInstance());
			if (!FileUtils.createFolder(new File(path).getParent())) {
				return false;
			}
			FileOutputStream out = new FileOutputStream(path);
			try {
				out.write(xml);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (mSavedListener != null) {
			// Without a listener the result is dropped.
			mSavedListener.savingComplete(result);
		}
	}
}
