/*
 * Lets the user choose the app language during first-time setup. The stored language preference
 * (default "en") preselects a radio button, and any button whose code is missing from the
 * language_values array is hidden. Next saves the choice to the default preferences and to a
 * separate private preferences file, then returns RESULT_OK with an action extra. Cancel returns
 * RESULT_CANCELED and stores nothing.
 */
package com.renvorio.doforms.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.util.Arrays;
import java.util.List;

import org.raltalor.collect.android.preferences.ServerPreferences;

public final class SelectLanguageActivity extends doFormsActivity {
	
	private final String tag = "SelectLanguageActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(tag, "onCreate");
		super.onCreate(savedInstanceState);
		CommonUtils.getInstance().setdoFormsContentView(this, R.layout.select_language);
		CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.firsttimesetup));
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to "en" when no language is stored yet, so the English button is preselected
		// on a fresh install.
		String newLanguage = sharedPrefs.getString(ServerPreferences.KEY_LANGUAGE, "en");
		Log.i(tag, "onCreate new KEY_LANGUAGE: "+newLanguage);
		// A stored value other than en, ru or es leaves every button unchecked, and Next then
		// saves "en".
		if (newLanguage.equals("en")) {
			RadioButton chkEn = (RadioButton) findViewById(R.id.radio_language_en);
			chkEn.setChecked(true);
		} else if (newLanguage.equals("ru")) {
			RadioButton chkRu = (RadioButton) findViewById(R.id.radio_language_ru);
			chkRu.setChecked(true);
		} else if (newLanguage.equals("es")){
			RadioButton chkEs = (RadioButton) findViewById(R.id.radio_language_es);
			chkEs.setChecked(true);
		}
		
		// Buttons are hidden with GONE rather than removed, so the findViewById calls in the Next
		// handler still find all three views.
		String[] languages = getResources().getStringArray(R.array.language_values);
		List<String> languagesList = Arrays.asList(languages);
		if(!languagesList.contains("en")){
			findViewById(R.id.radio_language_en).setVisibility(View.GONE);
		}
		if(!languagesList.contains("ru")){
			findViewById(R.id.radio_language_ru).setVisibility(View.GONE);
		}
		if(!languagesList.contains("es")){
			findViewById(R.id.radio_language_es).setVisibility(View.GONE);
		}
		
		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				SelectLanguageActivity.this.setResult(RESULT_CANCELED, null);
				SelectLanguageActivity.this.finish();
			}
		});
		
		Button nextButton = (Button) findViewById(R.id.next_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RadioButton chkEn = (RadioButton) findViewById(R.id.radio_language_en);
				RadioButton chkRu = (RadioButton) findViewById(R.id.radio_language_ru);
				RadioButton chkEs = (RadioButton) findViewById(R.id.radio_language_es);
				// Starts at "en" so that English is saved when no button is checked.
				String selectedLang = "en";
				if(chkEn.isChecked()) 
					selectedLang = "en";
				else if(chkRu.isChecked())
					selectedLang = "ru";
				else if(chkEs.isChecked())
					selectedLang = "es";
				// The same code goes to the default preferences here and to a private file named
				// by KEY_LANGUAGE_CHANGED below. commit() writes synchronously, so both values are
				// stored before the result reaches the caller.
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SelectLanguageActivity.this);
				Log.i(tag, "onClick selected KEY_LANGUAGE: "+selectedLang);
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString(ServerPreferences.KEY_LANGUAGE, selectedLang);
				editor.commit();
				
				SharedPreferences langPrefs = SelectLanguageActivity.this.getSharedPreferences(ServerPreferences.KEY_LANGUAGE_CHANGED, Context.MODE_PRIVATE);
				SharedPreferences.Editor localEiditor = langPrefs.edit();
				localEiditor.putString(ServerPreferences.KEY_LANGUAGE_CHANGED, selectedLang);
				localEiditor.commit();
				
				// The caller gets only RESULT_OK and action=next_back. The chosen language reaches
				// it through the preferences, not through the intent.
				Intent intent = new Intent();
				intent.putExtra("action", "next_back");
				SelectLanguageActivity.this.setResult(RESULT_OK, intent);
				SelectLanguageActivity.this.finish();
			}
		});
	}

}
