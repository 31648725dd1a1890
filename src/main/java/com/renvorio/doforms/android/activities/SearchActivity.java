/*
 * Lets the user build a search filter from a project, a form, one of the form's questions and an
 * answer, then opens the list screen chosen by the KEY_REMEMBER_TYPE intent extra. onCreate fills
 * arrFormInstance from the database (get type) or from a serialized file (view and dispatch
 * types), and refreshSpinners fills the project and form spinners from it. Picking a form with an
 * instance path starts a FormLoaderTask. Its loadingComplete callback fills the question spinner
 * through getQuestionList, which records each question in mQuestionList and mQuestionFormIndexList
 * under its shown caption. setAnswerCondition then switches the answer area between free text with
 * lookup, a dropdown, or equals/from/to widgets, chosen by the question's data type. On search,
 * the conditions are saved or cleared in SharedPreferences named after the remember type, then
 * passed on as an XML filter or a string array; any non-cancelled result is handed back and the
 * activity finishes.
 */
package com.renvorio.doforms.android.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.adapters.DBLookupAdapter;
import com.renvorio.doforms.android.adapters.FormInstanceAdapter;
import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.listeners.OnItemSpinnerChangeListener;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.views.FormInstanceSpinner;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.model.xform.XFormsModule;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.listeners.FormLoaderListener;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.logic.PropertyManager;
import org.raltalor.collect.android.tasks.FormLoaderTask;
import org.raltalor.collect.android.widgets.DateTimeWidget;
import org.raltalor.collect.android.widgets.DecimalWidget;
import org.raltalor.collect.android.widgets.IQuestionWidget;
import org.raltalor.collect.android.widgets.IntegerWidget;
import org.raltalor.collect.android.widgets.StringWidget;
import org.raltalor.collect.android.widgets.TimeWidget;
import org.xmlpull.v1.XmlSerializer;

public class SearchActivity extends doFormsActivity implements FormLoaderListener {
	private static final String TAG = "SearchActivity";
	/**
	 * Dialog id handled by onCreateDialog, which builds the loading dialog whose Cancel button
	 * stops the form load and closes the screen.
	 */
	private static final int PROGRESS_DIALOG = 1;
	/**
	 * Request codes for the three result screens, matched in onActivityResult; the barcode scanner
	 * is started with the literal request code 2 instead of a named constant.
	 */
	private final int GET_DATA_LIST_ACTIVITY = 1;
	private final int VIEW_DATA_LIST_ACTIVITY = 3;
	private final int DISPATCH_LIST_ACTIVITY = 4;
	/**
	 * Object values stored behind dropdown answer items; the selected one becomes the answer
	 * condition string sent with the search, for example "(All)" or "Image".
	 */
	public static final String ANSWER_ALL = "(All)";
	public static final String ANSWER_BLANK = "(Blank)";
	public static final String ANSWER_SEPARATOR = "-";
	public static final String ANSWER_IMAGE = "Image";
	public static final String ANSWER_AUDIO = "Audio";
	public static final String ANSWER_VIDEO = "Video";
	public static final String ANSWER_SIGNATURE = "Signature";
	public static final String ANSWER_SKETCH = "Drawing";

	/**
	 * Answer input kinds returned by getAnswerDataType: a free text box, a dropdown of fixed
	 * values, or the equals/from/to range widgets.
	 */
	public static final int ANSWER_DATATYPE_TEXT = 1;
	public static final int ANSWER_DATATYPE_DROPDOWN = 2;
	public static final int ANSWER_DATATYPE_FROMTO = 3;
	/**
	 * Joins the lower and upper bound of a range answer, as in "5$10" or "$10"; because '$' is a
	 * regex metacharacter, getFromToAnswerCondition escapes it before splitting.
	 */
	public static final String FROMTO_SEPARATOR = "$";
	public static final String RESULT_SEARCH_CANCELLED = "100";

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate, refreshSpinners,
	 * updateQuestionList, setAnswerCondition and getFromToAnswerCondition.
	 */
	public static final String SELECTED_PROJECT = "selected project";
	public static final String SELECTED_FORM = "selected form";
	public static final String SELECTED_QUESTION = "selected question";
	public static final String SELECTED_QUESTION_TYPE = "selected question type";
	public static final String SELECTED_ANSWER = "selected answer";
	public static final String SELECTED_ANSWER_EQUALS = "selected answer equals";

	/**
	 * KEY_REMEMBER_TYPE names the intent extra; its value is one of the remember type constants
	 * below and also names the SharedPreferences file that holds the remembered conditions for
	 * that screen.
	 */
	public static final String KEY_REMEMBER_TYPE = "remembertype";
	public static final String KEY_REMEMBER_GET_TYPE = "rememberget";
	/**
	 * The view type is matched with contains() rather than equals(), so the completed, incompleted
	 * and backup variants below all take the view branch.
	 */
	public static final String KEY_REMEMBER_VIEW_TYPE = "rememberview";
	public static final String KEY_REMEMBER_VIEW_TYPE_COMPLETED = "rememberview_completed";
	public static final String KEY_REMEMBER_VIEW_TYPE_INCOMPLETED = "rememberview_incompleted";
	public static final String KEY_REMEMBER_VIEW_TYPE_BACKUP = "rememberview_backup";
	public static final String KEY_REMEMBER_DISPATCH_TYPE = "rememberdispatch";
	/**
	 * Bundle key under which the whole record list is saved as a parcelable ArrayList, so a
	 * recreated get-type screen can skip reading the database again.
	 */
	public static final String PROJECT_RECORDS = "rememberprojectrecord";
	/**
	 * Bundle key for the last question-loading error, so the error text is shown again after
	 * recreation.
	 */
	public static final String LOADING_QUESTION_ERR = "loadingquestionerror";
	/**
	 * SharedPreferences keys for the remembered search; rememberConditions writes them and the
	 * getRemember methods read them back with matching defaults.
	 */
	public static final String KEY_REMEMBER_CHECK = "remembercheck";
	public static final String KEY_REMEMBER_PROJECT = "rememberproject";
	public static final String KEY_REMEMBER_FORM = "rememberform";
	public static final String KEY_REMEMBER_QUESTION = "rememberquestion";
	public static final String KEY_REMEMBER_ANSWER = "rememberanswer";
	public static final String KEY_REMEMBER_QUESTION_TYPE = "rememberanswertype";
	public static final String KEY_REMEMBER_ANSWER_EQUALS = "rememberanswerequals";
	public static final String KEY_REMEMBER_CALCULATION_TYPE = "remembercalculationtype";

	/**
	 * Intent extra carrying the XML filter built by writeFilterXml for the dispatch and view list
	 * screens.
	 */
	public static final String SEARCH_CONDITIONS = "search_condition";
	/**
	 * Intent extra holding the path of the file that restoreArrFormInstance deserializes the
	 * record list from.
	 */
	public static final String ARRAY_RECORD_KEY = "array record";

	/**
	 * Static, so it outlives a single activity instance; loadingComplete sets it to null at the
	 * start of every load result and then to the loaded controller, and every question helper
	 * reads the prompt, data type and lookup through it.
	 */
	public static FormEntryController mFormEntryController;
	/**
	 * Maps each shown question caption to its template element name; getQuestionCondition and
	 * searchApdapterByQuestion use it to turn captions into the value that is searched and
	 * remembered.
	 */
	Hashtable<String, String> mQuestionList = new Hashtable<String, String>();
	/**
	 * Maps each shown question caption to the FormIndex of that question in the loaded form, used
	 * to fetch prompts and to save seed answers into the form.
	 */
	Hashtable<String, FormIndex> mQuestionFormIndexList = new Hashtable<String, FormIndex>();
	AutoCompleteTextView mAnswerText;
	CheckBox mEqualsCheck;
	CheckBox mFromCheck;
	CheckBox mToCheck;
	private ProgressDialog mProgressDialog;
	private FormLoaderTask mFormLoaderTask;
	/**
	 * Text of the last question-loading error, or null when none is shown; showQuestionProgress
	 * sets and clears it and onSaveInstanceState keeps it.
	 */
	String mLoadingQuestionErr = null;
	FormInstanceSpinner mProjectSpinner;
	FormInstanceSpinner mFormSpinner;
	FormInstanceSpinner mQuestionSpinner;

	/**
	 * Equals, from and to input widgets for range questions; setFromToAnswerControls creates a new
	 * set for each selected question and leaves them null when the type has no range input.
	 */
	IQuestionWidget mAnswerEquals;
	IQuestionWidget mAnswerFrom;
	IQuestionWidget mAnswerTo;
	RadioGroup mCalculationType;

	/**
	 * All form records this search works on, each tagged with its project, form key, form name,
	 * instance path and question captions.
	 */
	List<FormInstance> arrFormInstance;

	public SearchActivity() {
		super();
	}

	/**
	 * Sets up the screen in a fixed order: form names are cached first because
	 * parseFormByInstanceRecords needs mFormNameList, listeners are attached before the spinners
	 * are filled, and the record list is loaded last, which may start a form load.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		CommonUtils.getInstance().setdoFormsContentView(this, R.layout.search);

		getAllFormName();

		// On recreation the saved loading error and record list are restored; the project, form,
		// question and answer values are read again later by refreshSpinners and
		// setAnswerCondition.
		if (savedInstanceState != null) {
			savedInstanceState.getInt(SELECTED_PROJECT);
			savedInstanceState.getInt(SELECTED_FORM);
			savedInstanceState.getInt(SELECTED_QUESTION);
			savedInstanceState.getString(SELECTED_ANSWER);

			mLoadingQuestionErr = savedInstanceState.getString(LOADING_QUESTION_ERR);
			if (mLoadingQuestionErr != null && !mLoadingQuestionErr.equals("")) {
				showQuestionProgress(true, mLoadingQuestionErr);
			}
			arrFormInstance = savedInstanceState.getParcelableArrayList(PROJECT_RECORDS);

		} else {
			// On a fresh start the XForms module and the property manager are registered before
			// any form is parsed; refreshSpinners repeats this registration when it has no saved
			// state.
			new XFormsModule().registerModule();
			PropertyManager mgr = new PropertyManager(getApplicationContext());
			org.elrovex.core.services.PropertyManager.setPropertyManager(mgr);
		}
		// The remember type extra must be present, because equals() and contains() are called on
		// it directly; an unknown type leaves the title as only the app part.
		String rememberType = getIntent().getStringExtra(KEY_REMEMBER_TYPE);
		String titleStr = "";
		if (rememberType.equals(KEY_REMEMBER_GET_TYPE)) {
			titleStr = getString(R.string.get_data_title) + " > " + getString(R.string.search_title);
		} else if (rememberType.contains(KEY_REMEMBER_VIEW_TYPE)) {
			titleStr = getString(R.string.review_data) + " > " + getString(R.string.search_title);
		} else if (rememberType.equals(KEY_REMEMBER_DISPATCH_TYPE)) {
			titleStr = getString(R.string.dispatch_title) + " > " + getString(R.string.search_title);

		}
		CommonUtils.getInstance().setdoFormsTitle(this, titleStr);
		// see if we're being rotated or something strange.
		Object data = getLastNonConfigurationInstance(); 
		// A load still running during a configuration change is handed over by
		// onRetainNonConfigurationInstance; onResume reattaches this activity as its listener.
		if (data instanceof FormLoaderTask) {
			mFormLoaderTask = (FormLoaderTask) data;
		} 

		Log.i(TAG, "onCreate getRememberCalculationType: " + getRememberCalculationType(rememberType));
		// The remembered calculation type is a view id; if that id does not resolve to a
		// RadioButton in this layout, the number option is checked instead.
		View rememberView = findViewById(getRememberCalculationType(rememberType));
		if (!(rememberView instanceof RadioButton)) {
			rememberView = findViewById(R.id.calculation_type_number);
		}
		RadioButton rd = (RadioButton) rememberView;
		rd.setChecked(true);
		mCalculationType = (RadioGroup) findViewById(R.id.calculation_type_grp);
		// Switching between number and date/time changes how getQuestionDataType treats calculated
		// questions, so the whole answer area is rebuilt.
		mCalculationType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Log.i(TAG, "onCheckedChanged checkedId:" + checkedId);
				setAnswerCondition(null);
			}
		});

		mEqualsCheck = (CheckBox) findViewById(R.id.search_answer_equals_check);
		// Ticking equals shows only the equals input and hides both from/to rows with their check
		// boxes (the container2 views). Unticking shows the from/to rows again, and opens each
		// input only if its own box is ticked.
		mEqualsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					findViewById(R.id.search_answer_equals_container).setVisibility(View.VISIBLE);

					findViewById(R.id.search_answer_from_container).setVisibility(View.GONE);
					findViewById(R.id.search_answer_from_container2).setVisibility(View.GONE);

					findViewById(R.id.search_answer_to_container).setVisibility(View.GONE);
					findViewById(R.id.search_answer_to_container2).setVisibility(View.GONE);
				} else {
					findViewById(R.id.search_answer_equals_container).setVisibility(View.GONE);

					findViewById(R.id.search_answer_from_container2).setVisibility(View.VISIBLE);
					if (mFromCheck.isChecked()) {
						findViewById(R.id.search_answer_from_container).setVisibility(View.VISIBLE);
					}
					findViewById(R.id.search_answer_to_container2).setVisibility(View.VISIBLE);
					if (mToCheck.isChecked()) {
						findViewById(R.id.search_answer_to_container).setVisibility(View.VISIBLE);
					}
				}
				showFromToAnswerKeyboard();
			}
		});

		mFromCheck = (CheckBox) findViewById(R.id.search_answer_from_check);
		// The from input is shown only while from is ticked and equals is not; the to box below
		// follows the same rule.
		mFromCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked && !mEqualsCheck.isChecked()) {
					findViewById(R.id.search_answer_from_container).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.search_answer_from_container).setVisibility(View.GONE);
				}
				showFromToAnswerKeyboard();
			}
		});

		mToCheck = (CheckBox) findViewById(R.id.search_answer_to_check);
		mToCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked && !mEqualsCheck.isChecked()) {
					findViewById(R.id.search_answer_to_container).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.search_answer_to_container).setVisibility(View.GONE);
				}
				showFromToAnswerKeyboard();
			}
		});

		mProjectSpinner = (FormInstanceSpinner) findViewById(R.id.search_project);
		mProjectSpinner.setOnItemSpinnerChangeListener(mProjectItemSpinnerChangeListener);
		mFormSpinner = (FormInstanceSpinner) findViewById(R.id.search_form);
		mFormSpinner.setOnItemSpinnerChangeListener(mFormItemSpinnerChangeListener);
		mQuestionSpinner = (FormInstanceSpinner) findViewById(R.id.search_question);
		Log.i(TAG, "onCreate 2");
		// The get type reads the records from the database, unless the activity is recreated and
		// the list came back from the bundle. The dispatch and view types read the records from
		// the serialized file named in the intent.
		if (SearchActivity.KEY_REMEMBER_GET_TYPE.equals(getIntent().getStringExtra(KEY_REMEMBER_TYPE))) {
			if (savedInstanceState != null && arrFormInstance != null) {
				refreshSpinners(savedInstanceState, getIntent());
			} else {
				loadProject(savedInstanceState, getIntent());
			}

		} else if (SearchActivity.KEY_REMEMBER_DISPATCH_TYPE.equals(getIntent().getStringExtra(KEY_REMEMBER_TYPE))) {
			String filename = getIntent().getStringExtra(SearchActivity.ARRAY_RECORD_KEY);
			restoreArrFormInstance(filename);
			Log.i(TAG, "onCreate 3");
			refreshSpinners(savedInstanceState, getIntent());
			Log.i(TAG, "onCreate 4");

		} else {
			String filename = getIntent().getStringExtra(SearchActivity.ARRAY_RECORD_KEY);
			restoreArrFormInstance(filename);
			Log.i(TAG, "onCreate 5A");
			refreshSpinners(savedInstanceState, getIntent());
			Log.i(TAG, "onCreate 5");

		}

		Button barcodeButton = (Button) findViewById(R.id.search_barcode_btn);
		// Opens the barcode scanner with request code 2; onActivityResult puts the scanned text
		// into the answer box. If no scanner activity is installed, the tap does nothing.
		barcodeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), CaptureActivity.class);
				try {
					startActivityForResult(i, 2);
				} catch (ActivityNotFoundException e) {

				}
			}
		});

		CheckBox rememberCheck = (CheckBox) findViewById(R.id.search_remember);
		// The remember box starts in the state saved by the last search of this type; its state at
		// search time decides whether conditions are saved or cleared.
		rememberCheck.setChecked(getRememberCheck(rememberType));

		Button searchButton = (Button) findViewById(R.id.search_btn);
		searchButton.setOnClickListener(searchListener);
	}

	/**
	 * Moves focus and the soft keyboard to the visible range input, in the order equals, from, to.
	 * If no box is ticked, the keyboard is hidden for all three widgets. Nothing happens unless
	 * the range widgets are StringWidget instances.
	 */
	private void showFromToAnswerKeyboard() {
		if (mAnswerFrom instanceof StringWidget) {
			// The equals widget is cast to StringWidget on the strength of the from widget's type;
			// setFromToAnswerControls always creates all three with the same class.
			if (mEqualsCheck.isChecked()) {
				((StringWidget) mAnswerEquals).setFocus(this);

				InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.SHOW_IMPLICIT);
			} else if (mFromCheck.isChecked()) {
				((StringWidget) mAnswerFrom).setFocus(this);

				InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.SHOW_IMPLICIT);

			} else if (mToCheck.isChecked()) {
				((StringWidget) mAnswerTo).setFocus(this);

				InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.SHOW_IMPLICIT);

			} else if (!mFromCheck.isChecked() && !mToCheck.isChecked() && !mEqualsCheck.isChecked()) {
				InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

				inputManager.hideSoftInputFromWindow(((View) mAnswerEquals).getWindowToken(), 0);
				inputManager.hideSoftInputFromWindow(((View) mAnswerFrom).getWindowToken(), 0);
				inputManager.hideSoftInputFromWindow(((View) mAnswerTo).getWindowToken(), 0);

			}

		}

	}

	/**
	 * Project id of the selected project item, or "" when the spinner has no adapter yet.
	 */
	private String getProjectCondition() {
		String ret = "";
		if (mProjectSpinner.getApdater() != null) {
			ret = mProjectSpinner.getSelectedItem().getProjectId();
		}
		return ret;
	}

	/**
	 * Form key of the selected form item, or "" when the spinner has no adapter yet; the get-type
	 * search refuses to run while this is "".
	 */
	private String getFormCondition() {
		String ret = "";
		if (mFormSpinner.getApdater() != null) {
			ret = mFormSpinner.getSelectedItem().getFormKey();
		}
		return ret;
	}

	/**
	 * Looks up the selected caption in mQuestionList to get the template element name. For the
	 * blank first item no key matches and null is returned, which writeFilterXml turns into an
	 * empty attribute.
	 */
	private String getQuestionCondition() {
		String ret = "";
		if (mQuestionSpinner.getApdater() != null) {
			ret = mQuestionList.get(mQuestionSpinner.getSelectedItem().getViewData());
		}
		return ret;
	}

	/**
	 * Returns -1 when no question is selected. Otherwise it returns the prompt's data type, except
	 * that a calculated question is treated as decimal when the number radio is checked and as
	 * date-time otherwise. Example: a calculated field with the date/time radio checked returns
	 * DATATYPE_DATE_TIME and so gets date-time range widgets.
	 */
	private int getQuestionDataType() {
		int dataType = -1;
		FormIndex fi = getQuestionFormIndex();
		if (fi != null) {
			FormEntryPrompt fep = mFormEntryController.getModel().getQuestionPrompt(fi);
			dataType = fep.getDataType();
			// calculated questions are searched either as a number or as a date/time
			if (fep.isCalculate()) {
				RadioButton rd = (RadioButton) findViewById(R.id.calculation_type_number);
				if (rd.isChecked()) {
					dataType = Constants.DATATYPE_DECIMAL;
				} else {
					dataType = Constants.DATATYPE_DATE_TIME;
				}
			}

		}
		return dataType;
	}

	/**
	 * Attaches a database lookup to the answer text box when the selected question has a lookup
	 * and its table exists. Only the first of the comma-separated lookup fields is used, and at
	 * most "500" rows are fetched: all rows when the box is empty, otherwise rows matching the
	 * typed text.
	 */
	private void initLookupData() {
		FormIndex fi = getQuestionFormIndex();
		if (fi != null) {
			FormEntryPrompt fep = mFormEntryController.getModel().getQuestionPrompt(fi);

			if (fep.isLookupAvailable()) {
				FileDbAdapter fda = new FileDbAdapter(this);
				fda.openReadOnly();
				Cursor cursor = null;
				try {
					String tableName = fep.getLookup().lookupTable;
					String lookupName = fep.getLookup().lookupField.split(",")[0];

					if (fda.isTableExists(tableName)) {
						String strAnswer = mAnswerText.getText().toString();
						if (strAnswer == null || strAnswer.equals("")) {
							// The cursor is not closed here: the adapter keeps using it, and
							// cleanUpLU closes it when the lookup is replaced or the screen is
							// destroyed.
							cursor = fda.getLookupAllCursor(tableName, null, lookupName, "500", fep.isSortLookupList());
						} else {
							cursor = fda.getLookupCursor(tableName, null, lookupName, strAnswer, "500", fep.isSortLookupList());
						}
						DBLookupAdapter dbLookup = new DBLookupAdapter(this, cursor);
						dbLookup.setLookUpInfo(tableName, null, lookupName, fep.isSortLookupList());
						mAnswerText.setAdapter(dbLookup);
						mAnswerText.showDropDown();
						// A threshold of 1 makes suggestions filter after a single typed
						// character, and the click listener reopens the list on each tap.
						mAnswerText.setThreshold(1);

						mAnswerText.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								mAnswerText.showDropDown();

							}

						});

					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					fda.closeReadOnly();
				}

			}
		}
	}

	/**
	 * Closes the cursor behind the current lookup adapter and puts an empty adapter in its place,
	 * so the closed cursor is no longer read. The cast assumes any adapter set on the box is a
	 * DBLookupAdapter.
	 */
	public void cleanUpLU() {
		if (mAnswerText != null) {
		DBLookupAdapter dbLookup = (DBLookupAdapter) mAnswerText.getAdapter();
		if (dbLookup != null) {
			if (dbLookup.getCursor() != null) {
				dbLookup.getCursor().close();
				mAnswerText.setAdapter(new DBLookupAdapter(this, null));
			}
		}
		}
	}

	/**
	 * Control type of the selected question's prompt, such as image, signature or audio capture,
	 * or -1 when none is selected; getDropdownDataAnswer uses it for binary questions.
	 */
	private int getQuestionControlType() {
		int controlType = -1;
		FormIndex fi = getQuestionFormIndex();
		if (fi != null) {
			FormEntryPrompt fep = mFormEntryController.getModel().getQuestionPrompt(fi);
			controlType = fep.getControlType();

		}
		return controlType;
	}

	/**
	 * Null when the question spinner has no adapter or when the selected caption has no FormIndex,
	 * which is the case for the blank first item.
	 */
	private FormIndex getQuestionFormIndex() {
		FormIndex ret = null;
		if (mQuestionSpinner.getApdater() != null) {

			FormInstance selectedQuestion = mQuestionSpinner.getSelectedItem();

			String questionName = selectedQuestion.getViewData();

			ret = mQuestionFormIndexList.get(questionName);

		}
		return ret;

	}

	/**
	 * Builds the answer string from whichever input the question's type selects: the raw text, the
	 * dropdown item's stored value, or a "from$to" range. Dates, date-times and times are
	 * formatted by DateUtils with format 1, and numbers use the answer's display text. An empty
	 * selected caption gives "".
	 */
	private String getAnswerCondition() {
		String ret = "";
		if (mQuestionSpinner.getApdater() != null) {
			FormInstance selectedQuestion = mQuestionSpinner.getSelectedItem();
			boolean bInput;
			if (selectedQuestion.getViewData().equals("")) {
				bInput = false;
			} else {
				bInput = true;
			}
			if (bInput) {
				int type = getAnswerDataType(getQuestionDataType());
				if (type == ANSWER_DATATYPE_TEXT) {
					ret = mAnswerText.getText().toString();
				} else if (type == ANSWER_DATATYPE_DROPDOWN) {
					FormInstanceSpinner answerSpinner = (FormInstanceSpinner) findViewById(R.id.search_answer_dropdown);
					FormInstance selectedAnswerInstance = answerSpinner.getSelectedItem();
					ret = (String) selectedAnswerInstance.getObjectViewData();

				} else if (type == ANSWER_DATATYPE_FROMTO) {
					String equalsAns = "";
					String fromAns = "";
					String toAns = "";
					int dataType = getQuestionDataType();
					if (dataType == Constants.DATATYPE_DATE_TIME) {
						if (mAnswerEquals.getAnswer() instanceof DateTimeData) {

							DateTimeData answerData = (DateTimeData) mAnswerEquals.getAnswer();
							equalsAns = DateUtils.formatDateTime((Date) answerData.getValue(), 1);

						}
						if (mAnswerFrom.getAnswer() instanceof DateTimeData) {

							DateTimeData answerData = (DateTimeData) mAnswerFrom.getAnswer();
							fromAns = DateUtils.formatDateTime((Date) answerData.getValue(), 1);

						}
						if (mAnswerTo.getAnswer() instanceof DateTimeData) {
							DateTimeData answerData = (DateTimeData) mAnswerTo.getAnswer();
							toAns = DateUtils.formatDateTime((Date) answerData.getValue(), 1);

						}
					} else if (dataType == Constants.DATATYPE_DATE) {
						if (mAnswerEquals.getAnswer() instanceof DateData) {
							DateData answerData = (DateData) mAnswerEquals.getAnswer();
							equalsAns = DateUtils.formatDate((Date) answerData.getValue(), 1);

						}
						if (mAnswerFrom.getAnswer() instanceof DateData) {
							DateData answerData = (DateData) mAnswerFrom.getAnswer();
							fromAns = DateUtils.formatDate((Date) answerData.getValue(), 1);

						}
						if (mAnswerTo.getAnswer() instanceof DateData) {
							DateData answerData = (DateData) mAnswerTo.getAnswer();
							toAns = DateUtils.formatDate((Date) answerData.getValue(), 1);

						}

					} else if (dataType == Constants.DATATYPE_TIME) {
						if (mAnswerEquals.getAnswer() instanceof TimeData) {
							TimeData answerData = (TimeData) mAnswerEquals.getAnswer();
							equalsAns = DateUtils.formatTime((Date) answerData.getValue(), 1);

						}
						if (mAnswerFrom.getAnswer() instanceof TimeData) {
							TimeData answerData = (TimeData) mAnswerFrom.getAnswer();
							fromAns = DateUtils.formatTime((Date) answerData.getValue(), 1);
						}
						if (mAnswerTo.getAnswer() instanceof TimeData) {
							TimeData answerData = (TimeData) mAnswerTo.getAnswer();
							toAns = DateUtils.formatTime((Date) answerData.getValue(), 1);

						}
					} else if (dataType == Constants.DATATYPE_INTEGER || dataType == Constants.DATATYPE_DECIMAL) {
						if (mAnswerEquals.getAnswer() != null) {
							equalsAns = mAnswerEquals.getAnswer().getDisplayText();
						}
						if (mAnswerFrom.getAnswer() != null) {
							fromAns = mAnswerFrom.getAnswer().getDisplayText();
						}
						if (mAnswerTo.getAnswer() != null) {
							toAns = mAnswerTo.getAnswer().getDisplayText();
						}
					}

					// In equals mode the one value is sent as both bounds, for example 7 becomes
					// "7$7". When the value is empty the result is "", while an empty range with
					// neither bound set gives "$".
					if (mEqualsCheck.isChecked()) {
						fromAns = equalsAns;
						toAns = equalsAns;
						if (fromAns.equals("") && toAns.equals("")) {
							ret = "";
						} else {
							ret = fromAns + FROMTO_SEPARATOR + toAns;
						}

					} else {
						// A bound whose box is unticked is blanked even if its widget still holds
						// a value, so from 5 with to unticked gives "5$".
						if (!mFromCheck.isChecked()) {
							fromAns = "";
						}
						if (!mToCheck.isChecked()) {
							toAns = "";
						}
						ret = fromAns + FROMTO_SEPARATOR + toAns;
					}
				}
			}
		}
		Log.i(TAG, "getAnswerCondition : " + ret);
		return ret;
	}

	/**
	 * Chooses the answer input for a question data type. Choice, multi-choice, geopoint and binary
	 * questions use a dropdown; numbers, dates and times use ranges. Every other type, including
	 * -1 for no question, falls back to text.
	 */
	private int getAnswerDataType(int questionDataType) {
		int ret = ANSWER_DATATYPE_TEXT;
		switch (questionDataType) {
		case Constants.DATATYPE_CHOICE:
		case Constants.DATATYPE_CHOICE_LIST:
		case Constants.DATATYPE_GEOPOINT:
		case Constants.DATATYPE_BINARY:
			ret = ANSWER_DATATYPE_DROPDOWN;
		break;
		case Constants.DATATYPE_INTEGER:
		case Constants.DATATYPE_DECIMAL:
		case Constants.DATATYPE_DATE_TIME:
		case Constants.DATATYPE_DATE:
		case Constants.DATATYPE_TIME:
			ret =  ANSWER_DATATYPE_FROMTO;
		break;
		case Constants.DATATYPE_TEXT:
		case Constants.DATATYPE_NFC:
		case Constants.DATATYPE_BARCODE:
			ret =  ANSWER_DATATYPE_TEXT;
		break;
		}
		return ret;
	}

	/**
	 * Builds the answer dropdown. Every list starts with All, Blank and a separator row, then
	 * holds the type-specific items: each choice caption with its value, a present and an absent
	 * item for media types, or a no-GPS item for geopoints. The device-error item is added only
	 * for image, audio and video controls.
	 */
	private List<FormInstance> getDropdownDataAnswer(String questionName, int dataType, int controlType) {
		List<FormInstance> list = new ArrayList<FormInstance>();

		FormInstance item = new FormInstance();
		item.setViewData(getString(R.string.search_condition_all));
		item.setObjectViewData(ANSWER_ALL);
		list.add(item);

		FormInstance item1 = new FormInstance();
		item1.setViewData(getString(R.string.search_condition_blank));
		item1.setObjectViewData(ANSWER_BLANK);
		list.add(item1);

		FormInstance item2 = new FormInstance();
		item2.setViewData(ANSWER_SEPARATOR);
		item2.setObjectViewData(ANSWER_SEPARATOR);
		list.add(item2);
		FormInstance deviceErrItem = new FormInstance();
		deviceErrItem.setViewData(getString(R.string.search_condition_device_error));
		deviceErrItem.setObjectViewData("media error");
		

		switch (dataType) {
		case Constants.DATATYPE_CHOICE:
		case Constants.DATATYPE_CHOICE_LIST:
			// Choice items show the caption but store the choice value, and that value is what
			// getAnswerCondition returns and searchApdapterByAnswer matches.
			FormIndex fi = getQuestionFormIndex();
			if (fi != null) {

				FormEntryPrompt fep = mFormEntryController.getModel().getQuestionPrompt(fi);
				Vector<SelectChoice> selections = fep.getSelectChoices();
				if (selections != null) {
					for (int i = 0; i < selections.size(); i++) {
						FormInstance newItem = new FormInstance();
						newItem.setViewData(selections.get(i).getCaption());
						newItem.setObjectViewData(selections.get(i).getValue());
						list.add(newItem);
					}
				}

			}

		break;
		case Constants.DATATYPE_BINARY:

			switch (controlType) {
			case Constants.CONTROL_IMAGE_CHOOSE:

				FormInstance item3 = new FormInstance();
				item3.setViewData(getString(R.string.search_condition_image));
				item3.setObjectViewData(ANSWER_IMAGE);
				list.add(item3);

				FormInstance item4 = new FormInstance();
				item4.setViewData(getString(R.string.search_condition_no_image));
				item4.setObjectViewData("no media");
				list.add(item4);
				list.add(deviceErrItem);

			break;
			case Constants.CONTROL_SIGNATURE:
				FormInstance item5 = new FormInstance();
				item5.setViewData(getString(R.string.search_condition_signature));
				item5.setObjectViewData(ANSWER_SIGNATURE);
				list.add(item5);

				FormInstance item6 = new FormInstance();
				item6.setViewData(getString(R.string.search_condition_no_signature));
				item6.setObjectViewData("no media");
				list.add(item6);
			break;
			case Constants.CONTROL_SKETCH:
				FormInstance item11 = new FormInstance();
				item11.setViewData(getString(R.string.search_condition_drawing));
				item11.setObjectViewData(ANSWER_SKETCH);
				list.add(item11);

				FormInstance item12 = new FormInstance();
				item12.setViewData(getString(R.string.search_condition_no_drawing));
				item12.setObjectViewData("no media");
				list.add(item12);
				
			break;
			case Constants.CONTROL_AUDIO_CAPTURE:
				FormInstance item7 = new FormInstance();
				item7.setViewData(getString(R.string.search_condition_audio));
				item7.setObjectViewData(ANSWER_AUDIO);
				list.add(item7);

				FormInstance item8 = new FormInstance();
				item8.setViewData(getString(R.string.search_condition_no_audio));
				item8.setObjectViewData("no media");
				list.add(item8);
				list.add(deviceErrItem);
			break;
			case Constants.CONTROL_VIDEO_CAPTURE:
				FormInstance item9 = new FormInstance();
				item9.setViewData(getString(R.string.search_condition_video));
				item9.setObjectViewData(ANSWER_VIDEO);
				list.add(item9);

				FormInstance item10 = new FormInstance();
				item10.setViewData(getString(R.string.search_condition_no_video));
				item10.setObjectViewData("no media");
				list.add(item10);
				list.add(deviceErrItem);
			break;

			}

		break;
		case Constants.DATATYPE_GEOPOINT:
			FormInstance item_nogps = new FormInstance();
			item_nogps.setViewData(getString(R.string.search_condition_no_gps));
			// The stored value is the display text of the shared no-GPS answer constant, so the
			// search compares against the same text a record holds for a missing location.
			item_nogps.setObjectViewData(CommonConsts.GEOPOINT_NO_GPS.getDisplayText());
			list.add(item_nogps);
		break;

		}

		return list;
	}

	/**
	 * Starts loading the form behind the selected record in the background and shows the loading
	 * spinner in the question area; loadingComplete receives the result.
	 */
	private void loadQuestion(String instancePath) {

		// cancel any form load that is still in progress
		if (mFormLoaderTask != null) {
			// The listener is detached as well as the task cancelled, so a late result from the
			// old load cannot overwrite the question list for the newly chosen form.
			mFormLoaderTask.cancel(true);
			mFormLoaderTask.setFormLoaderListener(null);

		}

		mFormLoaderTask = new FormLoaderTask();
		mFormLoaderTask.setFormLoaderListener(this);
		Log.i(TAG, "loadQuestion instancePath:" + instancePath + ", " + getFormPathFromInstancePath(instancePath));
		// The path handed to the task comes from getFormPathFromInstancePath, so it depends on the
		// remember type and may be null for types that have no form file.
		mFormLoaderTask.execute(getFormPathFromInstancePath(instancePath), null, "true");
		showQuestionProgress(true, null);

	}

	/**
	 * Refills the question spinner from the loaded form, in the order getQuestionList walks it,
	 * with a blank first entry. The selection is the saved index after recreation, otherwise the
	 * item whose element name matches the remembered question, or index 0 when none matches. Does
	 * nothing until a form controller is loaded.
	 */
	private void updateQuestionList(Bundle savedInstanceState) {

		if (mFormEntryController != null) {
			FormInstanceAdapter adapterQuestion = new FormInstanceAdapter(this, android.R.layout.simple_list_item_1,
					android.R.id.text1, parseQuestionByInstanceRecords(getQuestionList(mFormEntryController)));

			mQuestionSpinner
					.setSuggestionSource(getString(R.string.search_condition_select_question), adapterQuestion);

			mQuestionSpinner.setOnItemSpinnerChangeListener(new OnItemSpinnerChangeListener() {

				public void OnChange(Object selectedObject) {

					setAnswerCondition(null);
				}

			});

			int selectedQuestionIdx = 0;
			if (savedInstanceState != null) {

				selectedQuestionIdx = savedInstanceState.getInt(SearchActivity.SELECTED_QUESTION);

			} else {
				String rememberType = getIntent().getStringExtra(KEY_REMEMBER_TYPE);
				selectedQuestionIdx = searchApdapterByQuestion(getRememberQuestion(rememberType), (FormInstanceAdapter) mQuestionSpinner
						.getApdater());

			}
			mQuestionSpinner.setSelectedIndex(selectedQuestionIdx);

			// Runs after the selection is set so the answer area matches the chosen question's
			// type.
			setAnswerCondition(savedInstanceState);
		}
	}

	/**
	 * Builds the only dialog this screen uses: an indeterminate, non-cancellable loading dialog.
	 * Its Cancel button detaches and cancels the form loader and closes the screen.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(TAG, "onCreateDialog");
		switch (id) {
		case PROGRESS_DIALOG:
			mProgressDialog = new ProgressDialog(this);
			DialogInterface.OnClickListener loadingButtonListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mFormLoaderTask.setFormLoaderListener(null);
					mFormLoaderTask.cancel(true);
					finish();
				}
			};
			mProgressDialog.setTitle(getString(R.string.loading_form));
			mProgressDialog.setMessage(getString(R.string.please_wait));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setButton(getString(R.string.cancel), loadingButtonListener);

			return mProgressDialog;
		}

		return null;
	}

	/**
	 * Hides the widgets' own value display and buttons on all three range inputs. Date questions
	 * reach the DateTimeWidget cast too, because setFromToAnswerControls builds DateTimeWidget for
	 * both date and date-time.
	 */
	private void hideNowButton(int questionDataType) {
		switch (questionDataType) {
		case Constants.DATATYPE_TIME:
			((TimeWidget) mAnswerFrom).hideValueAndButtons();
			((TimeWidget) mAnswerTo).hideValueAndButtons();
			((TimeWidget) mAnswerEquals).hideValueAndButtons();

		break;

		case Constants.DATATYPE_DATE_TIME:
		case Constants.DATATYPE_DATE:
			((DateTimeWidget) mAnswerFrom).hideValueAndButtons();
			((DateTimeWidget) mAnswerTo).hideValueAndButtons();
			((DateTimeWidget) mAnswerEquals).hideValueAndButtons();

		break;

		}
	}

	/**
	 * Creates fresh equals, from and to widgets of the class that fits the question type and seeds
	 * them with the restored bounds. It uses the loaded form as scratch space: an answer is saved
	 * into the question, then the widget is built from the prompt so it shows that value. Returns
	 * true only when range widgets were created.
	 */
	private boolean setFromToAnswerControls(FormInstance selectedQuestion, Bundle savedInstanceState) {

		int questionDataType = getQuestionDataType();
		switch (questionDataType) {
		case Constants.DATATYPE_DECIMAL:
			mAnswerEquals = new DecimalWidget(this);
			mAnswerFrom = new DecimalWidget(this);
			mAnswerTo = new DecimalWidget(this);
		break;
		case Constants.DATATYPE_INTEGER:
			mAnswerEquals = new IntegerWidget(this);
			mAnswerFrom = new IntegerWidget(this);
			mAnswerTo = new IntegerWidget(this);
		break;
		case Constants.DATATYPE_DATE_TIME:
			mAnswerEquals = new DateTimeWidget(this);
			mAnswerFrom = new DateTimeWidget(this);
			mAnswerTo = new DateTimeWidget(this);
		break;
		case Constants.DATATYPE_DATE:
			mAnswerEquals = new DateTimeWidget(this, true);
			mAnswerFrom = new DateTimeWidget(this, true);
			mAnswerTo = new DateTimeWidget(this, true);
		break;
		case Constants.DATATYPE_TIME:
			mAnswerEquals = new TimeWidget(this);
			mAnswerFrom = new TimeWidget(this);
			mAnswerTo = new TimeWidget(this);
		break;
		default:
			mAnswerEquals = null;
			mAnswerFrom = null;
			mAnswerTo = null;
		break;
		}
		;

		if (mAnswerFrom != null && mAnswerTo != null) {
			FormIndex fi = mQuestionFormIndexList.get(selectedQuestion.getViewData());

			FormDef formDef = mFormEntryController.getModel().getForm();

			// The question's node in the form instance is marked enabled before the seed answers
			// are written into it.
			formDef.getInstance().resolveReference(fi.getReference()).setEnabled(true);

			Object[] res = getFromToAnswerCondition(savedInstanceState);
			IAnswerData[] answers = (IAnswerData[]) res;

			LinearLayout mViewEquals = (LinearLayout) findViewById(R.id.search_answer_equals_container);
			mViewEquals.removeAllViews();
			LinearLayout.LayoutParams mLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			// Equals and from are both seeded from the first bound. In equals mode the stored
			// string is "v$v", so the first bound carries the equals value.
			mFormEntryController.saveAnswer(getQuestionFormIndex(), answers[0]);
			mAnswerEquals.buildView(mFormEntryController.getModel().getQuestionPrompt(fi));

			LinearLayout mViewFrom = (LinearLayout) findViewById(R.id.search_answer_from_container);
			mViewFrom.removeAllViews();
			mFormEntryController.saveAnswer(getQuestionFormIndex(), answers[0]);
			mAnswerFrom.buildView(mFormEntryController.getModel().getQuestionPrompt(fi));

			LinearLayout mViewTo = (LinearLayout) findViewById(R.id.search_answer_to_container);
			mViewTo.removeAllViews();
			mFormEntryController.saveAnswer(getQuestionFormIndex(), answers[1]);
			mAnswerTo.buildView(mFormEntryController.getModel().getQuestionPrompt(fi));

			hideNowButton(questionDataType);

			// Date, date-time and time widgets are switched to their text display before they are
			// placed in the containers.
			if (mAnswerEquals instanceof DateTimeWidget) {
				((DateTimeWidget) mAnswerEquals).setTextValue(true);
				((DateTimeWidget) mAnswerFrom).setTextValue(true);
				((DateTimeWidget) mAnswerTo).setTextValue(true);
			}
			if (mAnswerEquals instanceof TimeWidget) {
				((TimeWidget) mAnswerEquals).setTextValue(true);
				((TimeWidget) mAnswerFrom).setTextValue(true);
				((TimeWidget) mAnswerTo).setTextValue(true);
			}


			mViewEquals.addView((View) mAnswerEquals, mLayout);
			mViewFrom.addView((View) mAnswerFrom, mLayout);
			mViewTo.addView((View) mAnswerTo, mLayout);
		}

		if (mAnswerFrom != null && mAnswerTo != null) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the last answer string, question type and equals flag from the bundle, or from the
	 * remembered preferences on a fresh start. It sets the equals, from and to boxes and their
	 * visibility to match, and returns a two-element array of parsed bounds. Empty bounds stay
	 * null.
	 */
	private Object[] getFromToAnswerCondition(Bundle savedInstanceState) {
		IAnswerData[] datas = null;
		try {
			String selectedAnswer;
			int lastdataType;
			boolean bCheckEquals;
			if (savedInstanceState != null) {
				selectedAnswer = savedInstanceState.getString(SearchActivity.SELECTED_ANSWER);
				lastdataType = savedInstanceState.getInt(SearchActivity.SELECTED_QUESTION_TYPE);
				bCheckEquals = savedInstanceState.getBoolean(SearchActivity.SELECTED_ANSWER_EQUALS);

			} else {
				String rememberType = getIntent().getStringExtra(KEY_REMEMBER_TYPE);
				selectedAnswer = getRememberAnswer(rememberType);
				lastdataType = getRememberQuestiontType(rememberType);
				bCheckEquals = getRememberQuestiontAnswerCheckEquals(rememberType);
			}

			Log.i(TAG, "getFromToAnswerCondition : " + selectedAnswer);
			// The separator is escaped because split takes a regex. Example: "5$10" gives from "5"
			// and to "10", "$10" gives from "" and to "10", and "5$" gives a single element
			// because split drops trailing empty strings, so to stays "".
			String[] answers = selectedAnswer.split("\\" + FROMTO_SEPARATOR);
			String fromAns = "";
			String toAns = "";
			if (answers.length > 0)
				fromAns = answers[0].trim();
			if (answers.length > 1)
				toAns = answers[1].trim();
			mEqualsCheck.setChecked(bCheckEquals);

			if (mEqualsCheck.isChecked()) {
				findViewById(R.id.search_answer_equals_container).setVisibility(View.VISIBLE);

				mFromCheck.setChecked(false);
				findViewById(R.id.search_answer_from_container).setVisibility(View.GONE);
				findViewById(R.id.search_answer_from_container2).setVisibility(View.GONE);

				mToCheck.setChecked(false);
				findViewById(R.id.search_answer_to_container).setVisibility(View.GONE);
				findViewById(R.id.search_answer_to_container2).setVisibility(View.GONE);

			} else {
				findViewById(R.id.search_answer_equals_container).setVisibility(View.GONE);

				// Outside equals mode each range box is ticked only if that bound was non-empty,
				// so remembering "$10" reopens the screen with only the to input visible.
				mFromCheck.setChecked(!fromAns.equals(""));
				if (mFromCheck.isChecked()) {
					findViewById(R.id.search_answer_from_container).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.search_answer_from_container).setVisibility(View.GONE);
				}

				mToCheck.setChecked(!toAns.equals(""));
				if (mToCheck.isChecked()) {
					findViewById(R.id.search_answer_to_container).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.search_answer_to_container).setVisibility(View.GONE);
				}
			}

			int currentdataType = getQuestionDataType();
			// Bounds are parsed only when the stored type equals the current question type;
			// otherwise, for example when a date range was remembered but a number question is now
			// selected, both bounds stay empty.
			if (lastdataType != currentdataType) {
				datas = new IAnswerData[2];
			} else if (lastdataType == Constants.DATATYPE_DATE_TIME) {
				datas = new DateTimeData[2];
				if (!fromAns.equals(""))
					((DateTimeData[]) datas)[0] = new DateTimeData(DateUtils.parseDateTime(fromAns));
				if (!toAns.equals(""))
					((DateTimeData[]) datas)[1] = new DateTimeData(DateUtils.parseDateTime(toAns));
			} else if (lastdataType == Constants.DATATYPE_DATE) {
				datas = new DateData[2];
				if (!fromAns.equals(""))
					((DateData[]) datas)[0] = new DateData(DateUtils.parseDate(fromAns));
				if (!toAns.equals(""))
					((DateData[]) datas)[1] = new DateData(DateUtils.parseDate(toAns));
			} else if (lastdataType == Constants.DATATYPE_TIME) {
				datas = new TimeData[2];
				if (!fromAns.equals(""))
					((TimeData[]) datas)[0] = new TimeData(DateUtils.parseDateTime(fromAns));
				if (!toAns.equals(""))
					((TimeData[]) datas)[1] = new TimeData(DateUtils.parseDateTime(toAns));
			} else if (lastdataType == Constants.DATATYPE_DECIMAL) {
				datas = new BigDecimalData[2];
				if (!fromAns.equals(""))
					((BigDecimalData[]) datas)[0] = new BigDecimalData(new BigDecimal(fromAns));
				if (!toAns.equals(""))
					((BigDecimalData[]) datas)[1] = new BigDecimalData(new BigDecimal(toAns));
			} else if (lastdataType == Constants.DATATYPE_INTEGER) {
				datas = new LongData[2];
				if (!fromAns.equals(""))
					((LongData[]) datas)[0] = new LongData(Long.parseLong(fromAns));
				if (!toAns.equals(""))
					((LongData[]) datas)[1] = new LongData(Long.parseLong(toAns));
			} else {
				datas = new IAnswerData[2];
			}

		} catch (Exception e) {
			e.printStackTrace();
			datas = new IAnswerData[2];
		}

		return datas;
	}

	/**
	 * Rebuilds the answer area for the selected question and is called whenever the question, its
	 * form, the project or the calculation type changes, and after each load. A blank question
	 * shows the empty placeholder. Otherwise exactly one of the text, dropdown and range
	 * containers is made visible, and it is filled from the saved state or the remembered answer.
	 */
	private void setAnswerCondition(Bundle savedInstanceState) {
		if (mQuestionSpinner.getApdater() != null) {

			FormInstance selectedQuestion = mQuestionSpinner.getSelectedItem();

			String questionName = selectedQuestion.getViewData();
			boolean bInput;
			if (questionName.equals("")) {
				bInput = false;
			} else {
				bInput = true;
			}
			// The answer text box is looked up on every call, so cleanUpLU and the keyboard calls
			// below always have it.
			mAnswerText = (AutoCompleteTextView) findViewById(R.id.search_answer);

			if (bInput) {
				findViewById(R.id.search_answer_empty).setVisibility(View.GONE);

				int questionDataType = getQuestionDataType();

				int questionControlType = getQuestionControlType();
				int answerDataType = getAnswerDataType(questionDataType);

				if (answerDataType == ANSWER_DATATYPE_FROMTO) {
					findViewById(R.id.search_answer_text_container).setVisibility(View.GONE);
					findViewById(R.id.search_answer_dropdown_container).setVisibility(View.GONE);

					FormIndex fi = getQuestionFormIndex();
					if (fi != null) {
						FormEntryPrompt fep = mFormEntryController.getModel().getQuestionPrompt(fi);

						// The number/date-time radio group is shown only for calculated questions,
						// the one case where getQuestionDataType depends on it.
						if (fep != null && fep.isCalculate()) {
							mCalculationType.setVisibility(View.VISIBLE);
						} else {
							mCalculationType.setVisibility(View.GONE);
						}

					}

					InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden for the old range widgets before
					// setFromToAnswerControls replaces them.
					if (mAnswerFrom instanceof StringWidget) {
						inputManager.hideSoftInputFromWindow(((View) mAnswerEquals).getWindowToken(), 0);
						inputManager.hideSoftInputFromWindow(((View) mAnswerFrom).getWindowToken(), 0);
						inputManager.hideSoftInputFromWindow(((View) mAnswerTo).getWindowToken(), 0);



					}
					inputManager.hideSoftInputFromWindow(mAnswerText.getWindowToken(), 0);


					if (setFromToAnswerControls(selectedQuestion, savedInstanceState)) {
						findViewById(R.id.search_answer_fromto_container).setVisibility(View.VISIBLE);
						showFromToAnswerKeyboard();
					} else {
						findViewById(R.id.search_answer_fromto_container).setVisibility(View.GONE);

					}

				} else if (answerDataType == ANSWER_DATATYPE_TEXT) {

					findViewById(R.id.search_answer_text_container).setVisibility(View.VISIBLE);
					findViewById(R.id.search_answer_dropdown_container).setVisibility(View.GONE);
					findViewById(R.id.search_answer_fromto_container).setVisibility(View.GONE);

					mAnswerText.requestFocus();
					String selectedAnswer;
					int lastdataType;
					if (savedInstanceState != null) {
						selectedAnswer = savedInstanceState.getString(SearchActivity.SELECTED_ANSWER);
						lastdataType = savedInstanceState.getInt(SearchActivity.SELECTED_QUESTION_TYPE);

					} else {
						String rememberType = getIntent().getStringExtra(KEY_REMEMBER_TYPE);
						selectedAnswer = getRememberAnswer(rememberType);
						lastdataType = getRememberQuestiontType(rememberType);

					}

					// A remembered text is restored only when it was saved for the same data type;
					// switching from, say, a number question to a text question clears the box.
					if (lastdataType != getQuestionDataType()) {
						mAnswerText.setText("");
					} else {
						mAnswerText.setText(selectedAnswer);
					}

					// The old lookup cursor is closed before initLookupData opens a new one for
					// the current question and typed text.
					cleanUpLU();
					initLookupData();

					InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.SHOW_IMPLICIT);

				} else if (answerDataType == ANSWER_DATATYPE_DROPDOWN) {
					findViewById(R.id.search_answer_text_container).setVisibility(View.GONE);
					findViewById(R.id.search_answer_dropdown_container).setVisibility(View.VISIBLE);
					findViewById(R.id.search_answer_fromto_container).setVisibility(View.GONE);

					List<FormInstance> list = getDropdownDataAnswer(questionName, questionDataType, questionControlType);
					if (list.size() > 0) {
						FormInstanceSpinner answerSpinner = (FormInstanceSpinner) findViewById(R.id.search_answer_dropdown);

						FormInstanceAdapter adapterAnswer = new FormInstanceAdapter(this,
								R.layout.simple_list_item_with_separator, android.R.id.text1, list);

						answerSpinner.setSuggestionSource(getString(R.string.search_condition_select_answer),
								adapterAnswer);
						int selectedIdx = 0;
						if (savedInstanceState != null) {

							selectedIdx = searchApdapterByAnswer(savedInstanceState.getString(SearchActivity.SELECTED_ANSWER), (FormInstanceAdapter) answerSpinner.getApdater());
						} else {
							String rememberType = getIntent().getStringExtra(KEY_REMEMBER_TYPE);
							selectedIdx = searchApdapterByAnswer(getRememberAnswer(rememberType), (FormInstanceAdapter) answerSpinner.getApdater());

						}
						answerSpinner.setSelectedIndex(selectedIdx);

						// The separator row cannot be chosen; picking it jumps back to index 0,
						// the All item.
						answerSpinner.setOnItemSpinnerChangeListener(new OnItemSpinnerChangeListener() {
							public void OnChange(Object selectedObject) {
								FormInstanceSpinner answerSpinner = (FormInstanceSpinner) findViewById(R.id.search_answer_dropdown);
								FormInstance selectedForm = answerSpinner.getSelectedItem();
								if (selectedForm.getViewData().equals(ANSWER_SEPARATOR)) {
									answerSpinner.setSelectedIndex(0);
								}

							}

						});
					}

					InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(mAnswerText.getWindowToken(), 0);
				}
			} else {
				findViewById(R.id.search_answer_text_container).setVisibility(View.GONE);
				findViewById(R.id.search_answer_dropdown_container).setVisibility(View.GONE);
				findViewById(R.id.search_answer_fromto_container).setVisibility(View.GONE);

				findViewById(R.id.search_answer_empty).setVisibility(View.VISIBLE);

				InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(mAnswerText.getWindowToken(), 0);
			}

		}
	}

	/**
	 * When the project changes, the form list is rebuilt with only that project's forms and
	 * sorted. The question list is rebuilt from the first selected form's stored question
	 * captions; no form load is started here. The loading area is then cleared and the answer area
	 * reset.
	 */
	OnItemSpinnerChangeListener mProjectItemSpinnerChangeListener = new OnItemSpinnerChangeListener() {

		public void OnChange(Object selectedObject) {
			FormInstanceAdapter adapterForm = new FormInstanceAdapter(SearchActivity.this, android.R.layout.simple_list_item_1,
					android.R.id.text1, parseFormByInstanceRecords(mProjectSpinner.getSelectedItem().getProjectId(), arrFormInstance));

			adapterForm.sort(null);

			mFormSpinner.setSuggestionSource(getString(R.string.search_condition_select_form), adapterForm);

			FormInstance selectedForm = mFormSpinner.getSelectedItem();
			FormInstanceAdapter adapterQuestion = new FormInstanceAdapter(SearchActivity.this,
					android.R.layout.simple_list_item_1, android.R.id.text1,

					parseQuestionByInstanceRecords(selectedForm.getQuestionsArray()));

			mQuestionSpinner.setSuggestionSource(getString(R.string.search_condition_select_form), adapterQuestion);

			showQuestionProgress(false, null);

			setAnswerCondition(null);

		}

	};

	/**
	 * When the form changes, the questions are first filled from the record's stored captions. If
	 * the form has an instance path, the form is loaded and loadingComplete later replaces that
	 * list; otherwise the answer area is reset right away.
	 */
	OnItemSpinnerChangeListener mFormItemSpinnerChangeListener = new OnItemSpinnerChangeListener() {

		public void OnChange(Object selectedObject) {
			FormInstance selectedForm = mFormSpinner.getSelectedItem();
			FormInstanceAdapter adapterQuestion = new FormInstanceAdapter(SearchActivity.this,
					android.R.layout.simple_list_item_1, android.R.id.text1,
					parseQuestionByInstanceRecords(selectedForm.getQuestionsArray()));

			mQuestionSpinner.setSuggestionSource(getString(R.string.search_condition_select_form), adapterQuestion);

			if (selectedForm.getInstancePath() == null || selectedForm.getInstancePath().equals("")) {
				showQuestionProgress(false, null);

				setAnswerCondition(null);
			} else {
				loadQuestion(selectedForm.getInstancePath());
			}

		}

	};

	/**
	 * Runs the same steps as the form listener: it rebuilds the questions from the selected form
	 * and loads that form when it has an instance path.
	 */
	OnItemSpinnerChangeListener mQuestionItemSpinnerChangeListener = new OnItemSpinnerChangeListener() {

		public void OnChange(Object selectedObject) {
			FormInstance selectedForm = mFormSpinner.getSelectedItem();
			FormInstanceAdapter adapterQuestion = new FormInstanceAdapter(SearchActivity.this,
					android.R.layout.simple_list_item_1, android.R.id.text1,
					parseQuestionByInstanceRecords(selectedForm.getQuestionsArray()));

			mQuestionSpinner.setSuggestionSource(getString(R.string.search_condition_select_form), adapterQuestion);

			if (selectedForm.getInstancePath() == null || selectedForm.getInstancePath().equals("")) {
				showQuestionProgress(false, null);

				setAnswerCondition(null);
			} else {
				loadQuestion(selectedForm.getInstancePath());
			}

		}

	};

	/**
	 * Saves or clears the remembered conditions first, so they persist even if the search is
	 * refused. Dispatch and view searches send an XML filter that includes the question type; view
	 * also forwards the status and type extras it was started with. A get search needs a selected
	 * form and passes a four-string array: project, form, question, answer.
	 */
	private View.OnClickListener searchListener = new View.OnClickListener() {
		public void onClick(View v) {
			rememberConditions(getIntent().getStringExtra(KEY_REMEMBER_TYPE), ((CheckBox) findViewById(R.id.search_remember)).isChecked());
			String rememberType = getIntent().getStringExtra(KEY_REMEMBER_TYPE);
			if (rememberType.equals(KEY_REMEMBER_DISPATCH_TYPE)) {
				String projectId = getProjectCondition();
				String formId = getFormCondition();
				String question = getQuestionCondition();
				int questionType = getQuestionDataType();
				String answer = getAnswerCondition();

				Intent i = new Intent(SearchActivity.this, DispatchListActivity.class);
				String searchConditions = writeFilterXml(projectId, formId, question, questionType, answer);
				i.putExtra(SEARCH_CONDITIONS, searchConditions);
				startActivityForResult(i, DISPATCH_LIST_ACTIVITY);

			} else if (rememberType.contains(KEY_REMEMBER_VIEW_TYPE)) {

				String projectId = getProjectCondition();
				String formId = getFormCondition();
				String question = getQuestionCondition();
				int questionType = getQuestionDataType();
				String answer = getAnswerCondition();

				Intent i = new Intent(SearchActivity.this, AdvancedInstanceChooserList.class);
				String searchConditions = writeFilterXml(projectId, formId, question, questionType, answer);
				i.putExtra(SEARCH_CONDITIONS, searchConditions);

				String status = getIntent().getStringExtra("status");

				i.putExtra("status", status);
				String type = getIntent().getStringExtra("type");

				i.putExtra("type", type);

				startActivityForResult(i, VIEW_DATA_LIST_ACTIVITY);
			} else if (rememberType.equals(KEY_REMEMBER_GET_TYPE)) {
				if (getFormCondition().equals("")) {
					CommonUtils.getInstance().showCustomToast(SearchActivity.this, new Toast(SearchActivity.this),
							getResources().getString(R.string.search_form_required));
				} else {
					Intent i = new Intent(SearchActivity.this, GetDataListActivity.class);
					String[] conditions = new String[] { getProjectCondition(), getFormCondition(), getQuestionCondition(), getAnswerCondition() };

					i.putExtra("key conditions", conditions);
					startActivityForResult(i, GET_DATA_LIST_ACTIVITY);
				}
			}

		}
	};

	/**
	 * Index of the first item with the given project id, or 0 (the All item) when none matches;
	 * the form, question and answer versions below work the same way.
	 */
	private int searchApdapterByProjectId(String projectId, FormInstanceAdapter adapterForm) {
		int ret = 0;
		for (int i = 0; i < adapterForm.getCount(); i++) {
			if (projectId.equals(adapterForm.getItem(i).getProjectId())) {
				ret = i;
				break;
			}
		}
		return ret;

	}

	private int searchApdapterByFormId(String formKey, FormInstanceAdapter adapterForm) {
		int ret = 0;
		for (int i = 0; i < adapterForm.getCount(); i++) {
			if (formKey.equals(adapterForm.getItem(i).getFormKey())) {
				ret = i;
				break;
			}
		}
		return ret;

	}

	/**
	 * The remembered value is an element name, so each item's caption is mapped through
	 * mQuestionList before comparing.
	 */
	private int searchApdapterByQuestion(String question, FormInstanceAdapter adapterForm) {
		int ret = 0;
		for (int i = 0; i < adapterForm.getCount(); i++) {
			if (question.equals(mQuestionList.get(adapterForm.getItem(i).getViewData()))) {
				ret = i;
				break;
			}
		}
		return ret;

	}

	/**
	 * Compares against each item's stored object value, such as "(Blank)" or a choice value, not
	 * its shown caption.
	 */
	private int searchApdapterByAnswer(String answer, FormInstanceAdapter adapterForm) {
		int ret = 0;
		for (int i = 0; i < adapterForm.getCount(); i++) {
			if (answer.equals((String) adapterForm.getItem(i).getObjectViewData())) {
				ret = i;
				break;
			}
		}
		return ret;

	}

	/**
	 * Makes one project item per distinct project id, keeping the first record seen for each, with
	 * the project name shown and its lowercase form as sort key. An All item with no project id
	 * comes first. The Hashtable gives no defined order, so refreshSpinners sorts the adapter
	 * afterwards.
	 */
	private List<FormInstance> parseProjectByInstanceRecords(List<FormInstance> arrFormInstance) {
		List<FormInstance> arrProject = new ArrayList<FormInstance>();
		Hashtable<String, FormInstance> projectList = new Hashtable<String, FormInstance>();
		FormInstance itemEmpty = new FormInstance();
		itemEmpty.setViewData(getString(R.string.search_condition_all));
		arrProject.add(itemEmpty);

		for (int i = 0; i < arrFormInstance.size(); i++) {
			if (!projectList.containsKey(arrFormInstance.get(i).getProjectId())) {
				FormInstance item = arrFormInstance.get(i).clone();
				item.setViewData(item.getProjectName());
				item.setSortData(item.getProjectName().toLowerCase());

				projectList.put(item.getProjectId(), item);
			}

		}
		String key;
		FormInstance item;
		Iterator it = projectList.keySet().iterator();
		while (it.hasNext()) {
			key = (String) it.next();
			item = projectList.get(key);
			arrProject.add(item);
		}
		return arrProject;

	}

	/**
	 * Keeps the order of the question vector and puts a blank item first; a blank caption is what
	 * setAnswerCondition treats as no question.
	 */
	private List<FormInstance> parseQuestionByInstanceRecords(Vector<String> questionList) {
		FormInstance newOne;
		List<FormInstance> arrQuesion = new ArrayList<FormInstance>();
		FormInstance itemEmpty = new FormInstance();
		itemEmpty.setViewData("");
		arrQuesion.add(itemEmpty);
		Enumeration<String> keys = questionList.elements();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			newOne = new FormInstance();
			newOne.setViewData(key);
			arrQuesion.add(newOne);
		}

		return arrQuesion;
	}

	/**
	 * With an empty project id every record is taken, and a later record with the same form key
	 * replaces an earlier one. With a project id only that project's records are taken, and the
	 * first record per form key is kept. The name shown comes from mFormNameList, falling back to
	 * the record's own form name.
	 */
	private List<FormInstance> parseFormByInstanceRecords(String selectedProjectId, List<FormInstance> arrFormInstance) {
		List<FormInstance> arrForm = new ArrayList<FormInstance>();

		Hashtable<String, FormInstance> formList = new Hashtable<String, FormInstance>();

		for (int i = 0; i < arrFormInstance.size(); i++) {
			if (selectedProjectId.equals("")) {
				FormInstance item = arrFormInstance.get(i).clone();
				String formName = getFormNameById(item.getFormKey()); 
				if (!formName.equals("")) {
					item.setViewData(formName);
				} else {
					item.setViewData(item.getFormName());
				}
				item.setSortData(item.getViewData().toLowerCase());
				formList.put(item.getFormKey(), item);
			} else {
				if (!formList.containsKey(arrFormInstance.get(i).getFormKey())
						&& selectedProjectId.equals(arrFormInstance.get(i).getProjectId())) {
					FormInstance item = arrFormInstance.get(i).clone();
					String formName = getFormNameById(item.getFormKey()); 
					if (!formName.equals("")) {
						item.setViewData(formName);
					} else {
						item.setViewData(item.getFormName());
					}
					item.setSortData(item.getViewData().toLowerCase());
					formList.put(item.getFormKey(), item);
				}
			}

		}

		// The head item reads All only when there is at least one form; for an empty project it is
		// blank.
		FormInstance itemEmpty = new FormInstance();
		if (formList.size() > 0) {
			itemEmpty.setViewData(getString(R.string.search_condition_all));
		} else {
			itemEmpty.setViewData("");
		}

		arrForm.add(itemEmpty);

		String key;
		FormInstance item;
		Iterator it = formList.keySet().iterator();
		while (it.hasNext()) {
			key = (String) it.next();
			item = formList.get(key);

			arrForm.add(item);
		}

		return arrForm;
	}

	/**
	 * Reads the form_name column for one form id and returns "" when the query finds no row; the
	 * database and cursor are closed even if the read throws.
	 */
	private String getFormNameFromDB(String formId) {
		String ret = "";

		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();
		Cursor c = null;
		try {


			c = fda.fetchFormByFormId(formId);

			if (c.getCount() > 0) {
				ret = c.getString(c.getColumnIndex("form_name"));

			}
		} finally {
			if (c != null) {
				c.close();
			}
			fda.closeReadOnly();
		}

		return ret;
	}

	/**
	 * Cache from form key to form name, filled once in onCreate by getAllFormName;
	 * parseFormByInstanceRecords reads it to label forms.
	 */
	Hashtable<String, String> mFormNameList = new Hashtable<String, String>();

	/**
	 * Returns "" for an unknown form key, which makes parseFormByInstanceRecords fall back to the
	 * record's own form name.
	 */
	private String getFormNameById(String formId) {
		return mFormNameList.get(formId) != null ? mFormNameList.get(formId) : "";
	}

	/**
	 * Copies every form key and name into mFormNameList, keeping the first name seen for a key.
	 * The loop reads from the cursor's current position, so it expects fetchAllFormName to return
	 * a cursor already on its first row.
	 */
	private void getAllFormName() { 

		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();
		Cursor c = null;
		try {

			c = fda.fetchAllFormName();
			startManagingCursor(c);
			while (c.isAfterLast() == false) {
				String formId = c.getString(c.getColumnIndex("form_key"));
				String formName = c.getString(c.getColumnIndex("form_name"));

				if (mFormNameList.get(formId) == null) {
					mFormNameList.put(formId, formName);
				}

				c.moveToNext();
			}
			stopManagingCursor(c);
		} finally {
			if (c != null && !c.isClosed())
				c.close();
			fda.closeReadOnly();
		}
	}

	/**
	 * After the platform restores the views, date and time range widgets are rebuilt from the
	 * saved answer string by seeding the form and rebuilding each widget. Only from and to are
	 * rebuilt here.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (mAnswerFrom instanceof TimeWidget || mAnswerFrom instanceof DateTimeWidget) {
			FormInstance selectedQuestion = mQuestionSpinner.getSelectedItem();

			FormIndex fi = mQuestionFormIndexList.get(selectedQuestion.getViewData());

			Object[] res = getFromToAnswerCondition(savedInstanceState);
			IAnswerData[] answers = (IAnswerData[]) res;

			mFormEntryController.saveAnswer(getQuestionFormIndex(), answers[0]);
			mAnswerFrom.buildView(mFormEntryController.getModel().getQuestionPrompt(fi));
			mFormEntryController.saveAnswer(getQuestionFormIndex(), answers[1]);
			mAnswerTo.buildView(mFormEntryController.getModel().getQuestionPrompt(fi));

		}

	}

	/**
	 * Saves selection indexes, the question type, the answer string and the equals flag. These let
	 * the answer be restored only when the same type comes back. The cast of the record list
	 * requires it to be an ArrayList, which loadProject creates.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		CheckBox equalsCheck = (CheckBox) findViewById(R.id.search_answer_equals_check);

		boolean bCheckEquals = equalsCheck.isChecked();

		outState.putInt(SELECTED_PROJECT, mProjectSpinner.getSelectedIndex());
		outState.putInt(SELECTED_FORM, mFormSpinner.getSelectedIndex());
		outState.putInt(SELECTED_QUESTION, mQuestionSpinner.getSelectedIndex());
		outState.putInt(SELECTED_QUESTION_TYPE, getQuestionDataType());
		outState.putString(SELECTED_ANSWER, getAnswerCondition());
		outState.putBoolean(SELECTED_ANSWER_EQUALS, bCheckEquals);
		outState.putString(LOADING_QUESTION_ERR, mLoadingQuestionErr);
		outState.putParcelableArrayList(PROJECT_RECORDS, (ArrayList<FormInstance>) arrFormInstance);

	}

	/**
	 * Any non-cancelled result from the three list screens is passed straight back to this
	 * screen's caller, and this screen finishes. Request code 2 is the barcode scan, whose
	 * SCAN_RESULT text is put into the answer box.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		setLocalLanguage(this);

		super.onActivityResult(requestCode, resultCode, intent);

		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
				case GET_DATA_LIST_ACTIVITY:
				case VIEW_DATA_LIST_ACTIVITY:
				case DISPATCH_LIST_ACTIVITY:
					setResult(RESULT_OK, intent);
					finish();
				break;
				case 2:
					String sb = intent.getStringExtra("SCAN_RESULT");
	
					AutoCompleteTextView answerText = (AutoCompleteTextView) findViewById(R.id.search_answer);
					answerText.setText(sb);
				break;
			}
		}
	}

	/**
	 * Hides the keyboard for every answer input that exists; each widget is checked for null
	 * because only range questions create them.
	 */
	private void hideSoftKeyboard() {

		InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (mAnswerText != null)
			inputManager.hideSoftInputFromWindow(mAnswerText.getWindowToken(), 0);
		
		
		
		if (mAnswerEquals != null) {
			inputManager.hideSoftInputFromWindow(((View) mAnswerEquals).getWindowToken(), 0);
		}
		if (mAnswerFrom != null) {
			inputManager.hideSoftInputFromWindow(((View) mAnswerFrom).getWindowToken(), 0);
		}
		if (mAnswerTo != null) {
			inputManager.hideSoftInputFromWindow(((View) mAnswerTo).getWindowToken(), 0);
		}

	}

	/**
	 * Serializes the conditions as a single empty filter element with attributes project_id,
	 * form_id, question, questiontype and answer, for example questiontype="-1" and answer="" when
	 * no question is chosen. Serializer failures are rethrown unchecked.
	 */
	private String writeFilterXml(String projectId, String formId, String question, int questionType, String answer) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);

			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "filter");

			serializer.attribute("", "project_id", projectId);
			serializer.attribute("", "form_id", formId);
			if (question == null) {
				question = "";
			}
			serializer.attribute("", "question", question);

			serializer.attribute("", "questiontype", String.valueOf(questionType));
			serializer.attribute("", "answer", answer);

			serializer.endTag("", "filter");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Writes into the SharedPreferences file named by the remember type. When saving is on, the
	 * current conditions are stored; when it is off, every key is reset to the same defaults the
	 * getRemember methods return, so the next visit starts blank. commit() writes synchronously
	 * before the next screen starts.
	 */
	private void rememberConditions(String rememberType, boolean bSave) {

		SharedPreferences settings = getSharedPreferences(rememberType, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(KEY_REMEMBER_CHECK, bSave);
		if (bSave) {
			// Save the current search conditions into the preferences

			editor.putString(KEY_REMEMBER_PROJECT, getProjectCondition());
			editor.putString(KEY_REMEMBER_FORM, getFormCondition());
			editor.putString(KEY_REMEMBER_QUESTION, getQuestionCondition());
			editor.putString(KEY_REMEMBER_ANSWER, getAnswerCondition());
			editor.putInt(KEY_REMEMBER_QUESTION_TYPE, getQuestionDataType());
			editor.putBoolean(KEY_REMEMBER_ANSWER_EQUALS, mEqualsCheck.isChecked());
			editor.putInt(KEY_REMEMBER_CALCULATION_TYPE, mCalculationType.getCheckedRadioButtonId());

		} else {
			// Clear the preferences

			editor.putString(KEY_REMEMBER_PROJECT, "");
			editor.putString(KEY_REMEMBER_FORM, "");
			editor.putString(KEY_REMEMBER_QUESTION, "");
			editor.putString(KEY_REMEMBER_ANSWER, "");
			editor.putInt(KEY_REMEMBER_QUESTION_TYPE, 0);
			editor.putBoolean(KEY_REMEMBER_ANSWER_EQUALS, false);
			editor.putInt(KEY_REMEMBER_CALCULATION_TYPE, R.id.calculation_type_number);
		}
		editor.commit();

	}

	/**
	 * Each getter reads one remembered value for the given type. Defaults are "" for text, 0 for
	 * the question type (which no getQuestionDataType result matches, so remembered answers are
	 * not restored), false for flags, and the number option for the calculation type.
	 */
	private String getRememberProject(String rememberType) {
		SharedPreferences settings = getSharedPreferences(rememberType, 0);
		return settings.getString(SearchActivity.KEY_REMEMBER_PROJECT, "");
	}

	private String getRememberForm(String rememberType) {
		SharedPreferences settings = getSharedPreferences(rememberType, 0);
		return settings.getString(SearchActivity.KEY_REMEMBER_FORM, "");
	}

	private String getRememberQuestion(String rememberType) {
		SharedPreferences settings = getSharedPreferences(rememberType, 0);
		return settings.getString(SearchActivity.KEY_REMEMBER_QUESTION, "");
	}

	private int getRememberQuestiontType(String rememberType) {
		SharedPreferences settings = getSharedPreferences(rememberType, 0);
		return settings.getInt(SearchActivity.KEY_REMEMBER_QUESTION_TYPE, 0);
	}

	private boolean getRememberQuestiontAnswerCheckEquals(String rememberType) {
		SharedPreferences settings = getSharedPreferences(rememberType, 0);
		return settings.getBoolean(SearchActivity.KEY_REMEMBER_ANSWER_EQUALS, false);
	}

	private boolean getRememberCheck(String rememberType) {
		SharedPreferences settings = getSharedPreferences(rememberType, 0);
		return settings.getBoolean(SearchActivity.KEY_REMEMBER_CHECK, false);
	}

	private String getRememberAnswer(String rememberType) {
		SharedPreferences settings = getSharedPreferences(rememberType, 0);
		return settings.getString(SearchActivity.KEY_REMEMBER_ANSWER, "");
	}

	private int getRememberCalculationType(String rememberType) {
		SharedPreferences settings = getSharedPreferences(rememberType, 0);
		return settings.getInt(SearchActivity.KEY_REMEMBER_CALCULATION_TYPE, R.id.calculation_type_number);
	}

	/**
	 * Callback from FormLoaderTask. The controller is cleared first. An Integer result means the
	 * form is too complicated, and the task is forgotten. Error and Exception results show
	 * numbered messages. A controller result becomes the current form and refills the question
	 * list. The answer area is rebuilt in every case.
	 */
	public void loadingComplete(Object objRet) {

		mFormEntryController = null;
		if (objRet instanceof Integer) {
			mFormLoaderTask = null;
			showQuestionProgress(true, "Form too complicated");
		} else if (objRet instanceof Error) {
			showQuestionProgress(true, "Loading question error (1)");

		} else if (objRet instanceof Exception) {
			showQuestionProgress(true, "Loading question error (2)");

		} else if (objRet instanceof FormEntryController) {
			mFormEntryController = (FormEntryController) objRet;
			if (mFormEntryController == null) {
				showQuestionProgress(true, "Loading question error (3)");
			} else {

				updateQuestionList(null);
				showQuestionProgress(false, null);
			}

		}

		setAnswerCondition(null);
	}

	/**
	 * Flattens the form instance into a map from each element to its slash path from the root and
	 * logs every pair. For example, root "data" with child "age" maps that child to "/data/age".
	 */
	public Hashtable<TreeElement, String> getPopulateTreeElements(FormDef formdef) {
		TreeElement root = formdef.getInstance().getRoot();
		Hashtable<TreeElement, String> flatElm = new Hashtable<TreeElement, String>();
		Log.i(TAG, "getFlatTreeElements root : " + root.getName());
		getFlatTreeElements(flatElm, root, "/" + root.getName());

		Enumeration<TreeElement> keys = flatElm.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = flatElm.get(key);
			Log.i(TAG, "getFlatTreeElements key: " + value + ", value: " + ((TreeElement) key).getValue());
		}

		return flatElm;

	}

	/**
	 * Walks depth-first and descends only into children that report isChildable, extending the
	 * path with each child's name.
	 */
	private void getFlatTreeElements(Hashtable<TreeElement, String> vRef, TreeElement element, String rootName) {

		for (int i = 0; i < element.getNumChildren(); i++) {
			TreeElement child = element.getChildAt(i);
			vRef.put(child, rootName + "/" + child.getName());
			if (child.isChildable()) {
				getFlatTreeElements(vRef, child, rootName + "/" + child.getName());
			}

		}
	}

	/**
	 * With bShow true and no error, shows the spinner and loading text in place of the question
	 * spinner. With an error, shows the text without the spinner and keeps it in
	 * mLoadingQuestionErr so it survives recreation. With bShow false, clears the error and shows
	 * the question spinner again.
	 */
	private void showQuestionProgress(boolean bShow, String err) {
		if (bShow) {
			findViewById(R.id.search_question_progress).setVisibility(View.VISIBLE);
			findViewById(R.id.search_question).setVisibility(View.GONE);
			if (err == null) {
				findViewById(R.id.search_question_progress_bar).setVisibility(View.VISIBLE);

				TextView txt = (TextView) findViewById(R.id.search_question_progress_text);
				txt.setText(getResources().getString(R.string.search_condition_question_loading));
			} else {
				mLoadingQuestionErr = err;

				TextView txt = (TextView) findViewById(R.id.search_question_progress_text);
				txt.setText(err);

				findViewById(R.id.search_question_progress_bar).setVisibility(View.GONE);
			}
		} else {
			mLoadingQuestionErr = null;

			findViewById(R.id.search_question_progress).setVisibility(View.GONE);
			findViewById(R.id.search_question).setVisibility(View.VISIBLE);

		}

	}

	/**
	 * Same show/hide scheme for the project area, except the error text is not kept.
	 */
	private void showProjectProgress(boolean bShow, String err) {
		if (bShow) {
			findViewById(R.id.search_project_progress).setVisibility(View.VISIBLE);
			findViewById(R.id.search_project).setVisibility(View.GONE);
			if (err == null) {
				findViewById(R.id.search_project_progress_bar).setVisibility(View.VISIBLE);

			} else {
				TextView txt = (TextView) findViewById(R.id.search_project_progress_text);
				txt.setText(err);
				findViewById(R.id.search_project_progress_bar).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.search_project_progress).setVisibility(View.GONE);
			findViewById(R.id.search_project).setVisibility(View.VISIBLE);

		}

	}

	/**
	 * Reattaches this activity to a retained form load and shows either the loading state or the
	 * question list, depending on whether the task has finished.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (mFormLoaderTask != null) {
				mFormLoaderTask.setFormLoaderListener(this);
				if (mFormLoaderTask.getStatus() == FormLoaderTask.Status.FINISHED) {
					showQuestionProgress(false, null);

				} else {
					showQuestionProgress(true, null);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The loader's listener is cleared so a load finishing after destruction does not call back
	 * into this activity; the keyboard is hidden and the lookup cursor closed before the platform
	 * tears down.
	 */
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		if (mFormLoaderTask != null) {
		mFormLoaderTask.setFormLoaderListener(null);
		}


		hideSoftKeyboard();
		cleanUpLU();
		super.onDestroy();
	}

	/**
	 * Hides the keyboard for the answer text box before the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		if (mAnswerText != null) {
			InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(mAnswerText.getWindowToken(), 0);
		}
		super.onPause();

	}

	/**
	 * Hands over only a load that is still running; onCreate picks it up through
	 * getLastNonConfigurationInstance.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		Log.i(TAG, "onRetainNonConfigurationInstance");
		if (mFormLoaderTask != null && mFormLoaderTask.getStatus() != FormLoaderTask.Status.FINISHED) {
			return mFormLoaderTask;
		}
		return null;
	}

	/**
	 * Maps a record's instance path to the form file to load, by remember type. Dispatch swaps the
	 * extension for ".xmlorg", so "/a/job.xml" becomes "/a/job.xmlorg". Get returns the path
	 * unchanged. Any other type that is not a view type returns null.
	 */
	private String getFormPathFromInstancePath(String instancePath) {
		String rememberType = getIntent().getStringExtra(KEY_REMEMBER_TYPE);
		if (rememberType.equals(KEY_REMEMBER_DISPATCH_TYPE)) {
			int period = instancePath.lastIndexOf(".") + 1;
			String filename = instancePath.substring(0, period - 1);

			instancePath = filename + ".xmlorg";
		} else {
			if (rememberType.equals(KEY_REMEMBER_GET_TYPE)) {

			} else if (rememberType.contains(KEY_REMEMBER_VIEW_TYPE)) {
				// View types strip the "_dddd-dd-dd_dd-dd-dd.xml" timestamp suffix to get the form
				// name. For example "/x/Inspection_<timestamp>.xml" gives "Inspection". Then
				// FORMS_PATH/Inspection.xml, the instance's sibling ".xmlorg" file and
				// FORMS_PATH/Inspection.xhtml are tried in that order, and null is returned if
				// none exists.
				String regex = "\\_[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}\\_[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}\\.xml$";
				Pattern pattern = Pattern.compile(regex);
				String[] filenameform = pattern.split(instancePath);

				String formName = filenameform[0];
				formName = formName.substring(formName.lastIndexOf("/") + 1);

				File xmlFile = new File(GlobalConstants.FORMS_PATH + "/" + formName + ".xml");
				File xhtmlFile = new File(GlobalConstants.FORMS_PATH + "/" + formName + ".xhtml");
				int period = instancePath.lastIndexOf(".") + 1;
				String filename = instancePath.substring(0, period - 1);

				File xmlOrgFile = new File(filename + ".xmlorg");
				if (xmlFile.exists()) {
					instancePath = xmlFile.getAbsolutePath();
				} else if (xmlOrgFile.exists()) {
					instancePath = xmlOrgFile.getAbsolutePath();
				} else if (xhtmlFile.exists()) {
					instancePath = xhtmlFile.getAbsolutePath();
				} else {
					instancePath = null;
				}

			} else {
				instancePath = null;
			}
		}

		return instancePath;
	}

	/**
	 * Builds question items from the captions stored on a form record, with a blank item first, so
	 * questions can be listed before or without loading the form.
	 */
	private List<FormInstance> parseQuestionByInstanceRecords(String[] question) {

		List<FormInstance> arrQuesion = new ArrayList<FormInstance>();
		FormInstance itemEmpty = new FormInstance();
		itemEmpty.setViewData("");
		arrQuesion.add(itemEmpty);
		for (int i = 0; i < question.length; i++) {
			FormInstance item = new FormInstance();
			item.setViewData(question[i]);
			arrQuesion.add(item);
		}

		return arrQuesion;
	}

	/**
	 * Walks the loaded form from its start and returns the searchable question captions in form
	 * order, refilling mQuestionList and mQuestionFormIndexList. Labels, save-and-send, page
	 * breaks, action questions and type -1 are skipped, and an empty caption is replaced by the
	 * element name.
	 */
	public Vector<String> getQuestionList(FormEntryController fec) {
		mQuestionList.clear();
		mQuestionFormIndexList.clear();

		fec.jumpToIndex(FormIndex.createBeginningOfFormIndex());
		FormEntryModel fem = fec.getModel();

		/*
		 * Walk the form up to its end and record every question that can be
		 * searched, keyed by its caption, together with its FormIndex.
		 */
		Vector<String> questions = new Vector<String>();

		FormIndex fi = fem.getFormIndex();
		// The index is advanced before it is read, so the beginning-of-form position itself is
		// never treated as a question; the loop stops once the index leaves the form.
		do {
			fi = fem.getForm().incrementIndex(fi);

			FormEntryCaption fc = fem.getCaptionPrompt(fi);

			switch (fem.getEvent(fi)) {
				case FormEntryController.EVENT_QUESTION:
					// question event

					FormEntryPrompt fp = fem.getQuestionPrompt(fi);

					String questionName = fc.getLongText();
					if (questionName != null && fp.getDataType() != Constants.DATATYPE_LABEL && fp.getDataType() != Constants.DATATYPE_SAVE_AND_SEND
							&& fp.getDataType() != Constants.DATATYPE_PAGE_BREAK && fp.getAction() < 0 && fp.getDataType() != -1) {

						TreeReference destRef = fem.getForm().getChildInstanceRef(fi);
						TreeElement template = fem.getForm().getInstance().getTemplatePath(destRef);

						if (questionName.equals("")) {
							questionName = template.getName();
						}

						// A repeated caption is listed again only at instance index 0 or below,
						// with the data name appended, for example a second "Name" shows as "Name
						// (owner)". Later repeat instances keep the plain caption and are not
						// listed again, but they still overwrite its map entries.
						if (!mQuestionList.containsKey(questionName)) {
							questions.add(questionName);
						} else {
							if (fi.getInstanceIndex() <= 0) {
								questionName = questionName + " (" + fp.getDataName() + ")";
								questions.add(questionName);
								Log.i(TAG, "getQuestionList questionName: add dataname due to duplicated: " + questionName);
							}
						}

						mQuestionList.put(questionName, template.getName());
						mQuestionFormIndexList.put(questionName, fi);
					}

				break;
				case FormEntryController.EVENT_PROMPT_NEW_REPEAT:
					// prompt for a new repeat: create its first instance so its questions are listed
					if (fem.canCreateModelIfNecessary(fi) && fc.getMultiplicity() == 0) {
						Log.i(TAG, "canCreateModelIfNecessary true");
						fec.newRepeat(fi);
					}


				break;
			}

		} while (fi.isInForm());

		return questions;
	}

	/**
	 * Reads every stored form record on the calling thread, newest creation date first, into a new
	 * list, then fills the spinners. As in getAllFormName, the loop expects the cursor to start on
	 * its first row.
	 */
	private void loadProject(final Bundle savedInstanceState,
			final Intent intent) {
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();
		Cursor c = null;
		try {
			c = fda.fetchFilesByType("form", null, "createdate DESC");
			startManagingCursor(c);
			arrFormInstance = new ArrayList<FormInstance>();
			while (c.isAfterLast() == false) {
				FormInstance newItem = new FormInstance();
				newItem.setDataByCursor(c, new String[] { "form_name" }, false);
				newItem.setViewData(newItem.getFormName());
				arrFormInstance.add(newItem);
				c.moveToNext();
			}
			stopManagingCursor(c);

		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
			fda.closeReadOnly();
		}
		refreshSpinners(savedInstanceState, intent);

	}

	/**
	 * Background version of loadProject. The Handler is created on the calling thread, so
	 * handleMessage runs there. The worker sends what 1 with the record list, or what 2 after any
	 * exception or out-of-memory error, and the handler shows the project spinner or an error text
	 * accordingly.
	 */
	private void loadProject2(final Bundle savedInstanceState,
			final Intent intent) {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					showProjectProgress(false, null);
					arrFormInstance = (ArrayList) msg.obj;
					refreshSpinners(savedInstanceState, intent);
				} else {
					showProjectProgress(true, "Project loading error");
				}
			}
		};

		final Thread thread = new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				FileDbAdapter fda = null;
				Cursor c = null;
				try {
					fda = new FileDbAdapter(SearchActivity.this);
					fda.open();
					c = fda.fetchFilesByType("form", null, "createdate DESC");
					startManagingCursor(c);
					ArrayList result = new ArrayList();

					while (c.isAfterLast() == false) {
						FormInstance newItem = new FormInstance();
						newItem.setDataByCursor(c, new String[] { "form_name" }, false);
						newItem.setViewData(newItem.getFormName());
						result.add(newItem);
						c.moveToNext();
					}
					stopManagingCursor(c);
					msg.obj = result;
					msg.what = 1;

				} catch (final OutOfMemoryError err) {
					msg.what = 2;
					err.printStackTrace();
				} catch (final Exception ex) {
					msg.what = 2;
					ex.printStackTrace();

				} finally {
					// The nested finally closes the database adapter even if closing the cursor
					// throws.
					try {
						if (c != null && !c.isClosed()) {
							c.close();
						}
					} finally {

						if (fda != null) {
							fda.close();
						}
					}
				}

				handler.sendMessage(msg);
			}

		});
		thread.start();
		showProjectProgress(true, null);

	}

	/**
	 * Fills the project spinner, then the form spinner filtered by the selected project, so the
	 * order matters. After recreation the saved indexes are used and questions are rebuilt from
	 * the still-loaded static controller. On a fresh start the remembered project id and form key
	 * are matched, falling back to index 0, and the selected form is loaded if it has an instance
	 * path.
	 */
	private void refreshSpinners(final Bundle savedInstanceState,
			final Intent intent) {
		int selectedProjectIdx = 0;
		int selectedFormIdx = 0;
		String rememberType = "";
		if (savedInstanceState != null) {

			selectedProjectIdx = savedInstanceState.getInt(SearchActivity.SELECTED_PROJECT);
			selectedFormIdx = savedInstanceState.getInt(SearchActivity.SELECTED_FORM);
			savedInstanceState.getInt(SearchActivity.SELECTED_QUESTION);
			savedInstanceState.getString(SearchActivity.SELECTED_ANSWER);

			mLoadingQuestionErr = savedInstanceState.getString(LOADING_QUESTION_ERR);
			if (mLoadingQuestionErr != null && !mLoadingQuestionErr.equals("")) {

				showQuestionProgress(true, mLoadingQuestionErr);

			}

		} else {
			new XFormsModule().registerModule();
			PropertyManager mgr = new PropertyManager(getApplicationContext());
			org.elrovex.core.services.PropertyManager.setPropertyManager(mgr);
			rememberType = getIntent().getStringExtra(KEY_REMEMBER_TYPE);

		}

		FormInstanceAdapter adapterProject = new FormInstanceAdapter(SearchActivity.this,
				android.R.layout.simple_list_item_1, android.R.id.text1,
				parseProjectByInstanceRecords(arrFormInstance));

		adapterProject.sort(null);

		mProjectSpinner.setSuggestionSource(getString(R.string.search_condition_select_project), adapterProject);
		if (savedInstanceState == null) {
			selectedProjectIdx = searchApdapterByProjectId(getRememberProject(rememberType), adapterProject);
		}
		mProjectSpinner.setSelectedIndex(selectedProjectIdx);

		FormInstanceAdapter adapterForm = new FormInstanceAdapter(SearchActivity.this,
				android.R.layout.simple_list_item_1, android.R.id.text1,
				parseFormByInstanceRecords(mProjectSpinner.getSelectedItem().getProjectId(), arrFormInstance));

		adapterForm.sort(null);

		mFormSpinner.setSuggestionSource(getString(R.string.search_condition_select_form), adapterForm);

		if (savedInstanceState == null) {
			selectedFormIdx = searchApdapterByFormId(getRememberForm(rememberType), adapterForm);
		}

		mFormSpinner.setSelectedIndex(selectedFormIdx);

		if (savedInstanceState == null) {
			FormInstance selectedForm = mFormSpinner.getSelectedItem();
			if (selectedForm.getInstancePath() == null || selectedForm.getInstancePath().equals("")) {
				showQuestionProgress(false, null);
			} else {
				loadQuestion(selectedForm.getInstancePath());

			}
		} else {
			updateQuestionList(savedInstanceState);
		}

	}
	
	/**
	 * Replaces arrFormInstance with a list read by Java object deserialization from the given
	 * file. Returns false only when the file does not exist; a read failure is printed, true is
	 * still returned, and the previous list is left in place.
	 */
	public boolean restoreArrFormInstance(String filename) {
		try {
			Log.i(TAG, "restoreArrFormInstance file: " + filename);
			File f = new File(filename);
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(filename);
				ObjectInputStream ois = new ObjectInputStream(fis);
				arrFormInstance = (List<FormInstance>) ois.readObject();
				ois.close();
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}	

}
