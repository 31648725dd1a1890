/*
 * Keeps the app's resources in the language saved in preferences. Subclasses call onCreate and
 * onConfigurationChanged, and both run setLocalLanguage, which only pushes a new locale when the
 * saved code differs from the current one. restartActivity relaunches an activity with its own
 * intent so its strings are loaded again.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.renvorio.doforms.android.app.App;

import java.util.Locale;

import org.raltalor.collect.android.preferences.ServerPreferences;

public class doFormsActivity extends Activity {
	private static final String TAG = "doFormsActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
		// Runs before subclasses set their content view, since they call super.onCreate first.
		setLocalLanguage(this);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(TAG, "onConfigurationChanged " + newConfig.orientation);
		super.onConfigurationChanged(newConfig);
		// Reapplied after each configuration change so the saved language stays in effect.
		setLocalLanguage(this);
	}
	/**
	 * Set the default locale language to the language stored in the app preferences
	 * 
	 * @param ctx
	 */
	final static public void setLocalLanguage(Context ctx) {
		SharedPreferences sharedPrefs = ctx.getSharedPreferences(ServerPreferences.KEY_LANGUAGE_CHANGED,	Activity.MODE_PRIVATE);

		// The same constant names both the preferences file and the key inside it, and "en" is
		// used when nothing is saved.
		String l = sharedPrefs.getString(ServerPreferences.KEY_LANGUAGE_CHANGED, "en");
		String systemLang = App.getContext().getResources().getConfiguration().locale.getLanguage();
		
		Log.i(TAG, "setLocalLanguage system: " + systemLang +", app: " + l + (systemLang.equals(l)?" NOT SET":" SET"));
		// Equal codes skip the update, e.g. current "en" and saved "en" leave the configuration
		// untouched.
		if (!systemLang.equals(l)) {
			setLocalLanguage(ctx, l);
		}
	}	
	/**
	 * Force to set the local language with the input language string 
	 * 
	 * @param ctx
	 * @param languageToLoad
	 */
	public final static void setLocalLanguage(Context ctx, String languageToLoad) {
		Locale locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		App.getContext().getResources().updateConfiguration(config, App.getContext().getResources().getDisplayMetrics());
	}
	static public void restartActivity(Activity ctx){
		Log.i(TAG, "restartActivity");
		Intent intent = ctx.getIntent();
		// Starts a new instance from the same intent before finishing this one, so the screen is
		// rebuilt with the current locale's resources.
		ctx.startActivity(intent);
		ctx.finish();
	}
}
