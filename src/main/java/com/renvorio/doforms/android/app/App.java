package com.renvorio.doforms.android.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.renvorio.doforms.android.config.Config;
import com.renvorio.doforms.android.utilities.CommonUtils;

import org.raltalor.collect.android.database.FileDbAdapter;

/**
 * The base Application of every App flavour: it keeps the application context for the code that
 * has none at hand and brings the database's files table up to the columns the code uses.
 */
public class App extends Application {

	private static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		CommonUtils.setGlobalContext(mContext);
		// the features of the account recorded at sign-in hold again after a restart
		Config.restorePermission(mContext);
		// the form columns that the files table gained after its create statement
		FileDbAdapter fda = new FileDbAdapter(mContext);
		fda.open();
		fda.addColumnToTable("files", FileDbAdapter.KEY_FORM_VERSION);
		fda.addColumnToTable("files", FileDbAdapter.KEY_FORM_RECORD_NAME);
		fda.close();
	}

	public static Context getContext() {
		return mContext;
	}

	/**
	 * The service that writes the support log and sends it on its own.
	 */
	public Intent getSendLogServiceIntent() {
		return new Intent().setClassName(this, "com.renvorio.doforms.android.services.SendSupportLogService");
	}
}
