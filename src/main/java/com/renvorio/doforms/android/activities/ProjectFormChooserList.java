/*
 * Lets the user pick a project and then one of its forms from two ComboBoxWidget lists filled by
 * FileDbAdapter cursors. Start returns the chosen form's path, ids, names and key to the caller.
 * refreshView rebuilds both lists on every onResume. onPause captures the selected ids, and
 * onSaveInstanceState keeps them across recreation, so the next rebuild can preselect them.
 * Otherwise the lists fall back to defaults: the training form on first launch, or the ids
 * rememberSelection stored in preferences once Start has succeeded.
 */
package com.renvorio.doforms.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.listeners.OnSelectedChangeListener;
import com.renvorio.doforms.android.utilities.CommonUtils;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.widgets.ComboBoxWidget;

public class ProjectFormChooserList extends doFormsActivity {
	/**
	 * Names the preferences file and keys shared by refreshView, which reads them, and
	 * rememberSelection, which writes them.
	 */
	public static final String FIRST_START_PREFS_NAME = "FirstStartPress";
	public static final String KEY_FIRST_START = "firststart";
	public static final String KEY_DEFAULT_PROJECT = "defaultproject";
	public static final String KEY_DEFAULT_FORM = "defaultform";

	private ComboBoxWidget mProjects;
	private ComboBoxWidget mForms;
	/**
	 * Fallback ids refreshView uses for preselection when no current selection was captured.
	 */
	private String mDefaultProjectId = "";
	private String mDefaultFormId = "";
	/**
	 * Ids captured in onPause or restored from saved state; when non-empty they take priority over
	 * the defaults in refreshView.
	 */
	private String mSelectedProjectId = "";
	private String mSelectedFormId = "";
	private static final String SCREEN_PROJECT = "project";
	private static final String SCREEN_FORM = "form";
	private Toast customToast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        Log.i("ProjectFormChooserList", "onCreate");
		super.onCreate(savedInstanceState);

		CommonUtils.getInstance().setdoFormsContentView(this,
				R.layout.project_form_chooser);
		CommonUtils.getInstance().setdoFormsTitle(this,
				this.getString(R.string.enter_data));

		if (savedInstanceState != null) {
			mSelectedProjectId = savedInstanceState.getString(SCREEN_PROJECT);
			mSelectedFormId = savedInstanceState.getString(SCREEN_FORM);
		}

		customToast = new Toast(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
        Log.i("ProjectFormChooserList", "onSaveInstanceState");
        super.onSaveInstanceState(outState);

		outState.putString(SCREEN_PROJECT, mSelectedProjectId);
		outState.putString(SCREEN_FORM, mSelectedFormId);
	}

	/**
	 * Rebuilds the project list, then the form list of the selected project, using one adapter
	 * that the finally block closes. The order matters: defaults must be known before the project
	 * is preselected, and the project must be selected before its forms can be fetched.
	 */
	private void refreshView() {
		mProjects = (ComboBoxWidget) findViewById(R.id.project);
		mForms = (ComboBoxWidget) findViewById(R.id.form);

		FileDbAdapter fda = null;

		try {
			fda = new FileDbAdapter(ProjectFormChooserList.this);
			fda.open();

			SharedPreferences settings = this.getSharedPreferences(
					FIRST_START_PREFS_NAME, 0);
			boolean firstLaunch = settings.getBoolean(KEY_FIRST_START, true);
			// The first-start flag stays true until rememberSelection clears it, so until the user
			// starts a form the training form's project and form are the defaults.
			if (firstLaunch == true) {
				Cursor c = fda.fetchTrainingForm();
				try {
					if (c.getCount() > 0) {
						mDefaultProjectId = c.getString(c
								.getColumnIndex("project_id"));
						mDefaultFormId = c.getString(c
								.getColumnIndex("form_id"));
					}
				} finally {
					c.close();
				}
			} else {
				mDefaultProjectId = settings.getString(KEY_DEFAULT_PROJECT, "");
				mDefaultFormId = settings.getString(KEY_DEFAULT_FORM, "");
			}

			Cursor c = fda.fetchAllProjectsByFile();
			mProjects.setSuggestionSource(this.getString(R.string.project1), c,
					"project_id",
					"project_name");

			// With exactly one project there is nothing to choose, so the project label and combo
			// box are hidden; the lone project is still loaded and drives the form list.
			if (c.getCount() == 1) {
				findViewById(R.id.select_project).setVisibility(View.GONE);
				mProjects.setVisibility(View.GONE);
			}

			if (mSelectedProjectId.equals("") == false) {
				mProjects.setSelectedId(mSelectedProjectId);
			} else {
				mProjects.setSelectedId(mDefaultProjectId);
			}

			// Reloads the form list whenever the project selection changes, with its own read-only
			// adapter closed in finally. cleanUp is called on the form widget before it gets the
			// new cursor.
			mProjects.setOnSelectedChangeListener(new OnSelectedChangeListener() {
				public void OnChange(int selectedIndex) {
					FileDbAdapter fda = new FileDbAdapter(
							ProjectFormChooserList.this);
					try {
						fda.openReadOnly();

						Cursor c = mProjects.getSelectedItem();

						String projectid = c.getString(c
								.getColumnIndex("project_id"));

						Cursor c2 = fda.fetchFormByProject(projectid);

						mForms.cleanUp();
						mForms.setSuggestionSource(
								ProjectFormChooserList.this
										.getString(R.string.form1), c2,
								"form_id",
								"form_name");
					} finally {
						fda.closeReadOnly();
					}
				}
			});

			// Fills the initial form list for whichever project ended up selected; if none is
			// selected, the form list is left unset.
			c = mProjects.getSelectedItem();
			if (c != null) {
				String projectid = c.getString(c
						.getColumnIndex("project_id"));

				c = fda.fetchFormByProject(projectid);

				mForms.setSuggestionSource(
						ProjectFormChooserList.this
								.getString(R.string.form1), c,
						"form_id",
						"form_name");
			}

			if (mSelectedFormId.equals("") == false) {
				mForms.setSelectedId(mSelectedFormId);
			} else {
				mForms.setSelectedId(mDefaultFormId);
			}

			Button startBtn = (Button) this.findViewById(R.id.start_btn);
			startBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Storage checks come first, so nothing is returned while storage is missing
					// or reported full.
					if (FileUtils.isStorageAvailable() == false) {
						showCustomToast(ProjectFormChooserList.this
								.getString(R.string.sd_card_is_not_available));
					} else if (FileUtils.isAvailableSDCardSize() == false) {
						showCustomToast(ProjectFormChooserList.this.getString(
								R.string.sdcard_full, 10));
					} else {
						String formPath = "";
						String projectId = "";
						String projectName = "";
						String formId = "";
						String formName = "";
						String formKey = "";

						// The form cursor row also carries the project columns, so every result
						// extra comes from this single row; with no form selected, Start does
						// nothing.
						Cursor c = mForms.getSelectedItem();
						if (c == null) {
							return;
						}
						c.getString(c
								.getColumnIndex("_id"));
						formPath = c.getString(c
								.getColumnIndex("path"));
						projectId = c.getString(c
								.getColumnIndex("project_id"));
						projectName = c
								.getString(c
										.getColumnIndex("project_name"));
						formId = c.getString(c
								.getColumnIndex("form_id"));
						formName = c.getString(c
								.getColumnIndex("form_name"));
						formKey = c.getString(c
								.getColumnIndex("form_key"));
						Intent i = new Intent();
						i.putExtra("formpath", formPath);
						i.putExtra("project_id", projectId);
						i.putExtra("project_name",
								projectName);
						i.putExtra("form_id", formId);
						i.putExtra("form_name", formName);
						i.putExtra("form_key", formKey);

						// Saved before finishing, so the next time this screen opens it preselects
						// the same project and form.
						rememberSelection(projectId, formId);

						setResult(RESULT_OK, i);
						finish();
					}
				}
			});
		} finally {
			if (fda != null) {
				fda.close();
			}
		}
	}

	/**
	 * Clears the first-start flag on the first successful Start, then stores both ids. commit
	 * writes them synchronously, so they are in place before the activity finishes.
	 */
	private void rememberSelection(String projectId, String formId) {
		SharedPreferences settings = this.getSharedPreferences(
				FIRST_START_PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();

		boolean firstLaunch = settings.getBoolean(KEY_FIRST_START, true);
		if (firstLaunch == true) {
			editor.putBoolean(KEY_FIRST_START, false);
		}

		editor.putString(KEY_DEFAULT_PROJECT, projectId);
		editor.putString(KEY_DEFAULT_FORM, formId);
		editor.commit();
	}

	@Override
	protected void onDestroy() {
        Log.i("ProjectFormChooserList","onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
        Log.i("ProjectFormChooserList","onPause");
		// Reads the selected ids before each widget's cleanUp; a missing selection becomes "",
		// which makes refreshView fall back to the defaults.
		if (mProjects != null) {
			Cursor pc = mProjects.getSelectedItem();
			mSelectedProjectId = pc != null
					? pc.getString(pc.getColumnIndex("project_id")) : "";
			mProjects.cleanUp();
		}

		if (mForms != null) {
			Cursor fc = mForms.getSelectedItem();
			mSelectedFormId = fc != null
					? fc.getString(fc.getColumnIndex("form_id")) : "";
			mForms.cleanUp();
		}
		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
        Log.i("ProjectFormChooserList","onResume");
		// Runs refreshView on every resume, not only on creation, because onPause cleans up both
		// widgets.
		refreshView();
		super.onResume();
	}

	private void showCustomToast(String message) {
		// Inflates a fresh toast_view each time and puts it into the single reused Toast.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.toast_view, null);

		TextView tv = (TextView) view.findViewById(R.id.message);
		tv.setText(message);

		// Cancelling the current toast first replaces it at once instead of queuing the new
		// message behind it.
		if (customToast != null) {
			customToast.cancel();
		}

		customToast.setView(view);
		customToast.setDuration(Toast.LENGTH_SHORT);
		customToast.setGravity(Gravity.CENTER, 0, 0);
		customToast.show();
	}

}
