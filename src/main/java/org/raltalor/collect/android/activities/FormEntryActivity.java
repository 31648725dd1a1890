/*
 * Android screen that runs one form session: onCreate starts FormLoaderTask, loadingComplete takes
 * the controller it produces, and from then on the controller's index decides which single view
 * the panel shows. Navigation by swipe, button, menu or hierarchy result saves the panel's answer
 * through saveCurrentAnswer before moving the index and rebuilding the view with createView and
 * showView. Saving runs in SaveToDiskTask and ends in savingComplete, and a timer writes backup
 * copies in between. The controller lives in a static field and the form is also written to a
 * cache file, so a recreated screen can pick the session up again.
 */
package org.raltalor.collect.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.SketchActivity;
import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.views.QuestionNavigation;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.condition.Triggerable;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.util.externalizable.PrototypeFactory;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xform.util.XFormAnswerDataParser;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.listeners.FormLoaderListener;
import org.raltalor.collect.android.listeners.FormSavedListener;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.logic.PropertyManager;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.tasks.FormLoaderTask;
import org.raltalor.collect.android.tasks.SaveToDiskTask;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.utilities.GestureDetector;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.AutoCompleteWithBarcodeWidget;
import org.raltalor.collect.android.widgets.GeoPointWidget;
import org.raltalor.collect.android.widgets.ILookupWidget;
import org.raltalor.collect.android.widgets.ImageWidget;

/**
 * The phone's form screen, and the base of the tablet's: loads a form or a saved record, shows one
 * question at a time and saves the record.
 */
public class FormEntryActivity extends doFormsActivity implements FormLoaderListener, FormSavedListener {

	private static final String TAG = "FormEntryActivity";

	/**
	 * The controller of the form being filled in, shared with the widgets and lookups.
	 */
	public static FormEntryController mFormEntryController;

	/**
	 * The direction a new view comes in from.
	 */
	public enum AnimationType {
		LEFT, RIGHT, FADE
	}

	/**
	 * Keys of both the starting intent's extras and the saved state; onCreate reads the same keys
	 * from whichever bundle it has.
	 */
	public static final String KEY_FORMPATH = "formpath";
	public static final String KEY_INSTANCEPATH = "instancepath";
	public static final String KEY_PROJECT_ID = "project_id";
	public static final String KEY_PROJECT_NAME = "project_name";
	public static final String KEY_FORM_ID = "form_id";
	public static final String KEY_FORM_NAME = "form_name";
	public static final String KEY_FORM_KEY = "form_key";
	/**
	 * Read with get and toString in onCreate, so the row id may arrive as a number or as text;
	 * saved state stores it back as text.
	 */
	public static final String KEY_ID = "_id";

	protected static final int PROCESSING_DIALOG_DELAY = 100;
	/**
	 * Dialog ids for showDialog and onCreateDialog; they share no space with the menu ids below.
	 */
	private static final int PROGRESS_DIALOG = 1;
	private static final int SAVING_DIALOG = 2;
	protected static final int SAVE_AND_SEND_DIALOG = 9;
	protected static final int PROCESSING_DIALOG = 13;

	/**
	 * Request code for the hierarchy screen; onActivityResult tells its result apart from the
	 * capture results by this value.
	 */
	private static final int HIERARCHY_ACTIVITY = 20;
	/**
	 * doMenuAction switches on these together with FormHierarchyActivity's ids, so the values must
	 * stay distinct from those; a clash is a compile error in that switch.
	 */
	private static final int MENU_CLEAR = 10;
	private static final int MENU_DELETE_REPEAT = 11;
	private static final int MENU_HIERARCHY = 12;
	private static final int MENU_JUMP_BEGINNING = 13;
	private static final int MENU_JUMP_END = 14;
	private static final int MENU_REMEMBER = 15;
	/**
	 * Preference file of remembered answers, keyed by form id plus the question's reference text.
	 */
	private static final String REMEMBER_PREFS_NAME = "RememberAnswer";
	/**
	 * File name under GlobalConstants.CACHE_PATH that serializeFormDef writes and
	 * deserializeFormDef reads.
	 */
	private static final String SAVED_FORMDEF = "savedformdef";

	/**
	 * null until a form is loaded or restored; onResume, onPrepareOptionsMenu, showView and the
	 * autosave check it before use.
	 */
	protected FormEntryModel mFormEntryModel;
	/**
	 * onPostCreate rebuilds and shows a restored form only while this is true.
	 */
	protected boolean mbSingleWidget = true;
	protected View mCurrentView;
	protected String mInstancePath;
	protected String mFormPath;
	protected String mFormName;
	protected String mKeyId;
	protected String mProjectId;
	protected String mProjectName;
	protected String mFormId;
	protected String mFormKey;
	/**
	 * Filled from CommonUtils.getStoreIdValue once the form has loaded.
	 */
	protected String mStoreId = "";
	/**
	 * Set by processActionJumpTo to the index it jumped to.
	 */
	protected FormIndex mIndexForAction;
	protected FormIndex mCurrentIndex;
	protected boolean bExecuteAutoStamp = true;
	/**
	 * true after action 6, so validateAnswers stops at mCurrentIndex; the menu's save-and-send
	 * sets it false for a full check.
	 */
	protected boolean bSaveAndSendCheckUntilCurrent = false;
	/**
	 * Non-null while a save runs; swipes and autosave backups are held off until savingComplete
	 * clears it.
	 */
	protected SaveToDiskTask mSaveToDiskTask;
	/**
	 * true while the add-repeat dialog is open, which blocks swipes.
	 */
	protected boolean mRepeatShow = false;
	/**
	 * Set by a swipe, cleared on each new touch and when the repeat dialog is answered.
	 */
	protected boolean mBeenSwiped = false;
	protected Date startTouch = new Date();

	private FormLoaderTask mFormLoaderTask;
	private GestureDetector mGestureDetector;
	private AlertDialog mAlertDialog;
	/**
	 * Set when onCreate got a saved state; onPostCreate uses it to restore instead of waiting for
	 * the loader.
	 */
	private boolean mRestored = false;
	/**
	 * Remembered from the call that started the save, so savingComplete knows whether to open the
	 * uploader.
	 */
	private boolean mSendAfterSave = false;
	/**
	 * Time of the last press isPressable accepted; 0 lets the first press through.
	 */
	private long mLastPress = 0;
	private Handler mAutoSaveHandler = new Handler();
	/**
	 * Each run writes a backup and reposts itself through startAutoSave, so one run repeats at the
	 * configured interval until it is removed.
	 */
	private Runnable mAutoSave = new Runnable() {
		public void run() {
			saveBackupInstance();
			startAutoSave();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtils.getInstance().setdoFormsContentView(this, R.layout.form_entry);
		// The saved state wins over the intent, so a recreated screen keeps the paths chosen by
		// the first run, including an instance path that loadingComplete generated.
		Bundle b = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		if (b != null) {
			mFormPath = b.getString(KEY_FORMPATH);
			mInstancePath = b.getString(KEY_INSTANCEPATH);
			mProjectId = b.getString(KEY_PROJECT_ID);
			mProjectName = b.getString(KEY_PROJECT_NAME);
			mFormId = b.getString(KEY_FORM_ID);
			mFormName = b.getString(KEY_FORM_NAME);
			mFormKey = b.getString(KEY_FORM_KEY);
			// get with toString instead of getString, so a non-String id from the intent still
			// gives a value.
			Object id = b.get(KEY_ID);
			mKeyId = id == null ? null : id.toString();
		}
		CommonUtils.getInstance().setdoFormsTitle(this, mFormName == null ? "" : mFormName);
		mGestureDetector = new GestureDetector();
		initQuestionNavigation();

		if (savedInstanceState == null) {
			// A fresh start drops any controller left in the static field by an earlier screen, so
			// it can't be shown before the loader finishes.
			mFormEntryController = null;
			// the device properties that a new record preloads (deviceid and the like)
			org.elrovex.core.services.PropertyManager.setPropertyManager(new PropertyManager(getApplicationContext()));
			mFormLoaderTask = new FormLoaderTask();
			mFormLoaderTask.setFormLoaderListener(this);
			mFormLoaderTask.execute(mFormPath, mInstancePath, null);
			// The progress dialog stays until loadingComplete removes it.
			showDialog(PROGRESS_DIALOG);
		} else {
			mRestored = true;
			// The static field outlives the screen while the process lives, so a rotation reuses
			// the controller without reloading.
			if (mFormEntryController != null) {
				mFormEntryModel = mFormEntryController.getModel();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (mRestored && mFormEntryModel == null && mbSingleWidget) {
			// the process ended since: the form as serializeFormDef kept it (the tablet has read it
			// in its onCreate and shows the form view)
			FormDef fd = deserializeFormDef();
			if (fd != null) {
				mFormEntryController = new FormEntryController(new FormEntryModel(fd));
				mFormEntryModel = mFormEntryController.getModel();
			}
		}
		// The view tree is not restored, so the current event is built again from the controller.
		if (mRestored && mFormEntryModel != null && mbSingleWidget) {
			refreshCurrentView();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// the question is built again from the form when the screen is made again
		saveCurrentAnswer(false);
		// Without a model there is nothing to keep, and deleting the file keeps a form from an
		// earlier screen from being read back.
		if (mFormEntryModel != null) {
			serializeFormDef();
		} else {
			new File(GlobalConstants.CACHE_PATH + SAVED_FORMDEF).delete();
		}
		outState.putString(KEY_FORMPATH, mFormPath);
		outState.putString(KEY_INSTANCEPATH, mInstancePath);
		outState.putString(KEY_PROJECT_ID, mProjectId);
		outState.putString(KEY_PROJECT_NAME, mProjectName);
		outState.putString(KEY_FORM_ID, mFormId);
		outState.putString(KEY_FORM_NAME, mFormName);
		outState.putString(KEY_FORM_KEY, mFormKey);
		outState.putString(KEY_ID, mKeyId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// again after a rotation or the settings: the interval may have changed
		if (mFormEntryModel != null) {
			startAutoSave();
		}
	}

	@Override
	protected void onDestroy() {
		// A pending autosave must not run against a destroyed screen.
		mAutoSaveHandler.removeCallbacks(mAutoSave);
		if (mFormLoaderTask != null) {
			// Detaching the listeners keeps a task that finishes later from calling into this
			// screen.
			mFormLoaderTask.setFormLoaderListener(null);
		}
		if (mSaveToDiskTask != null) {
			mSaveToDiskTask.setFormSavedListener(null);
		}
		super.onDestroy();
	}

	/**
	 * Wires the four buttons of the navigation bar, if the layout has one; all of them save before
	 * moving.
	 */
	private void initQuestionNavigation() {
		QuestionNavigation qn = (QuestionNavigation) findViewById(R.id.question_navigation);
		if (qn == null) {
			return;
		}
		qn.findViewById(R.id.next_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showNextView();
			}
		});
		qn.findViewById(R.id.prev_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showPreviousView();
			}
		});
		qn.findViewById(R.id.up_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				FormIndex up = getUpIndex();
				// The answer must pass its checks before leaving the question.
				if (up != null && saveCurrentAnswer(true)) {
					mFormEntryController.jumpToIndex(up);
					// The up index is a group or repeat start, which isn't shown, so the step
					// lands on the first shown question inside it.
					showView(createView(stepToShownEvent(true, true)), AnimationType.LEFT);
				}
			}
		});
		qn.findViewById(R.id.down_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				FormIndex down = getDownIndex();
				if (down != null && saveCurrentAnswer(true)) {
					mFormEntryController.jumpToIndex(down);
					showView(createView(stepToShownEvent(true, true)), AnimationType.RIGHT);
				}
			}
		});
	}

	/**
	 * Up: the start of the group or repeat the question is in.
	 */
	private FormIndex getUpIndex() {
		FormIndex fi = mFormEntryModel.getFormIndex();
		// Only a question nested at least one level deep has an enclosing group; at top level or
		// on other events there is no up.
		if (mFormEntryModel.getEvent() != FormEntryController.EVENT_QUESTION || fi.isTerminal()) {
			return null;
		}
		// The index with its terminal level removed, i.e. the enclosing group's index.
		return stepIndexOut(fi);
	}

	/**
	 * Down: the first place after the group or repeat the question is in.
	 */
	private FormIndex getDownIndex() {
		FormIndex up = getUpIndex();
		if (up == null) {
			return null;
		}
		FormIndex fi = mFormEntryModel.getFormIndex();
		// Increments from the current question until the index leaves the form or is no deeper
		// than the enclosing group: for a question at depth 3 in a group at depth 2, the first
		// index at depth 2 or less after it.
		do {
			fi = mFormEntryModel.getForm().incrementIndex(fi);
		} while (fi.isInForm() && fi.getDepth() > up.getDepth());
		return fi;
	}

	private FormIndex stepIndexOut(FormIndex index) {
		// The terminal level is the one dropped, so a single-level index gives null.
		if (index.isTerminal()) {
			return null;
		}
		// Rebuilds the chain level by level with every level of index except the last.
		return new FormIndex(stepIndexOut(index.getNextLevel()), index);
	}

	// ---- loading

	public void loadingComplete(Object result) {
		// The loader is done either way, so the dialog goes and the task reference is released.
		removeDialog(PROGRESS_DIALOG);
		mFormLoaderTask = null;
		// A FormEntryController means success; anything else is an error.
		if (result instanceof FormEntryController) {
			mFormEntryController = (FormEntryController) result;
			mFormEntryModel = mFormEntryController.getModel();
			FormDef fd = mFormEntryModel.getForm();
			// An intent without a form name takes the form's own title.
			if (mFormName == null) {
				mFormName = mFormEntryModel.getFormTitle();
			}
			if (mInstancePath == null) {
				// A new record gets a folder and file named after the form file and the time, e.g.
				// "/forms/survey.xml" gives folder INSTANCES_PATH + "survey_" + time and file
				// "survey_" + time + ".xml".
				String file = mFormPath.substring(mFormPath.lastIndexOf('/') + 1);
				// > 0 rather than >= 0, so a file name that starts with a dot keeps it.
				if (file.lastIndexOf('.') > 0) {
					file = file.substring(0, file.lastIndexOf('.'));
				}
				// Only digits, dashes and one underscore, so the stamp can go into file and folder
				// names.
				String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
				String folder = GlobalConstants.INSTANCES_PATH + file + "_" + time;
				FileUtils.createFolder(folder);
				mInstancePath = folder + "/" + file + "_" + time + ".xml";
				// Remembered answers go only into new records, never over a saved record's
				// answers.
				applyRememberedAnswers();
			}
			// Media named by default answers must be in the record's folder before the first
			// question shows them.
			copyDefaultMediaFiles(fd, false);
			mStoreId = CommonUtils.getInstance().getStoreIdValue(mFormEntryController, null);
			// The timer starts only once a model exists, since saveBackupInstance needs it.
			startAutoSave();
			showBeginningView(true);
		} else {
			// An Integer result selects the more detailed error text; any other failure the
			// general one.
			int msg = result instanceof Integer ? R.string.load_error_complicated : R.string.load_error;
			// Not cancelable, so the only way out is OK, which closes the screen.
			new AlertDialog.Builder(this).setMessage(getString(msg)).setCancelable(false)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
		}
	}

	// ---- the single question panel

	/**
	 * Moves the controller forward (or back) to the next event the panel shows: a question that
	 * is not hidden nor a page break, a place for a new repeat (forward only, when one can be
	 * added), or either end of the form. Groups and repeat starts are passed; with bFromHere the
	 * current place counts too.
	 */
	protected int stepToShownEvent(boolean forward, boolean bFromHere) {
		int event = mFormEntryModel.getEvent();
		// With bFromHere and a shown current event nothing moves; otherwise the controller steps
		// at least once and keeps stepping until isShownEvent accepts.
		if (!bFromHere || !isShownEvent(event, forward)) {
			do {
				event = forward ? mFormEntryController.stepToNextEvent() : mFormEntryController.stepToPreviousEvent();
			} while (!isShownEvent(event, forward));
		}
		return event;
	}

	/**
	 * Decides whether the panel stops on an event while stepping in the given direction.
	 */
	private boolean isShownEvent(int event, boolean forward) {
		switch (event) {
		case FormEntryController.EVENT_QUESTION:
			FormEntryPrompt fp = mFormEntryModel.getQuestionPrompt();
			return !fp.isHideInMobile() && fp.getDataType() != Constants.DATATYPE_PAGE_BREAK;
		case FormEntryController.EVENT_PROMPT_NEW_REPEAT:
			// Backward steps never stop here, so going back passes over new-repeat places; forward
			// ones stop only where a repeat can be added.
			return forward && mFormEntryModel.canCreateModelIfNecessary(mFormEntryModel.getFormIndex());
		case FormEntryController.EVENT_GROUP:
		case FormEntryController.EVENT_REPEAT:
			return false;
		default:
			// Beginning and end of form land here, so the stepping loop always stops at either
			// end.
			return true;
		}
	}

	/**
	 * Builds the view of the current event and shows it.
	 */
	protected void refreshCurrentView() {
		int event = mFormEntryModel.getEvent();
		// A new-repeat place asks at once, even where isShownEvent would step past it.
		if (event == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
			createRepeatDialog();
			return;
		}
		// Moves off a hidden question or group start before building, so the panel never shows
		// one.
		showView(createView(stepToShownEvent(true, true)), AnimationType.FADE);
	}

	/**
	 * The start and end views, or the question at the controller's index.
	 */
	protected View createView(int event) {
		View v;
		switch (event) {
		case FormEntryController.EVENT_BEGINNING_OF_FORM:
			v = View.inflate(this, R.layout.form_entry_start, null);
			((TextView) v.findViewById(R.id.description)).setText(getString(R.string.begin_of_form_description,
					mFormEntryModel.getFormTitle()));
			return v;
		case FormEntryController.EVENT_END_OF_FORM:
			v = View.inflate(this, R.layout.form_entry_end, null);
			((TextView) v.findViewById(R.id.description)).setText(getString(R.string.save_enter_data_description,
					mFormEntryModel.getFormTitle()));
			setEndButton(v, R.id.save_incomplete_button, MENU_SAVE);
			setEndButton(v, R.id.save_complete_button, MENU_COMPLETE);
			setEndButton(v, R.id.complete_exit_button, MENU_SAVE_AND_SEND);
			setEndButton(v, R.id.exit_without_saving, FormHierarchyActivity.EXIT_NO_SAVE);
			setEndButton(v, R.id.delete_from_device_button, FormHierarchyActivity.DELETE_FORM);
			// A record that was never saved has no row to delete.
			v.findViewById(R.id.delete_from_device_button).setVisibility(isNewRecord() ? View.GONE : View.VISIBLE);
			return v;
		case FormEntryController.EVENT_PROMPT_NEW_REPEAT:
			createRepeatDialog();
			// Returning the view already shown makes showView keep it: it is neither removed nor
			// added again.
			return mCurrentView;
		default:
			final FormEntryPrompt prompt = mFormEntryModel.getQuestionPrompt();
			QuestionView qv = new QuestionView(this, mInstancePath);
			qv.buildView(prompt);
			qv.setActionOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					// Actions 0 and 5 are jumps; the rest go to processActionEvent.
					if (prompt.getAction() == 0 || prompt.getAction() == 5) {
						processActionJumpTo(prompt);
					} else {
						processActionEvent(prompt);
					}
				}
			});
			return qv;
		}
	}

	private static final int MENU_SAVE = FormHierarchyActivity.MENU_SAVE;
	private static final int MENU_COMPLETE = FormHierarchyActivity.MENU_COMPLETE;
	private static final int MENU_SAVE_AND_SEND = FormHierarchyActivity.MENU_SAVE_AND_SEND;

	private void setEndButton(View v, int id, final int action) {
		// The end view's buttons run the same actions as the menu items with the same ids.
		v.findViewById(id).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				doMenuAction(action);
			}
		});
	}

	private boolean isNewRecord() {
		// No row id means the record has never been saved.
		return mKeyId == null || mKeyId.equals("");
	}

	/**
	 * Puts the view in the panel, coming in from the given side.
	 */
	public void showView(View next, AnimationType from) {
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl);
		// FADE, and any other value, use the fade animations.
		int in = R.anim.fade_in, out = R.anim.fade_out;
		// Coming from the right, the new view pushes in leftwards, as after moving forward.
		if (from == AnimationType.RIGHT) {
			in = R.anim.push_left_in;
			out = R.anim.push_left_out;
		} else if (from == AnimationType.LEFT) {
			in = R.anim.push_right_in;
			out = R.anim.push_right_out;
		}
		// The old view is removed only when it differs from the new one, so showing the same view
		// again keeps it in place.
		if (mCurrentView != null && mCurrentView != next) {
			mCurrentView.startAnimation(AnimationUtils.loadAnimation(this, out));
			rl.removeView(mCurrentView);
			// These widgets get cleanUp when their view leaves the panel.
			if (mCurrentView instanceof QuestionView
					&& ((QuestionView) mCurrentView).getWidgetClass() instanceof ImageWidget) {
				((ImageWidget) ((QuestionView) mCurrentView).getWidgetClass()).cleanUp();
			} else if (mCurrentView instanceof QuestionView
					&& ((QuestionView) mCurrentView).getWidgetClass() instanceof AutoCompleteWithBarcodeWidget) {
				((AutoCompleteWithBarcodeWidget) ((QuestionView) mCurrentView).getWidgetClass()).cleanUp();
			}
		}
		// A view that already has a parent is not added again; addView would throw
		// IllegalStateException.
		if (next != null && next.getParent() == null) {
			Animation a = AnimationUtils.loadAnimation(this, in);
			rl.addView(next, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
			next.startAnimation(a);
		}
		mCurrentView = next;
		QuestionNavigation qn = (QuestionNavigation) findViewById(R.id.question_navigation);
		if (qn != null && mFormEntryModel != null) {
			// The navigation bar follows the new event and the up and down targets computed from
			// it.
			qn.refreshView(mFormEntryModel.getEvent(), false, getUpIndex(), getDownIndex());
		}
		showSoftInput();
	}

	/**
	 * Saves the answer (it must pass its checks) and shows what comes next; at a place for a new
	 * repeat it asks whether to add one.
	 */
	protected void showNextView() {
		// Nothing follows the end of the form; a failed save keeps the question and its message.
		if (mFormEntryModel.getEvent() == FormEntryController.EVENT_END_OF_FORM || !saveCurrentAnswer(true)) {
			return;
		}
		// Not from here, so the index moves at least one event.
		int event = stepToShownEvent(true, false);
		if (event == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
			createRepeatDialog();
		} else {
			showView(createView(event), AnimationType.RIGHT);
		}
	}

	protected void showPreviousView() {
		if (mFormEntryModel.getEvent() == FormEntryController.EVENT_BEGINNING_OF_FORM) {
			return;
		}
		// Unchecked save, so going back is never blocked by a required or invalid answer.
		saveCurrentAnswer(false);
		showView(createView(stepToShownEvent(false, false)), AnimationType.LEFT);
	}

	/**
	 * Asks whether to add a repeat instance at the controller's new-repeat place.
	 */
	protected void createRepeatDialog() {
		// Blocks swipes until a button is pressed; the dialog can't be cancelled, so one of the
		// buttons always clears it.
		mRepeatShow = true;
		final FormIndex fi = mFormEntryModel.getFormIndex();
		FormEntryCaption fc = mFormEntryModel.getCaptionPrompt(fi);
		String msg = fc.getRepeateTransitionText();
		// Without a transition text the message depends on multiplicity: 0 asks to add the repeat,
		// anything higher to add another.
		if (msg == null || msg.equals("")) {
			msg = getString(fc.getMultiplicity() == 0 ? R.string.add_repeat : R.string.add_another_repeat, fc.getLongText());
		}
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mRepeatShow = false;
				mBeenSwiped = false;
				// The repeat is added at fi, its default media copied, and newRepeat shows its
				// first question.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					mFormEntryController.newRepeat(fi);
					copyDefaultMediaFiles(mFormEntryModel.getForm(), true);
					newRepeat();
				} else {
					// Declining returns to the new-repeat place and steps past it.
					mFormEntryController.jumpToIndex(fi);
					showView(createView(stepToShownEvent(true, false)), AnimationType.RIGHT);
				}
			}
		};
		// Kept in mAlertDialog, the field the other dialogs share.
		mAlertDialog = new AlertDialog.Builder(this).setMessage(msg).setCancelable(false)
				.setPositiveButton(getString(R.string.yes), l).setNegativeButton(getString(R.string.no), l).create();
		mAlertDialog.show();
	}

	/**
	 * After a repeat instance was added (the controller on it): shows its first question.
	 */
	protected void newRepeat() {
		showView(createView(stepToShownEvent(true, false)), AnimationType.RIGHT);
	}

	protected boolean isSwipable() {
		// No swipes while a repeat dialog is open, before a form is loaded, or while a save runs.
		return !mRepeatShow && mFormEntryModel != null && mSaveToDiskTask == null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// the question's views take the touches, so swipes are looked at on their way in
		onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			// Each new touch starts without a swipe.
			mBeenSwiped = false;
		}
		if (isSwipable()) {
			switch (mGestureDetector.getGesture(motionEvent)) {
			case SWIPE_LEFT:
				mBeenSwiped = true;
				// Time of the swipe, before the navigation it causes.
				startTouch = new Date();
				showNextView();
				break;
			case SWIPE_RIGHT:
				mBeenSwiped = true;
				startTouch = new Date();
				showPreviousView();
				break;
			default:
				break;
			}
		}
		return super.onTouchEvent(motionEvent);
	}

	protected void showSoftInput() {
		// Only a question view that says it needs the soft keyboard gets focus.
		if (mCurrentView instanceof QuestionView && ((QuestionView) mCurrentView).isNeededSoftkey()) {
			((QuestionView) mCurrentView).setFocus(this);
		}
	}

	// ---- answers

	/**
	 * Saves the answer of the question in the panel at the controller's index; false when it is
	 * required but empty, breaks its constraint or, checked, is not on the list that its lookup is
	 * limited to (a message is shown).
	 */
	protected boolean saveCurrentAnswer(boolean evaluateConstraints) {
		// Nothing to save when the panel shows no question.
		if (!(mCurrentView instanceof QuestionView) || mFormEntryModel.getEvent() != FormEntryController.EVENT_QUESTION) {
			return true;
		}
		QuestionView qv = (QuestionView) mCurrentView;
		if (qv.getWidgetClass() instanceof ILookupWidget) {
			ILookupWidget lookup = (ILookupWidget) qv.getWidgetClass();
			// setPopulateData(null) runs on every call because it comes first; its false result
			// only counts when checking, as does a limit-to-list answer that isn't on the list.
			if (!lookup.setPopulateData(null) && evaluateConstraints
					|| evaluateConstraints && qv.getFormEntryPrompt().isLimitToList() && !lookup.isSelectedOnList()) {
				Toast.makeText(this, R.string.entry_must_be_a_list_selection, Toast.LENGTH_LONG).show();
				return false;
			}
		}
		// A read-only question counts as saved without touching the model.
		if (mFormEntryModel.isIndexReadonly()) {
			return true;
		}
		// The panel's answer goes to the controller's current index.
		return saveAnswer(qv.getAnswer(), evaluateConstraints);
	}

	protected boolean saveAnswer(IAnswerData answer, boolean evaluateConstraints) {
		// Without checks the answer is stored directly at the index and the call always succeeds.
		if (!evaluateConstraints) {
			mFormEntryController.saveAnswer(mFormEntryModel.getFormIndex(), answer);
			return true;
		}
		// answerQuestion runs the required and constraint checks; anything but ANSWER_OK shows a
		// message and keeps the question.
		int status = mFormEntryController.answerQuestion(answer);
		if (status != FormEntryController.ANSWER_OK) {
			FormEntryPrompt p = mFormEntryModel.getQuestionPrompt();
			createConstraintToast(p.getLongText(), p.getConstraintText(), status);
			return false;
		}
		return true;
	}

	protected void createConstraintToast(String questionName, String constraintText, int saveStatus) {
		String msg;
		// Required-but-empty has its own message; otherwise the question's constraint text, or a
		// general one when that is empty.
		if (saveStatus == FormEntryController.ANSWER_REQUIRED_BUT_EMPTY) {
			msg = getString(R.string.required_answer_error);
		} else if (constraintText != null && !constraintText.equals("")) {
			msg = constraintText;
		} else {
			msg = getString(R.string.invalid_answer_error);
		}
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Checks every shown question up to the index (the whole form when null); shows the first one
	 * that is required but empty or breaks its constraint, with its message.
	 */
	private boolean validateAnswers(FormIndex until) {
		FormIndex current = mFormEntryModel.getFormIndex();
		// Starts from the beginning so every question is checked, not only those visited.
		mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
		int event;
		while ((event = mFormEntryController.stepToNextEvent()) != FormEntryController.EVENT_END_OF_FORM) {
			FormIndex fi = mFormEntryModel.getFormIndex();
			// Stops only past until, so the question at until itself is still checked.
			if (until != null && fi.compareTo(until) > 0) {
				break;
			}
			// Only writable questions are checked; groups and read-only ones are skipped.
			if (event != FormEntryController.EVENT_QUESTION || mFormEntryModel.isIndexReadonly()) {
				continue;
			}
			FormEntryPrompt p = mFormEntryModel.getQuestionPrompt();
			// Submitting the stored answer again reruns its checks and returns their status.
			int status = mFormEntryController.answerQuestion(p.getAnswerValue());
			if (status != FormEntryController.ANSWER_OK) {
				// On failure the controller stays on the failing question, so the panel shows it
				// with its message and the starting index is not restored.
				refreshCurrentView();
				createConstraintToast(p.getLongText(), p.getConstraintText(), status);
				return false;
			}
		}
		// All passed, so the controller goes back to where it was.
		mFormEntryController.jumpToIndex(current);
		return true;
	}

	/**
	 * Re-runs what depends on the current answer.
	 */
	protected void refreshTablesByRelevant(Vector<Triggerable> triggerables) {
		if (triggerables != null) {
			// Reruns the triggerables for the current index's reference whenever a vector is
			// passed.
			mFormEntryModel.getForm().triggerTriggerables(mFormEntryModel.getFormIndex().getReference());
		}
	}

	protected boolean currentPromptIsQuestion() {
		return mFormEntryModel.getEvent() == FormEntryController.EVENT_QUESTION;
	}

	/**
	 * Steps forward past groups and repeat starts.
	 */
	protected int getNextNotGroupEvent() {
		int event = mFormEntryController.stepToNextEvent();
		// Groups and repeat starts are stepped over; every other event, ends included, stops the
		// loop.
		while (event == FormEntryController.EVENT_GROUP || event == FormEntryController.EVENT_REPEAT) {
			event = mFormEntryController.stepToNextEvent();
		}
		return event;
	}

	/**
	 * Action 0 jumps to the question named by the action's parameter, action 5 to the page of
	 * that number (the questions after its page break).
	 */
	protected void processActionJumpTo(FormEntryPrompt prompt) {
		// A missing parameter becomes "", which names no question or page.
		String param = prompt.getActionParam() == null ? "" : prompt.getActionParam().trim();
		// Pages count from 1; each page break starts the next, so questions after the second break
		// are on page 3.
		int page = 1;
		FormIndex fi = FormIndex.createBeginningOfFormIndex();
		do {
			fi = mFormEntryModel.getForm().incrementIndex(fi);
			// Only questions count, both for the name match and for page breaks.
			if (mFormEntryModel.getEvent(fi) != FormEntryController.EVENT_QUESTION) {
				continue;
			}
			FormEntryPrompt p = mFormEntryModel.getQuestionPrompt(fi);
			if (p.getDataType() == Constants.DATATYPE_PAGE_BREAK) {
				page++;
			}
			// A page jump lands on the first question after its break, never on the break itself.
			if ((prompt.getAction() == 0 && param.equals(p.getDataName()))
					|| (prompt.getAction() == 5 && param.equals(String.valueOf(page)) && p.getDataType() != Constants.DATATYPE_PAGE_BREAK)) {
				// The current answer must pass its checks before the jump.
				if (!saveCurrentAnswer(true)) {
					return;
				}
				// Remembers where the action jumped to.
				mIndexForAction = fi;
				bExecuteAutoStamp = false;
				mFormEntryController.jumpToIndex(fi);
				refreshCurrentView();
				return;
			}
		} while (fi.isInForm());
	}

	/**
	 * The other actions: 6 saves and sends the record; the rest have nothing to do here.
	 */
	protected void processActionEvent(FormEntryPrompt prompt) {
		if (prompt.getAction() == 6) {
			// Checks stop at the question that holds the button.
			bSaveAndSendCheckUntilCurrent = true;
			mCurrentIndex = prompt.getIndex();
			saveAndSend(false);
		}
	}

	// ---- hooks the tablet screen overrides

	protected void showQuestionsInFullWidget() {
	}

	protected boolean refreshCurrentPage() {
		// Nothing here builds a page, so this reports false.
		return false;
	}

	protected void refreshFullWidgets() {
	}

	protected void saveAnswerQuestionViewByIndex(FormIndex index) {
	}

	protected void toggleSingleOrFullWidget(boolean bShow) {
	}

	public void cleanUpView(FormIndex fi) {
	}

	protected void showBeginningView(boolean bFormView) {
		// The beginning index is the start view; refreshCurrentView shows it as it is.
		mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
		refreshCurrentView();
	}

	protected void refreshFormView() {
		refreshCurrentView();
	}

	// ---- repeats

	protected boolean doesIndexContainRepeatableGroup(FormIndex index) {
		// Walks outwards one level at a time and reports whether any enclosing level is a repeat.
		for (FormIndex fi = stepIndexOut(index); fi != null; fi = stepIndexOut(fi)) {
			if (mFormEntryModel.getEvent(fi) == FormEntryController.EVENT_REPEAT) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Deletes the repeat instance the current question is in, and shows what follows it.
	 */
	protected void deleteRepeat() {
		// The controller's deleteRepeat gives the index to continue from.
		mFormEntryController.jumpToIndex(mFormEntryController.deleteRepeat(mFormEntryModel.getFormIndex()));
		// From there, so that index is used when it is shown.
		showView(createView(stepToShownEvent(true, true)), AnimationType.FADE);
	}

	/**
	 * The menu item is enabled only when an enclosing repeat exists, so the loop below finds one.
	 */
	protected void createDeleteRepeatConfirmDialog() {
		FormIndex fi = stepIndexOut(mFormEntryModel.getFormIndex());
		while (fi != null && mFormEntryModel.getEvent(fi) != FormEntryController.EVENT_REPEAT) {
			fi = stepIndexOut(fi);
		}
		FormEntryCaption fc = mFormEntryModel.getCaptionPrompt(fi);
		// Multiplicity counts from 0, so the third instance has multiplicity 2 and shows as "(3)".
		String name = fc.getLongText() + " (" + (fc.getMultiplicity() + 1) + ")";
		confirm(getString(R.string.delete_repeat), getString(R.string.delete_repeat_confirm, name), new Runnable() {
			public void run() {
				deleteRepeat();
			}
		});
	}

	/**
	 * Deletes every lookup facings repeat instance, to be built again for another store.
	 */
	public void deleteAllRepeatSectionN() {
		FormIndex current = mFormEntryModel.getFormIndex();
		FormIndex fi = FormIndex.createBeginningOfFormIndex();
		do {
			fi = mFormEntryModel.getForm().incrementIndex(fi);
			// Only repeats that CommonUtils.isLUFacings accepts are deleted.
			if (mFormEntryModel.getEvent(fi) == FormEntryController.EVENT_REPEAT
					&& CommonUtils.getInstance().isLUFacings(mFormEntryModel, fi)) {
				// Stepping back from the index deleteRepeat gives makes the next increment land on
				// what followed the deleted instance, so it isn't skipped.
				fi = mFormEntryModel.getForm().decrementIndex(mFormEntryController.deleteRepeat(fi));
			}
		} while (fi.isInForm());
		// The controller returns to where the user was.
		mFormEntryController.jumpToIndex(current);
	}

	// ---- dialogs

	private void confirm(String title, String message, final Runnable yes) {
		// The no button has no listener and only dismisses the dialog.
		mAlertDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						yes.run();
					}
				}).setNegativeButton(getString(R.string.no), null).create();
		mAlertDialog.show();
	}

	protected void createClearDialog() {
		if (!(mCurrentView instanceof QuestionView)) {
			return;
		}
		final QuestionView qv = (QuestionView) mCurrentView;
		confirm(getString(R.string.clear_answer), getString(R.string.clearanswer_confirm, qv.getFormEntryPrompt().getLongText()),
				new Runnable() {
					public void run() {
						qv.clearAnswer();
						// Stores an empty answer without checks, so a required question can be
						// cleared.
						saveAnswer(null, false);
						// The hook that follows, empty here, gets the cleared index.
						saveAnswerQuestionViewByIndex(mFormEntryModel.getFormIndex());
					}
				});
	}

	/**
	 * Keeps the current answer and puts it into each new record of this form.
	 */
	protected void createRememberDialog() {
		if (!(mCurrentView instanceof QuestionView)) {
			return;
		}
		final QuestionView qv = (QuestionView) mCurrentView;
		confirm(getString(R.string.remember_answer), getString(R.string.rememberanswer_confirm, qv.getFormEntryPrompt().getLongText()),
				new Runnable() {
					public void run() {
						// Only an answer that passes its checks is remembered.
						if (saveCurrentAnswer(true)) {
							// The reference text of the current index, joined with the form id, is
							// the key applyRememberedAnswers looks up.
							String ref = mFormEntryModel.getFormIndex().getReference().toString();
							String text = qv.getFormEntryPrompt().getAnswerText();
							SharedPreferences.Editor e = getSharedPreferences(REMEMBER_PREFS_NAME, MODE_PRIVATE).edit();
							// A cleared answer removes the key instead of storing null.
							if (text == null) {
								e.remove(mFormId + ref);
							} else {
								e.putString(mFormId + ref, text);
							}
							// commit writes the change before the dialog closes.
							e.commit();
						}
					}
				});
	}

	private void applyRememberedAnswers() {
		FormIndex fi = FormIndex.createBeginningOfFormIndex();
		// Read once; each question's key is looked up in this map.
		Map<String, ?> remembered = getSharedPreferences(REMEMBER_PREFS_NAME, MODE_PRIVATE).getAll();
		do {
			fi = mFormEntryModel.getForm().incrementIndex(fi);
			if (mFormEntryModel.getEvent(fi) == FormEntryController.EVENT_QUESTION) {
				// Same key shape as createRememberDialog: form id followed by the reference text.
				Object text = remembered.get(mFormId + fi.getReference().toString());
				if (text != null) {
					// The stored text is parsed by the question's data type and saved without
					// checks.
					mFormEntryController.saveAnswer(fi, XFormAnswerDataParser.getAnswerData((String) text,
							mFormEntryModel.getQuestionPrompt(fi).getDataType()));
				}
			}
		} while (fi.isInForm());
	}

	/**
	 * Deletes the record, its files and its row, and closes the form.
	 */
	protected void createDeleteDialog() {
		confirm(getString(R.string.delete_from_device), getString(R.string.delete_confirm, mFormName), new Runnable() {
			public void run() {
				FileDbAdapter fda = new FileDbAdapter(FormEntryActivity.this);
				// The adapter is closed in finally even if the row delete throws.
				fda.open();
				try {
					fda.deleteFile(new File(mInstancePath).getAbsolutePath(), null);
				} finally {
					fda.close();
				}
				// The whole folder goes, with the record's media.
				FileUtils.deleteFolder(new File(mInstancePath).getParent());
				finish();
			}
		});
	}

	/**
	 * Back: save and exit, exit without saving, or keep on.
	 */
	protected void createQuitDialog() {
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Yes saves as a draft and exits; No exits without saving; Cancel only closes the
				// dialog.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					createSaveExitDialog(false);
				} else if (which == DialogInterface.BUTTON_NEUTRAL) {
					exitWithoutSaving();
				}
			}
		};
		// Not cancelable, so Back can't dismiss it.
		mAlertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.exit_form_title))
				.setMessage(getString(R.string.exit_form_confirm_save)).setCancelable(false)
				.setPositiveButton(getString(R.string.yes), l).setNeutralButton(getString(R.string.no), l)
				.setNegativeButton(getString(R.string.cancel), l).create();
		mAlertDialog.show();
	}

	/**
	 * Leaves the record as it was saved last: a record never saved loses its folder, a saved one
	 * loses the media taken since.
	 */
	private void exitWithoutSaving() {
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();
		Cursor c = null;
		try {
			c = fda.fetchFilesByPath(mInstancePath, null);
			// A row for this path means a saved record: its saved answers are read back in, and
			// cleanUpMediaFiles deletes media it doesn't name.
			if (c.getCount() > 0) {
				FormLoaderTask.importData(mInstancePath, mFormEntryController);
				cleanUpMediaFiles();
			} else {
				// Never saved: the folder goes with everything captured into it.
				FileUtils.deleteFolder(new File(mInstancePath).getParent());
			}
		} finally {
			if (c != null) {
				c.close();
			}
			fda.closeReadOnly();
		}
		// The backup is removed either way, so reopening doesn't offer unsaved answers.
		deleteBackupInstance();
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always asks instead of leaving.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			createQuitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case PROGRESS_DIALOG:
		// Loading and saving share one indeterminate, non-cancelable dialog with different texts.
		case SAVING_DIALOG:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setTitle(getString(id == PROGRESS_DIALOG ? R.string.loading_form : R.string.saving_form));
			pd.setMessage(getString(id == PROGRESS_DIALOG ? R.string.please_wait : R.string.saving_please_wait));
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			return pd;
		case SAVE_AND_SEND_DIALOG:
			// Yes saves, checks every answer, sends, and closes the form.
			return new AlertDialog.Builder(this).setMessage(getString(R.string.save_and_send_confirm))
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							saveAndSend(false);
						}
					}).setNegativeButton(getString(R.string.no), null).create();
		case PROCESSING_DIALOG:
			// A plain dialog with the processing layout that can't be cancelled.
			Dialog d = new Dialog(this);
			d.setContentView(R.layout.processing_dialog);
			((TextView) d.findViewById(R.id.processing_text)).setText(getString(R.string.processing));
			d.setCancelable(false);
			return d;
		}
		return super.onCreateDialog(id);
	}

	// ---- saving

	protected boolean isPressable() {
		long now = System.currentTimeMillis();
		// Presses within 1000 ms of the last accepted one are refused: presses at 5000 and 5600 ms
		// give true and false, and one at 6100 ms is true again, since the refused press doesn't
		// move mLastPress.
		if (now - mLastPress < 1000) {
			return false;
		}
		mLastPress = now;
		return true;
	}

	/**
	 * Saves a draft and stays in the form.
	 */
	protected void saveAndContinue() {
		if (saveCurrentAnswer(true)) {
			// Neither exit nor complete nor send.
			saveDataToDisk(false, false, false);
		}
	}

	/**
	 * Saves as a draft, or as complete once every answer passes its checks, then closes the form.
	 */
	protected void createSaveExitDialog(boolean bComplete) {
		// Completing also needs every shown question to pass its checks; a draft needs only the
		// current one.
		if (!saveCurrentAnswer(true) || (bComplete && !validateAnswers(null))) {
			return;
		}
		saveDataToDisk(true, bComplete, false);
	}

	/**
	 * Checks the answers (all, or up to mCurrentIndex with bSaveAndSendCheckUntilCurrent), saves
	 * the record as complete and hands it to sending; the form stays open with bKeepOpen.
	 */
	protected void saveAndSend(boolean bKeepOpen) {
		// With bSaveAndSendCheckUntilCurrent only questions up to mCurrentIndex are checked.
		if (!saveCurrentAnswer(true) || !validateAnswers(bSaveAndSendCheckUntilCurrent ? mCurrentIndex : null)) {
			return;
		}
		// Saved as complete with sending; the form closes unless bKeepOpen.
		saveDataToDisk(!bKeepOpen, true, true);
	}

	private void saveDataToDisk(boolean exit, boolean complete, boolean send) {
		// Read back in savingComplete.
		mSendAfterSave = send;
		String recordName = "";
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();
		try {
			// The record name comes from the form's row, looked up by the form file's absolute
			// path; without one it stays "".
			Cursor c = fda.fetchFilesByPath(new File(mFormPath).getAbsolutePath(), null);
			if (c.getCount() > 0 && c.getString(c.getColumnIndex(FileDbAdapter.KEY_FORM_RECORD_NAME)) != null) {
				recordName = c.getString(c.getColumnIndex(FileDbAdapter.KEY_FORM_RECORD_NAME));
			}
			c.close();
		} finally {
			fda.closeReadOnly();
		}
		// The dialog stays until savingComplete.
		showDialog(SAVING_DIALOG);
		// The metadata array is project id, project name, form id, form name, form key and record
		// name, in that order.
		mSaveToDiskTask = new SaveToDiskTask(this, mFormEntryModel.getForm(), mInstancePath, complete, exit,
				new String[] { mProjectId, mProjectName, mFormId, mFormName, mFormKey, recordName });
		mSaveToDiskTask.setFormSavedListener(this);
		mSaveToDiskTask.execute();
	}

	public void savingComplete(int saveStatus) {
		removeDialog(SAVING_DIALOG);
		mSaveToDiskTask = null;
		// On error the form stays open and the backup is kept.
		if (saveStatus == SaveToDiskTask.SAVE_ERROR) {
			Toast.makeText(this, getString(R.string.data_saved_error), Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.data_saved_ok), Toast.LENGTH_SHORT).show();
		// The saved record replaces the backup.
		deleteBackupInstance();
		// The uploader gets a list holding this record's absolute path.
		if (mSendAfterSave) {
			ArrayList<String> instances = new ArrayList<String>();
			instances.add(new File(mInstancePath).getAbsolutePath());
			Intent i = new Intent(this, InstanceUploaderActivity.class);
			i.putExtra("instances", instances);
			startActivity(i);
		}
		// Only SAVED_AND_EXIT closes the screen, with RESULT_OK.
		if (saveStatus == SaveToDiskTask.SAVED_AND_EXIT) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Schedules the next backup from the current interval setting, replacing any pending one.
	 */
	private void startAutoSave() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The interval is a string preference in minutes; "0" when unset, which means no autosave.
		int minutes = Integer.valueOf(prefs.getString(ServerPreferences.KEY_AUTO_SAVE_INTERVAl, "0"));
		// Cancelled first, so repeated calls from loadingComplete, onResume and each run leave at
		// most one pending.
		mAutoSaveHandler.removeCallbacks(mAutoSave);
		if (CommonConsts.RUN_AUTO_SAVE_FORM && minutes > 0) {
			// Minutes to milliseconds as a long: 5 gives 300,000 ms.
			mAutoSaveHandler.postDelayed(mAutoSave, minutes * 60000L);
		}
	}

	/**
	 * Autosave: the answers so far beside the record, read back if the form is opened again
	 * before it is saved.
	 */
	private void saveBackupInstance() {
		// Skipped during a real save and before a model exists.
		if (mSaveToDiskTask == null && mFormEntryModel != null) {
			// Unchecked, so a half-finished answer goes into the backup too.
			saveCurrentAnswer(false);
			// Written beside the record with the backup extension that FormLoaderTask uses.
			SaveToDiskTask.writeInstance(mFormEntryModel.getForm(), mInstancePath + FormLoaderTask.BACKUP_EXT);
		}
	}

	protected void deleteBackupInstance() {
		if (mInstancePath != null) {
			// The backup file beside the record; cleared after a good save or an exit without
			// saving.
			new File(mInstancePath + FormLoaderTask.BACKUP_EXT).delete();
		}
	}

	/**
	 * Copies into the record's folder the media files that media answers name (defaults, or those
	 * of new repeat instances) and that lie beside the form.
	 */
	protected void copyDefaultMediaFiles(FormDef fd, boolean bRepeat) {
		// From the form file's folder into the record's folder.
		copyDefaultMedia(fd.getInstance().getRoot(), new File(mFormPath).getParentFile(), new File(mInstancePath).getParentFile());
	}

	/**
	 * Walks the instance tree depth first and copies media named by binary leaves that have a
	 * value.
	 */
	private void copyDefaultMedia(TreeElement e, File from, File to) {
		for (int i = 0; i < e.getNumChildren(); i++) {
			TreeElement c = e.getChildAt(i);
			if (!c.isLeaf()) {
				copyDefaultMedia(c, from, to);
			} else if (c.dataType == Constants.DATATYPE_BINARY && c.getValue() != null) {
				String name = c.getValue().getDisplayText();
				File src = new File(from, name);
				// Only existing source files are copied, and a file already in the record's folder
				// is never overwritten.
				if (src.isFile() && !new File(to, name).exists()) {
					FileUtils.copyFile(src, new File(to, name));
				}
			}
		}
	}

	/**
	 * Deletes the media in the record's folder that the saved record no longer names.
	 */
	protected void cleanUpMediaFiles() {
		File xml = new File(mInstancePath);
		File[] files = xml.getParentFile().listFiles();
		// Nothing is deleted without a folder listing and a saved record to compare against.
		if (files == null || !xml.exists()) {
			return;
		}
		// The saved XML as raw text, searched for each file name.
		String saved = new String(FileUtils.getFileAsBytes(xml));
		for (File f : files) {
			String n = f.getName();
			// The record's XML, the backup and ImageWidget.LAST_ACTION are kept; another file
			// survives only when ">name<" appears, i.e. it is an element's whole text, as in
			// <img>a.jpg</img>.
			if (!n.endsWith(".xml") && !n.endsWith(FormLoaderTask.BACKUP_EXT) && !n.equals(ImageWidget.LAST_ACTION)
					&& !saved.contains(">" + n + "<")) {
				f.delete();
			}
		}
	}

	/**
	 * Keeps the form with its answers in the cache folder, for deserializeFormDef when the screen
	 * is made again after its process ended.
	 */
	protected void serializeFormDef() {
		try {
			FileUtils.createFolder(GlobalConstants.CACHE_PATH);
			// Failures are only logged; a restore then finds no file or an unreadable one.
			DataOutputStream out = new DataOutputStream(new FileOutputStream(GlobalConstants.CACHE_PATH + SAVED_FORMDEF));
			mFormEntryModel.getForm().writeExternal(out);
			out.close();
		} catch (Exception e) {
			Log.e(TAG, "serializeFormDef", e);
		}
	}

	/**
	 * The form that serializeFormDef kept, or null when it can't be read: then the screen says, as
	 * for a form that fails to load, that the form could not be loaded, and ends.
	 */
	protected FormDef deserializeFormDef() {
		FormDef fd = new FormDef();
		try {
			byte[] bytes = FileUtils.getFileAsBytes(new File(GlobalConstants.CACHE_PATH + SAVED_FORMDEF));
			fd.readExternal(new DataInputStream(new ByteArrayInputStream(bytes)), new PrototypeFactory());
		} catch (Exception e) {
			Log.e(TAG, "deserializeFormDef", e);
			// The exception is not a controller and not an Integer, so loadingComplete takes its
			// failure branch with the general message.
			loadingComplete(e);
			return null;
		}
		return fd;
	}

	// ---- menu and results

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Rebuilt each time the menu opens, so the enabled items follow the current question.
		menu.clear();
		if (mFormEntryModel == null) {
			// No menu before a form is loaded.
			return false;
		}
		SubMenu save = menu.addSubMenu(Menu.NONE, FormHierarchyActivity.MENU_SUBMENU, 0, getString(R.string.save_form))
				.setIcon(android.R.drawable.ic_menu_save);
		save.add(Menu.NONE, FormHierarchyActivity.MENU_SAVE_AND_CONTINUE, 0, getString(R.string.save_and_continue));
		save.add(Menu.NONE, MENU_SAVE, 0, getString(R.string.save_for_later));
		save.add(Menu.NONE, MENU_COMPLETE, 0, getString(R.string.finalize_for_send));
		save.add(Menu.NONE, MENU_SAVE_AND_SEND, 0, getString(R.string.widget_save_and_send));
		// Clear and remember need a question that can be edited.
		boolean question = currentPromptIsQuestion() && !mFormEntryModel.isIndexReadonly();
		menu.add(Menu.NONE, MENU_CLEAR, 0, getString(R.string.clear_answer)).setIcon(R.drawable.ic_menu_clear_playlist)
				.setEnabled(question);
		menu.add(Menu.NONE, MENU_REMEMBER, 0, getString(R.string.remember_answer)).setIcon(R.drawable.ic_menu_mark)
				.setEnabled(question);
		menu.add(Menu.NONE, MENU_DELETE_REPEAT, 0, getString(R.string.delete_repeat)).setIcon(R.drawable.ic_menu_delete_form)
				.setEnabled(currentPromptIsQuestion() && doesIndexContainRepeatableGroup(mFormEntryModel.getFormIndex()));
		menu.add(Menu.NONE, MENU_HIERARCHY, 0, getString(R.string.view_hierarchy)).setIcon(R.drawable.ic_menu_goto);
		menu.add(Menu.NONE, MENU_JUMP_BEGINNING, 0, getString(R.string.jump_to_beginning));
		menu.add(Menu.NONE, MENU_JUMP_END, 0, getString(R.string.jump_to_end));
		menu.add(Menu.NONE, FormHierarchyActivity.EXIT_NO_SAVE, 0, getString(R.string.exit_without_saving))
				.setIcon(R.drawable.ic_menu_exit_off);
		// Deleting from the device is offered only for a saved record.
		if (!isNewRecord()) {
			menu.add(Menu.NONE, FormHierarchyActivity.DELETE_FORM, 0, getString(R.string.delete_from_device))
					.setIcon(R.drawable.ic_menu_delete_form);
		}
		menu.add(Menu.NONE, FormHierarchyActivity.MENU_PREFERENCES, 0, getString(R.string.server_preferences))
				.setIcon(android.R.drawable.ic_menu_preferences);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The submenu header only opens the submenu.
		if (item.getItemId() != FormHierarchyActivity.MENU_SUBMENU) {
			doMenuAction(item.getItemId());
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The menu's actions, also those the hierarchy screen hands back.
	 */
	private void doMenuAction(int id) {
		switch (id) {
		case FormHierarchyActivity.MENU_SAVE_AND_CONTINUE:
			saveAndContinue();
			break;
		case MENU_SAVE:
			createSaveExitDialog(false);
			break;
		case MENU_COMPLETE:
			createSaveExitDialog(true);
			break;
		case MENU_SAVE_AND_SEND:
			// The menu path checks the whole form, unlike action 6.
			bSaveAndSendCheckUntilCurrent = false;
			showDialog(SAVE_AND_SEND_DIALOG);
			break;
		case FormHierarchyActivity.EXIT_NO_SAVE:
			exitWithoutSaving();
			break;
		case FormHierarchyActivity.DELETE_FORM:
			createDeleteDialog();
			break;
		case FormHierarchyActivity.MENU_PREFERENCES:
			startActivity(new Intent(this, ServerPreferences.class));
			break;
		case MENU_CLEAR:
			createClearDialog();
			break;
		case MENU_REMEMBER:
			createRememberDialog();
			break;
		case MENU_DELETE_REPEAT:
			createDeleteRepeatConfirmDialog();
			break;
		case MENU_HIERARCHY:
			// With checks off saveCurrentAnswer always returns true, so these menu moves are never
			// blocked.
			if (saveCurrentAnswer(false)) {
				Intent i = new Intent(this, FormHierarchyActivity.class);
				i.putExtra(KEY_FORM_NAME, mFormName);
				// The hierarchy screen learns whether the record is new and whether the panel is
				// at the start.
				i.putExtra(FormHierarchyActivity.NEW_FORM, isNewRecord());
				i.putExtra(FormHierarchyActivity.BEGINNING_OF_VIEW,
						mFormEntryModel.getEvent() == FormEntryController.EVENT_BEGINNING_OF_FORM);
				startActivityForResult(i, HIERARCHY_ACTIVITY);
			}
			break;
		case MENU_JUMP_BEGINNING:
			if (saveCurrentAnswer(false)) {
				showBeginningView(false);
			}
			break;
		case MENU_JUMP_END:
			if (saveCurrentAnswer(false)) {
				// The end view then offers the save buttons.
				mFormEntryController.jumpToIndex(FormIndex.createEndOfFormIndex());
				refreshCurrentView();
			}
			break;
		}
	}

	/**
	 * Results of the hierarchy screen, and answers from the capture activities for the question in
	 * the panel.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_CANCELED && requestCode == 1 && mInstancePath != null) {
			// the empty file of a cancelled camera, which the uploader would send
			new File(new File(mInstancePath).getParent(), "tmp.jpg").delete();
		}
		// Nothing to apply when the result was cancelled or there is no controller.
		if (resultCode == RESULT_CANCELED || mFormEntryController == null) {
			return;
		}
		if (requestCode == HIERARCHY_ACTIVITY) {
			// The hierarchy screen names a menu action in its result; -1 when none.
			int item = intent == null ? -1 : intent.getIntExtra(FormHierarchyActivity.MENU_FORM_HIER, -1);
			// A new repeat is added at the controller's current index, which the hierarchy screen
			// left there.
			if (item == FormHierarchyActivity.NEW_REPEAT) {
				mFormEntryController.newRepeat(mFormEntryModel.getFormIndex());
				copyDefaultMediaFiles(mFormEntryModel.getForm(), true);
				newRepeat();
			} else {
				refreshCurrentView();
				// Any other action runs as if chosen from the menu here.
				if (item >= 0) {
					doMenuAction(item);
				}
			}
			return;
		}
		// Each capture request code reads its answer from a different place.
		Object answer = null;
		switch (requestCode) {
		case 1:
			// Request 1 has no extra: the answer is tmp.jpg in the record's folder.
			answer = new File(mInstancePath).getParent() + "/tmp.jpg";
			break;
		case 2:
			// Request 2 takes the "SCAN_RESULT" extra.
			answer = intent.getStringExtra("SCAN_RESULT");
			break;
		case ImageWidget.ANNOTATE_IMAGE:
		case 6:
		case 7:
			// These request codes all take the sketching result extra.
			answer = intent.getStringExtra(SketchActivity.SKETCHING_RESULT);
			break;
		case 9:
			answer = intent.getStringExtra(CommonConsts.RESULT_NFC);
			break;
		case GeoPointWidget.LOCATION_CAPTURE:
			answer = intent.getStringExtra(GeoPointActivity.KEY_LOCATION_RESULT);
			break;
		default:
			// Other codes resolve the returned media URI to a file path.
			answer = intent == null ? null : mediaPath(intent.getData());
			break;
		}
		// Applied only while a question is in the panel.
		if (answer != null && mCurrentView instanceof QuestionView) {
			((QuestionView) mCurrentView).setBinaryData(answer, mFormId);
			// Unchecked save, then the hook and a refresh so the view shows the new answer.
			saveCurrentAnswer(false);
			saveAnswerQuestionViewByIndex(mFormEntryModel.getFormIndex());
			refreshFormView();
		}
	}

	/**
	 * The file of a picked or recorded media item.
	 */
	private String mediaPath(Uri uri) {
		if (uri == null) {
			return null;
		}
		// A file URI already is the path.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		// Other URIs ask the content resolver for the DATA column of the first row; null when
		// there is none.
		Cursor c = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		try {
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
