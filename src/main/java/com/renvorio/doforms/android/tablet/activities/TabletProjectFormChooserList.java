/*
 * Lets a tablet user pick a form within a project, then returns that pick to the caller as the
 * activity result. onCreate wires a list view and a grid view whose click handlers do the same
 * work, and builds the project-choice adapter. It then restores the current project and form from
 * the saved state or from the "FirstStartPress" preferences. onResume loads that project's forms
 * into whichever view the form list appearance preference selects. The fields mDefaultProjectId
 * and mDefaultFormId are the shared state: the change-project dialog rewrites the project and
 * reloads the forms, and a tapped form is written back to preferences before finishing.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.views.doFormsSimpleCursorAdapter;
import com.renvorio.doforms.android.views.doFormsSimpleCursorAdapter2;

import java.util.ArrayList;

import org.raltalor.collect.android.activities.MainMenuActivity;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.utilities.FileUtils;

public class TabletProjectFormChooserList extends doFormsActivity {

	/**
	 * Keys in the "FirstStartPress" preferences file holding the last chosen project and form ids;
	 * loadFormList reads the same entries through matching literal strings.
	 */
	public static final String KEY_DEFAULT_PROJECT = "defaultproject";
	public static final String KEY_DEFAULT_FORM = "defaultform";

	private final String mTag = "TabletProjectFormChooserList";
	private ListView mListView;
	private GridView mGridView;
	/**
	 * Bundle keys that carry the project id, form id and title text through onSaveInstanceState
	 * back into onCreate.
	 */
	private final static String SCREEN_PROJECT = "project";
	private final static String SCREEN_FORM = "form";
	private final static String SCREEN_STATUS = "status";
	/**
	 * Empty until restored; an empty project id matches no project row, so getRememberSelection
	 * falls back to the first project.
	 */
	private String mDefaultProjectId = "";
	private String mDefaultFormId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_chooser_list);
		mListView = (ListView) findViewById(R.id.listview);
		// Reads every column from the adapter's cursor at the tapped position, copies them into
		// the result intent, stores the selection, then finishes.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("rawtypes")
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				// get Cursor of selected item
				Cursor c = (Cursor) ((Adapter) parent.getAdapter())
						.getItem(position);
				String formPath = c.getString(c.getColumnIndex("path"));
				String projectId = c.getString(c.getColumnIndex("project_id"));
				String projectName = c.getString(c
						.getColumnIndex("project_name"));
				String formId = c.getString(c.getColumnIndex("form_id"));
				String formName = c.getString(c.getColumnIndex("form_name"));
				String formKey = c.getString(c.getColumnIndex("form_key"));
				Intent i = new Intent();
				i.putExtra("formpath", formPath);
				// pass data info of selected item
				i.putExtra("project_id", projectId);
				i.putExtra("project_name", projectName);
				i.putExtra("form_id", formId);
				i.putExtra("form_name", formName);
				i.putExtra("form_key", formKey);

				// remember the selection
				rememberSelection(projectId, formId);
				// The result intent hands the form path and ids back to the activity that started
				// this one.
				setResult(RESULT_OK, i);
				finish();
			}
		});
		// The grid is shown at first; loadFormList later swaps visibility according to the
		// appearance preference.
		mGridView = (GridView) findViewById(R.id.gridview);
		mGridView.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);

		// Duplicates the list handler, so any change to the extras must be made in both places.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("rawtypes")
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				Cursor c = (Cursor) ((Adapter) parent.getAdapter())
						.getItem(position);
				String formPath = c.getString(c.getColumnIndex("path"));
				String projectId = c.getString(c.getColumnIndex("project_id"));
				String projectName = c.getString(c
						.getColumnIndex("project_name"));
				String formId = c.getString(c.getColumnIndex("form_id"));
				String formName = c.getString(c.getColumnIndex("form_name"));
				String formKey = c.getString(c.getColumnIndex("form_key"));

				Intent i = new Intent();

				// get path of selected item
				i.putExtra("formpath", formPath);
				// pass data info of selected item
				i.putExtra("project_id", projectId);
				i.putExtra("project_name", projectName);
				i.putExtra("form_id", formId);
				i.putExtra("form_name", formName);
				i.putExtra("form_key", formKey);

				// remember the selection
				rememberSelection(projectId, formId);

				setResult(RESULT_OK, i);
				finish();
			}
		});

		// Must run before the project dialog can open, because it sets mProjectApdater; with fewer
		// than two projects that adapter stays unset and the button is disabled.
		loadProjectList();

		// On recreation the saved ids and title win; otherwise defaults come from preferences or
		// from the training form.
		if (savedInstanceState != null) {
			mDefaultProjectId = savedInstanceState
					.getString(SCREEN_PROJECT);
			mDefaultFormId = savedInstanceState
					.getString(SCREEN_FORM);
			setStatus(savedInstanceState.getString(SCREEN_STATUS));
          } else {
			// restore the remembered selection
			getRememberSelection();
		}
		
		Button changeProjectButton = (Button) findViewById(R.id.change_project_button);
		changeProjectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(TabletProjectFormChooserList.this);
				builder.setTitle(getString(R.string.project1));
				
			    // Finds the row of the current project so the dialog pre-checks it, for example
			    // selectedId 2 when it is the third row; -1 leaves nothing checked.
			    int selectedId = -1;
			    for (int i = 0; i < mProjectApdater.getCount(); ++i) {
			        Cursor c = (Cursor) mProjectApdater.getItem(i);
			        String projectId = c.getString(c.getColumnIndex("project_id"));	
			        if (projectId.equals(mDefaultProjectId)) {
			        	selectedId = i;
			        	break;
			        }
			    }
			    
				// Choosing a project dismisses the dialog, makes that project current, reloads its
				// forms and shows its name in the title; mDefaultFormId is left as it was.
				builder.setSingleChoiceItems(mProjectApdater, selectedId, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	dialog.dismiss();
						Cursor c = (Cursor) mProjectApdater.getItem(which);
						mDefaultProjectId = c.getString(c.getColumnIndex("project_id"));	
						loadFormList(mDefaultProjectId);
						setStatus(getString(R.string.project_status, c.getString(c.getColumnIndex("project_name"))));
				    }
				});
				AlertDialog mDialog = builder.create();
				mDialog.show();
			}
		});
		
		// When settings close, onResume reloads the forms, so a changed list appearance takes
		// effect on return.
		Button setupButton = (Button) findViewById(R.id.setting_button);
		setupButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// bring up settings activity
				Intent i = new Intent(TabletProjectFormChooserList.this,
						ServerPreferences.class);
				startActivity(i);
			}
		});

		Button exitButton = (Button) findViewById(R.id.exit_button);
		exitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finishes with MainMenuActivity.RESULT_EXIT and no data, distinct from the
				// RESULT_OK path used when a form is picked.
				setResult(MainMenuActivity.RESULT_EXIT, null);
				finish();
			}
		});
	}
	/**
	 * Adapter over all projects for the change-project dialog; it is set only when at least two
	 * projects exist.
	 */
	SimpleCursorAdapter mProjectApdater;
	/**
	 * The title text view doubles as the status display; getStatus reads it back so it can be
	 * saved across recreation.
	 */
	private void setStatus(String status) {
		 TextView view = (TextView) findViewById(R.id.title_text);
		 view.setText(status);
	}
	private String getStatus() {
		 TextView view = (TextView) findViewById(R.id.title_text);
		 return view.getText().toString();
	}
	private void loadProjectList() {
		// adapter for the project choice dialog
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();
		Cursor c = fda.fetchAllProjectsByFile();
		startManagingCursor(c);
		// With zero or one project the cursor is closed at once and the change-project button is
		// disabled.
		if (c.getCount() >= 2) {
			String[] data = new String[] { "project_name", "project_id" };
			mProjectApdater = new SimpleCursorAdapter(this,
					R.layout.simple_list_item_single_choice, c, data, new int[] {
							android.R.id.text1, android.R.id.text2 });
			findViewById(R.id.change_project_button).setEnabled(true);
		} else {
			c.close();
			findViewById(R.id.change_project_button).setEnabled(false);
		}

        // Detaching the cursor from the activity leaves its lifetime with the adapter rather than
        // the activity.
        stopManagingCursor(c);
		fda.closeReadOnly();
	}
	/**
	 * Clears old cursors, then queries the forms of projectId and binds them to the grid or the
	 * list; the first value of form_list_appearance_values, which is also the default, selects the
	 * grid.
	 */
	private void loadFormList(String projectId) {
		
		// CursorAdapter.changeCursor(null) closes each adapter's previous cursor, so repeated
		// loads from onResume and the project dialog do not leave cursors open.
		releaseFormCursor(mGridView);
		releaseFormCursor(mListView);
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();
		Cursor c = fda.fetchFormByProject(projectId);
		startManagingCursor(c);
		String[] data = new String[] { "form_name", "path" };
		SharedPreferences sharedPrefs = PreferenceManager
		.getDefaultSharedPreferences(this);
		String[] values = getResources().getStringArray(
						R.array.form_list_appearance_values);
		String choiceType = sharedPrefs.getString(
				ServerPreferences.KEY_FORM_LIST_APPEARANCE,values[0]);

		// These literal keys match KEY_DEFAULT_PROJECT and KEY_DEFAULT_FORM; the stored form is
		// highlighted only when both the current project and the current form equal the stored
		// ones.
		SharedPreferences settings = getSharedPreferences("FirstStartPress", 0);
		String rememberdProjectId = settings.getString("defaultproject", "");
		String rememberdFormId = settings.getString("defaultform", "");
		// for grid layout
		if (choiceType.equals(values[0])) {
			int[] view = new int[] { R.id.form_name_text, R.id.form_thumbnail_image };
			doFormsSimpleCursorAdapter mApdater = new doFormsSimpleCursorAdapter(this,
					R.layout.tablet_form_grid, c, data, view);
			stopManagingCursor(c);
			mGridView.setAdapter(mApdater);
			mGridView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			
			// remember the selection
			if (rememberdProjectId.equals(mDefaultProjectId) && rememberdFormId.equals(mDefaultFormId)) {
				mApdater.selectedFormId = mDefaultFormId;
				// Returns the zero-based row or -1, and leaves the cursor moved to where the scan
				// stopped.
				int n = getPostionByFormId(c, mDefaultFormId);
				mGridView.setSelection(n);
			}
      } else {
			doFormsSimpleCursorAdapter2 mApdater = new doFormsSimpleCursorAdapter2(this,
					android.R.layout.simple_list_item_1, c, data, new int[] {
							android.R.id.text1, android.R.id.text2 });
			stopManagingCursor(c);
			mListView.setAdapter(mApdater);
			mListView.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
			mListView.setFocusable(true);
			mListView.setFocusableInTouchMode(true);
			
			// remember the selection
			if (rememberdProjectId.equals(mDefaultProjectId) && rememberdFormId.equals(mDefaultFormId)) {
				mApdater.selectedFormId = mDefaultFormId;
				int n = getPostionByFormId(c, mDefaultFormId);
				// The list scrolls to the row before the remembered one; a form at position 4
				// gives setSelection(3).
				mListView.setSelection(n-1);
			}
		}
		
		fda.closeReadOnly();
	}
	
	/**
	 * Only CursorAdapter instances are detached; a view with no adapter yet fails the instanceof
	 * test, so the first load does nothing here.
	 */
	private void releaseFormCursor(AdapterView<?> view) {
		if (view.getAdapter() instanceof CursorAdapter) {
			((CursorAdapter) view.getAdapter()).changeCursor(null);
		}
	}

	/**
	 * Scans from the first row and returns the position of the first row whose form_id equals
	 * formId, or -1 when none does.
	 */
	public int getPostionByFormId(Cursor c, String formId) {
		int retId = -1;
		c.moveToFirst();
		while (!c.isAfterLast()) {
			String searchId = c.getString(c.getColumnIndex("form_id"));
			if (searchId.equals(formId)) {
				retId = c.getPosition();
				break;
			}
			c.moveToNext();
        }
		return retId;
	}

	/**
	 * Before any form has been picked ("firststart" still true) the training form supplies the
	 * defaults; afterwards the stored ids do. The project is then checked against the project
	 * list, and the title is set.
	 */
	private void getRememberSelection() {
		SharedPreferences settings = getSharedPreferences("FirstStartPress", 0);
		if (settings.getBoolean("firststart", true)) {
			FileDbAdapter fda = new FileDbAdapter(this);
			fda.openReadOnly();
			
			Cursor c = fda.fetchTrainingForm();
			startManagingCursor(c);
			
			if (c.getCount() > 0) {
				mDefaultProjectId = c.getString(c.getColumnIndex("project_id"));
				mDefaultFormId = c.getString(c.getColumnIndex("form_id"));
				c.close();
			}
			else {
				c.close();
			}
			
			stopManagingCursor(c);

			fda.closeReadOnly();
		}
		else {
			mDefaultProjectId = settings.getString(KEY_DEFAULT_PROJECT, "");
			mDefaultFormId = settings.getString(KEY_DEFAULT_FORM, "");
		}

		// get first item project
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();
		Cursor c = fda.fetchAllProjectsByFile();
		startManagingCursor(c);
		c.moveToFirst();
		String firstPrj = "";
		String firstPrjName = "";
		boolean bFound = false;
		String prjName = "";
		// The loop stops at the matching project; otherwise the first row's id and name are kept
		// as a fallback. With projects A, B and C and a stored B, it breaks on B and prjName is
		// B's name; with a stored Z it runs off the end, and A becomes current.
		while (!c.isAfterLast()) {
			String searchId = c.getString(c.getColumnIndex("project_id"));
			prjName = c.getString(c.getColumnIndex("project_name"));
			if (firstPrj.equals("")) {
				firstPrj = searchId;
				firstPrjName = prjName;
			}
			if (searchId.equals(mDefaultProjectId)) {
				bFound = true;
				break;
			}
			c.moveToNext();
        }
		
        stopManagingCursor(c);
		fda.closeReadOnly();
		
		// get first project
		if (!bFound) {
			mDefaultProjectId = firstPrj;
			setStatus(getString(R.string.project_status, firstPrjName));
		}
		else {
			setStatus(getString(R.string.project_status, prjName));
		}
	}

	/**
	 * The first pick clears "firststart", so later starts use the stored ids instead of the
	 * training form; commit writes synchronously before finish runs.
	 */
	private void rememberSelection(String projectId, String formId) {
		// remember the selection
		SharedPreferences settings = getSharedPreferences("FirstStartPress", 0);
		SharedPreferences.Editor editor = settings.edit();
		if (settings.getBoolean("firststart", true)) {
			editor.putBoolean("firststart", false); // only once to call this function
		}
		editor.putString(KEY_DEFAULT_PROJECT, projectId);
		editor.putString(KEY_DEFAULT_FORM, formId);
		editor.commit();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		//if no data exists then exit this screen
		ArrayList<String> forms = FileUtils.getFilesAsArrayList(GlobalConstants.FORMS_PATH);
		// A missing or empty forms folder finishes the screen, but finish does not return early,
		// so loadFormList below still runs.
		if(forms == null || (forms != null && forms.size() == 0)) {
			finish();
		}		
		//refresh the form list in the case there is new deployment
		loadFormList(mDefaultProjectId);

		// Locks to portrait when CommonUtils reports portrait mode and isSystemAutoLockScreen is
		// false; otherwise orientation follows the sensor.
		if (CommonUtils.getInstance().isPortraitMode(TabletProjectFormChooserList.this) && !CommonUtils.getInstance().isSystemAutoLockScreen(TabletProjectFormChooserList.this)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		CommonUtils.getInstance().setdoFormsHeader(this);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written under the same keys that onCreate reads when savedInstanceState is not null.
		outState.putString(SCREEN_PROJECT, mDefaultProjectId);
		outState.putString(SCREEN_FORM, mDefaultFormId);
		outState.putString(SCREEN_STATUS, getStatus());
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only results that were not cancelled are passed on to the superclass.
		if (resultCode != RESULT_CANCELED) {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
}
