/*
 * Runs at process start in a fixed order. It stores the application context statically, hands it
 * to CommonUtils, and restores the account's features into Config. Then it starts the support log
 * service unless that setting was turned off.
 */
package com.renvorio.doforms.android.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.renvorio.doforms.android.config.Config;
import com.renvorio.doforms.android.services.SendSupportLogService;
import com.renvorio.doforms.android.utilities.CommonUtils;

import org.raltalor.collect.android.preferences.ServerPreferences;

/**
 * The base Application of every App flavour: it keeps the application context for the code that
 * has none at hand and starts the automatic support log.
 */
public class App extends Application {

	private static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		// Static, so it lives as long as the process; getContext returns null until this line has
		// run.
		mContext = getApplicationContext();
		CommonUtils.setGlobalContext(mContext);
		// the features of the account recorded at sign-in hold again after a restart
		Config.restorePermission(mContext);
		// the automatic support log (on by default) runs from the start, as Settings starts it when ticked
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ServerPreferences.KEY_AUTOSENDSUPPORTLOG, true)) {
			// The service sends once and stops, so each app start sends one log.
			startService(getSendLogServiceIntent());
		}
	}

	public static Context getContext() {
		return mContext;
	}

	/**
	 * The service that writes the support log and sends it on its own.
	 */
	public Intent getSendLogServiceIntent() {
		return new Intent(this, SendSupportLogService.class);
	}
}
