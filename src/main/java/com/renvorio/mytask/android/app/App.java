/*
 * Configures the mytask variant: after the base application's onCreate it keeps itself as a static
 * context, roots the app files at /sdcard/mytask/, and replaces the form-entry, tablet form-entry
 * and project-chooser intent actions with this package's names.
 */
package com.renvorio.mytask.android.app;

import android.content.Context;

import com.renvorio.doforms.android.utilities.CommonConsts;

import org.raltalor.collect.android.logic.GlobalConstants;

public class App extends com.renvorio.doforms.android.app.App {
	private static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		
		// Set app path's to mytask
		GlobalConstants.APP_PATH = "/sdcard/mytask/";

		// Update odk paths
		GlobalConstants.updatePaths();

		// Change intent strings
		CommonConsts.INTENT_FORM_ENTRY = "com.renvorio.mytask.android.action.FormEntry";
		CommonConsts.INTENT_FORM_TABLET_ENTRY = "com.renvorio.mytask.android.tablet.action.FormEntry";
		CommonConsts.INTENT_PROJECT_FORM_CHOOSER_ENTRY = "com.renvorio.mytask.android.action.ProjectFormChooser";
	}
	
	public static Context getContext()
	{
		// Null until onCreate has run.
		return mContext;
	}
}
