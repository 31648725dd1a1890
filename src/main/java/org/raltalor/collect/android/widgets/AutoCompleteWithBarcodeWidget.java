/*
 * Shows a lookup text box that suggests rows from a local database table as the user types, with
 * optional buttons that start a barcode scan or an NFC scan for a result. setPopulateCSVData turns
 * the comma-separated lookup fields into a match column plus column filters and binds a
 * DBLookupAdapter cursor to the box; picking a suggestion stores that row's _id in cursorId.
 * setPopulateData later looks up the typed text, first by cursorId and value, then by value alone;
 * on a match populateN copies columns of that row into destination tree elements, converting and
 * checking each by data type, then clears dependent lookups and reruns triggers. Several helpers
 * move the shared static form entry controller through the whole form and jump back to the saved
 * index afterwards. The flags that setPopulateCSVData and setPopulateData read are set in
 * buildView, so their effect depends on buildView having run first.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.NFCActivity;
import com.renvorio.doforms.android.adapters.DBLookupAdapter;
import com.renvorio.doforms.android.utilities.LookupUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xform.util.XFormAnswerDataParser;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.database.FileDbAdapter;

/**
 * The lookup text, its selected row id and the prompt flags are shared by the build, lookup and
 * populate steps, which the hosting activity calls in turn on the same instance.
 */
public class AutoCompleteWithBarcodeWidget extends LinearLayout implements
        IBinaryWidget, IQuestionWidget, ILookupWidget{

    private static final String TAG = "AutoCompleteWithBarcodeWidget";
    
    List<TreeElement> populateTreeElement = new ArrayList<TreeElement>();
    /**
     * Maps each destination tree element to the lookup column that fills it; it is null until
     * setPopulateCSVData stores it, and populate, populateN and triggerDestinationQuestions
     * enumerate or query it, so that call must come first.
     */
    Hashtable<TreeElement, String> populateTreeElement2 = null;
    doFormsAutoCompleteTextView mAutoTextView;
    Button mBarcodeButton;
    Button mNFCButton;
    /**
     * Set to the box text when a suggestion is picked, or to the existing answer in buildView.
     */
    public String selectedValue = "";
    String mTableName;
    /**
     * Only the values are used: they are the column names fetched for the matched row.
     */
    Hashtable<String, String> mFieldList;
    /**
     * Column-to-value filters added to every lookup query; parseLookupFields replaces the whole
     * map on each call.
     */
    Hashtable<String, String> mDatasourceFilters;
    /**
     * Column the typed text is matched against; it is the first entry of the comma-separated
     * lookup fields.
     */
    String mLookupField;
    /**
     * _id of the row last picked from the drop-down, 0 until a pick; it narrows the first exact
     * lookup in isSelectedOnList and setPopulateData.
     */
    int cursorId = 0;
    /**
     * This and the flags below are copied from the prompt in buildView; until then they keep the
     * defaults shown.
     */
    boolean bRequired = false;
    boolean bIsSearchUndValue = true;
    boolean bNoFillDestination = false;
    boolean bUseDispOnly = false;
    boolean bLimitToList = false;
    boolean bSortLookupList = true;
    boolean bDisplayBarcodeButton = true;
    boolean bDisplayNFCButton = true;
    boolean bIsReadOnly = false;
    /**
     * Set only by clearAnswer and not reset anywhere in this class, so after a clear
     * isValueChanged reports a change on every later call.
     */
    private boolean bForcedClear = false;
    /**
     * Answer text captured in buildView; isValueChanged compares the trimmed box text with it,
     * treating null as "".
     */
    private String mOriginalValue = "";
    /**
     * Set by the text watcher on each edit and cleared in buildView; within this class it is only
     * written to the log.
     */
    boolean bTextChanged = false;

    /**
     * Inflates the layout and looks up the text box and both buttons; every other method relies on
     * these three views being found here.
     */
    public AutoCompleteWithBarcodeWidget(Context context) {
        super(context, null);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.auto_complete, this, true);
        mAutoTextView = (doFormsAutoCompleteTextView) findViewById(R.id.auto_complete_text);
        mBarcodeButton = (Button) findViewById(R.id.auto_complete_barcode_btn);
        mNFCButton = (Button) findViewById(R.id.auto_complete_nfc_btn);
    }

    /**
     * Skips inflation, so the text box and buttons stay null and any method that touches them
     * would throw on an instance built this way.
     */
    public AutoCompleteWithBarcodeWidget(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Blank or whitespace-only text counts as on the list. Otherwise the same two-step query as
     * setPopulateData is run: a lookup restricted to cursorId must return exactly one row, and if
     * not, a lookup by value alone must return at least one.
     */
    public boolean isSelectedOnList() {
        boolean ret = false;
        String s = mAutoTextView.getText().toString();
        Log.i(TAG, "isSelectedOnList: " + s);
        if (s == null || s.trim().equals("")) {
            ret = true;
        } else {
            // A read-only adapter is opened per call and closed in the finally block, so every
            // query path releases it.
            FileDbAdapter fda = new FileDbAdapter(getContext());
            fda.openReadOnly();
            try {

                Cursor cursor = fda.getExactLookupCursor(mTableName, cursorId,
                        mDatasourceFilters, mLookupField, s, "500",
                        bSortLookupList);
                // Exactly one row is required here; two rows sharing the picked id and value would
                // fall through to the second query.
                if (cursor != null && cursor.getCount() == 1) {
                    ret = true;
                }
                if (cursor != null) {
                    cursor.close();
                }
                
                // The second query drops cursorId, so text typed or scanned without a drop-down
                // pick can still match.
                if (ret == false) {
                    cursor = fda.getExactLookupCursor(mTableName,
                            mDatasourceFilters, mLookupField, s, "500",
                            bSortLookupList);
                    if (cursor != null && cursor.getCount() >= 1) {
                        ret = true;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }    
                }
            } catch (Exception e) {
                // A failed query is printed and leaves ret false, so database errors read as "not
                // on the list".
                e.printStackTrace();
            } finally {
                fda.closeReadOnly();
            }
        }
        return ret;
    }

    /**
     * Unlike getAnswer and isSelectedOnList, nothing is trimmed here, so text of only spaces is
     * not blank.
     */
    public boolean isBlank() {
        String s = mAutoTextView.getText().toString();
        if (s == null || s.equals(""))
            return true;
        else
            return false;
    }

    public List<TreeElement> getPopulateTreeElement() {
        return populateTreeElement;
    }

    /**
     * The adapter keeps the cursor it was built with; this closes it when the caller is done with
     * the widget, and any failure to close is logged and swallowed.
     */
    public void cleanUp() {
        // Maintain full control for our cursor object
        DBLookupAdapter dbLookup = (DBLookupAdapter)mAutoTextView.getAdapter();
        // The cast assumes the box's adapter is a DBLookupAdapter or null, which is what
        // setPopulateCSVData installs.
        if (dbLookup != null && dbLookup.getCursor() != null)
        {
            try {
                dbLookup.getCursor().close();
            } catch (Exception e) {
                Log.i(TAG, "cleanUp exception: ");
                e.printStackTrace();
            }
        }        
    }

    /**
     * Stores the destination map and field list, parses the lookup fields into mLookupField and
     * mDatasourceFilters, and, when the table exists, binds a suggestion adapter whose first
     * cursor reflects the current text. The threshold and listeners are set even when the table is
     * missing.
     */
    public void setPopulateCSVData(String tableName, String lookupFields,
            Hashtable<String, String> fieldList,
            Hashtable<TreeElement, String> populateTreeElements) {
        populateTreeElement2 = populateTreeElements;
        mTableName = tableName;
        mFieldList = fieldList;
        // Must run before the queries below, since they read the filters and match column it
        // produces.
        parseLookupFields(lookupFields);
        FileDbAdapter fda = new FileDbAdapter(getContext());
        fda.openReadOnly();
        try {
            if (fda.isTableExists(tableName)) {

                String strAnswer = mAutoTextView.getText().toString();
                Cursor cursorBackground = null;
                // Empty text loads rows without a match value, while existing text such as "A1"
                // loads only rows matching it; both pass the same string limit and sort flag.
                if (strAnswer == null || strAnswer.equals(""))
                    cursorBackground = fda.getLookupAllCursor(tableName,
                            mDatasourceFilters, mLookupField, "500",
                            bSortLookupList);
                else
                    cursorBackground = fda.getLookupCursor(tableName,
                            mDatasourceFilters, mLookupField, strAnswer, "500",
                            bSortLookupList);

                // The adapter gets the same table, filters, column and sort flag as the first
                // query, so its later suggestions use the same rules.
                DBLookupAdapter dbLookup = new DBLookupAdapter(getContext(),
                        cursorBackground);
                dbLookup.setLookUpInfo(tableName, mDatasourceFilters,
                        mLookupField, bSortLookupList);
                mAutoTextView.setAdapter(dbLookup);
            }

            // With a threshold of 1, suggestions start after the first typed character.
            mAutoTextView.setThreshold(1);
            // bIsReadOnly comes from buildView, so a read-only box only skips this tap-to-open
            // listener if buildView ran first.
            if(!bIsReadOnly) {
                mAutoTextView.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v) {
						showDropDown();
					}
				});
            }
            // A pick stores the box text and the row's _id; that id is what lets the first exact
            // lookup single out this row when two rows share the same text.
            mAutoTextView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
				{
					Cursor item = (Cursor) arg0.getItemAtPosition(arg2);
					selectedValue = mAutoTextView.getText().toString();
					int nIdColumn = item.getColumnIndex("_id");
					cursorId = item.getInt(nIdColumn);
					Log.i(TAG, "onItemClick, selected item: " + arg0.getItemAtPosition(arg2));
				}
			});
        } catch (Exception e) {
            // The catch takes every Exception, so the close below still runs after a failed query.
            e.printStackTrace();
        }
        fda.closeReadOnly();
    }

    /**
     * Any exception from opening the list is logged by class name only and the call returns
     * normally.
     */
    public void showDropDown() {
        try {
            mAutoTextView.showDropDown();
        } catch (Exception e) {
            Log.e(TAG, "showDropDown Exception: " + e.getClass().getName());
        }
    }
    
    /**
     * Delegates to the inflating constructor first so the text box exists before its key listener
     * is replaced.
     */
    public AutoCompleteWithBarcodeWidget(Context context, boolean bNumericInput) {
        this(context);

        if (bNumericInput) {
            // DigitsKeyListener(true, false) accepts digits and a sign but no decimal point;
            // getInputType is overridden to return a fixed input type value.
            mAutoTextView.setKeyListener(new DigitsKeyListener(true, false) {
                @Override
                public int getInputType() {
                    return 4099;
                }
            });
        } else {
            // Text mode capitalizes sentences and turns off automatic text correction.
            mAutoTextView.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, false));
        }
        
        // The watcher also fires for setText calls made by code, which is why buildView clears
        // bTextChanged after loading the answer.
        mAutoTextView.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                Log.i(TAG, "onTextChanged " + s);
                bTextChanged = true;
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Clears lookups that depend on the current question, empties the box and marks the widget as
     * force-cleared. The dependency walk runs first because it resolves the current question from
     * the controller's index.
     */
    public void clearAnswer() {
        FormEntryModel fem = FormEntryActivity.mFormEntryController.getModel();
        TreeElement parent = fem.getForm()
                .getInstance()
                .resolveReference(fem.getFormIndex().getReference()).getParent();
        Log.i(TAG, "clearAnswer. "+parent.getName());
        FormEntryPrompt fep = fem.getQuestionPrompt();
        // The question's data name is both the root and the changed name; with forcedClear true
        // the question itself keeps its value in the tree, but the destinations it filled are
        // cleared.
        processWhenDataChanged(null, parent, fep.getDataName(), fep.getDataName(), true);
        mAutoTextView.setText(null);
        // With a null baseline and bForcedClear set, isValueChanged will report a change, so a
        // later setPopulateData runs the lookup again.
        mOriginalValue = null;
        bForcedClear = true;
    }

    /**
     * Returns the trimmed text, so "  abc " is saved as "abc" and text of only spaces gives no
     * answer.
     */
    public IAnswerData getAnswer() {

        String s = mAutoTextView.getText().toString();
        if (s == null || s.trim().equals("")) {
            return null;
        } else {
            return new StringData(s.trim());
        }
    }

    public boolean isTextFocusable() {
        return mAutoTextView.isFocusable();
    }

    /**
     * Applies the prompt's display and behavior flags to the views and captures the baseline
     * answer. The search icon is shown only for an editable lookup that is neither a check list
     * nor dispatch-only.
     */
    public void buildView(FormEntryPrompt prompt) {

        mAutoTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        if (!prompt.isUseCheckList() && !prompt.isUseDispOnly() && !prompt.isReadOnly()) {
            mAutoTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                R.drawable.ico_search, 0);
        }
        mAutoTextView.setHorizontallyScrolling(false);
        mAutoTextView.setSingleLine(false);
        Log.e("carl", "is prompt null here? " + (prompt == null));
        String s = prompt.getAnswerText();
        // A null answer leaves the box and selectedValue as they are, but the baseline below still
        // becomes null, which isValueChanged treats as "".
        if (s != null) {
            mAutoTextView.setText(s);
            selectedValue = s;
        }
        // setText above fired the watcher; clearing here means only edits made after the build are
        // counted.
        bTextChanged = false;
        mOriginalValue = s;

        // Read-only removes focus, clicks and backgrounds from the layout and the box and disables
        // both buttons; setFocus then hides the keyboard, since the box is no longer focusable.
        if (prompt.isReadOnly()) {
            setBackgroundDrawable(null);
            setFocusable(false);
            setClickable(false);
            mAutoTextView.setFocusable(false);
            mAutoTextView.setClickable(false);
            mAutoTextView.setBackgroundDrawable(null);
            mNFCButton.setEnabled(false);
            mBarcodeButton.setEnabled(false);
        }
        
        bIsReadOnly = prompt.isReadOnly();

        // The barcode button starts the scan activity with request code 2; the result returns to
        // the hosting activity, and getContext must be an Activity for the cast to work.
        if (prompt.isDisplayMobile()) {
            bDisplayBarcodeButton = true;
            mBarcodeButton.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    Intent i = new Intent(getContext(), CaptureActivity.class);
                    try {
                        ((Activity) getContext()).startActivityForResult(i, 2);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(
                                getContext(),
                                getContext().getString(
                                        R.string.barcode_scanner_error),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            mBarcodeButton.setVisibility(View.GONE);
            bDisplayBarcodeButton = false;
        }

        // The NFC button is disabled when the device has no NFC adapter, and otherwise enabled
        // only for editable questions.
        if (prompt.isDispNFCBtn()) {
            bDisplayNFCButton = true;
            
            NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(getContext());

            if (mAdapter == null) {
                mNFCButton.setEnabled(false);
            } else {

                mNFCButton.setEnabled(prompt.isReadOnly() ? false : true);

                mNFCButton.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        // The extra marks the scan as coming from this widget; the result returns
                        // to the hosting activity under request code 9.
                        Intent i = new Intent(getContext(), NFCActivity.class);
                        i.putExtra("IS_AUTO_COMPLETE_NFC_SCAN",
                                "SEND_FROM_AUTO_COMPLETE_NFC_SCAN");
                        try {
                            ((Activity) getContext()).startActivityForResult(i, 9);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getContext(), getContext().getString(
                                            R.string.error_nfc_scan),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

        } else {
            // When hidden, bDisplayNFCButton lets callers know the button is not offered.
            mNFCButton.setVisibility(View.GONE);
            bDisplayNFCButton = false;
        }
        
        bRequired = prompt.isRequired();
        bIsSearchUndValue = prompt.isSearchUndValue();
        bNoFillDestination = prompt.isNoFillDestination();
        
        //hide the no destination fill buttons here
        View v = this.findViewById(R.id.no_fill_destination_cont);
		// The container is hidden on every build; the layout must contain it or this call throws.
		v.setVisibility(View.GONE);
        

        // These flags steer setPopulateData: no-fill and dispatch-only skip the lookup,
        // limit-to-list forces it even when the text is unchanged, and the sort flag is passed to
        // every query.
        bUseDispOnly = prompt.isUseDispOnly();
        bLimitToList = prompt.isLimitToList();
        bSortLookupList = prompt.isSortLookupList();
        
        Log.d(TAG, "isSortLookupList: " + bSortLookupList);
    }

    /**
     * Focus is always requested; the soft keyboard is then shown for a focusable box and hidden
     * for a read-only one.
     */
    public void setFocus(Context context) {
        mAutoTextView.requestFocus();
        if (mAutoTextView.isFocusable()) {
            // Put focus on text input field and display soft keyboard if
            // appropriate
            InputMethodManager inputManager = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(mAutoTextView, 0);
        } else {
            // Hide soft keyboard if the widget is not focusable
            InputMethodManager inputManager = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(mAutoTextView.getWindowToken(), 0);
        }
    }

    /**
     * Any exception from the default key handling is printed, and the key is reported as handled
     * so it goes no further.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            return super.onKeyDown(keyCode, event);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }

    }

    /**
     * Fills destination elements from the row whose _id is in the cursor's current row. Each
     * element is written only when it lies under the current question's parent and isValidAnswer
     * accepts it; otherwise its value is left as it was.
     */
    public void populate(Cursor cursor) {
        Enumeration<TreeElement> e = this.populateTreeElement2.keys();
        FormEntryModel fem = FormEntryActivity.mFormEntryController.getModel();

        TreeElement parent = fem.getForm()
                .getInstance()
                .resolveReference(fem.getFormIndex().getReference()).getParent();

        FileDbAdapter fda = new FileDbAdapter(getContext());
        fda.openReadOnly();
        String key;
        try {
            // The caller must have positioned the cursor on the chosen row before this call.
            String id = cursor.getString(cursor.getColumnIndex("_id"));
            String[] columns = new String[mFieldList.values().size()];
            mFieldList.values().toArray(columns);

            // Fetches only the mapped columns for that one row.
            Cursor dataCursor = fda.getLookupData(mTableName, columns, id);
            try {
                while (e.hasMoreElements()) {
                    try {
                        TreeElement elm = e.nextElement();
                        key = this.populateTreeElement2.get(elm);

                        // With no data row, nothing is changed for any destination.
                        if (dataCursor != null && dataCursor.getCount() > 0) {

                            String populateValue = dataCursor.getString(dataCursor
                                    .getColumnIndex(key));
                            Log.i(TAG, "populate GET name: " + key
                                    + ", populateValue: " + populateValue);
                            IAnswerData answerData = XFormAnswerDataParser.getAnswerData(
                                    populateValue, elm.dataType);

                            // For choice types, <br> tags become spaces and '-' and '/' become
                            // '_', so "A-1/B" is parsed as "A_1_B", matching the normalization
                            // used in populateN.
                            if (elm != null
                                    && (elm.dataType == Constants.DATATYPE_CHOICE_LIST || elm.dataType == Constants.DATATYPE_CHOICE)) {
                                answerData = XFormAnswerDataParser.getAnswerData(
                                        replaceBRTag(populateValue).replace("-", "_")
                                                .replace("/", "_"),
                                        elm.dataType);
                            }

                            // isValidAnswer may rewrite answerData in place, for example replacing
                            // a case-insensitive choice match with the exact choice value, so the
                            // value set below is the normalized one.
                            if (elm != null && hasParent(parent, elm)
                                    && isValidAnswer(elm, answerData, populateValue)) {
                                String plainAnswer = populateValue;
                                // Email report text: "- a<br><br>- b" becomes "- a$$- b", then
                                // "a$$- b" after dropping the leading "- ", then "a$$b"; a string
                                // that starts with "$$- " is left as it is.
                                if (elm.dataType == Constants.DATATYPE_EMAIL_REPORT && populateValue != null) {
                                    plainAnswer = populateValue.replace("<br><br>", "$$");
                                    if (plainAnswer.indexOf("- ") == 0) {
                                        plainAnswer = plainAnswer.substring(2);  //remove - 
                                    }
                                    if (plainAnswer.indexOf("$$- ") != 0) {
                                        plainAnswer = plainAnswer.replace("$$- ", "$$");
                                    }
                                    answerData = XFormAnswerDataParser.getAnswerData(plainAnswer,
                                            elm.dataType);
                                }

                                // The geopoint value is parsed again after trimming, so stray
                                // outer spaces do not reach the parser.
                                if (elm.dataType == Constants.DATATYPE_GEOPOINT && populateValue != null) {
                                    answerData = XFormAnswerDataParser.getAnswerData(plainAnswer.trim(), elm.dataType);
                                }
                                
                                // Date, date-time and time values are rebuilt from parseDateTime
                                // instead of the generic parser, so the M/d/yyyy and H:mm forms
                                // are accepted.
                                if (elm.dataType == Constants.DATATYPE_DATE && populateValue != null) {
                                	answerData = new DateData(parseDateTime(plainAnswer.trim()));
                                }
                                
                                if (elm.dataType == Constants.DATATYPE_DATE_TIME && populateValue != null) {
                                	answerData = new DateTimeData(parseDateTime(plainAnswer.trim()));
                                }
                                
                                if (elm.dataType == Constants.DATATYPE_TIME && populateValue != null) {
                                	answerData = new TimeData(parseDateTime(plainAnswer.trim()));
                                }

                                // BigDecimal accepts decimal text and longValue drops the
                                // fraction, so "12.7" becomes 12; text that is not a number gives
                                // a null answer, and values beyond the long range keep only their
                                // low 64 bits.
                                if (elm.dataType == Constants.DATATYPE_INTEGER && populateValue != null) {
                                	try {
                                		BigDecimal bd = new BigDecimal(plainAnswer);
                                        Long l = bd.longValue();
                                        answerData = new LongData(l);
                                    } catch (NumberFormatException ex) {
                                    	answerData = null;
                                    }
                                }
                                
                                int dataType = elm.dataType;
                                Log.i(TAG, "populate SET name: " + key
                                        + ", value: " + plainAnswer);
                                elm.setValue(answerData);

                            }
                        }
                    } catch (Exception exception) {
                        // A failure on one element is logged and the loop moves on to the next
                        // destination.
                        Log.e(TAG, "populate error :");
                        exception.printStackTrace();
                    }
                }
            } finally {
                // The data cursor is closed even if the loop throws, and the adapter is closed
                // after it in the outer finally.
                dataCursor.close();
            }

        } finally {
            fda.closeReadOnly();
        }
    }

    /**
     * Walks every form index from the start until a question resolves to the very same element
     * object, and returns its prompt; it returns null when none matches or when an error is
     * caught. The controller's index is saved first and restored at the end, so each call costs a
     * walk over the whole form.
     */
    private FormEntryPrompt getFormEntryPrompt(TreeElement searchElm) {
        FormEntryPrompt prompt = null;
        FormEntryController fec = FormEntryActivity.mFormEntryController;
        FormEntryModel fem = fec.getModel();

        FormIndex current = fem.getFormIndex();

        // beginning of form.
        try {
            fec.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            FormIndex fi = fem.getFormIndex();

            do {
                fi = fem.getForm().incrementIndex(fi);
                // Only question events resolve to an element worth comparing; groups and repeats
                // are passed over.
                if (fem.getEvent(fi) == FormEntryController.EVENT_QUESTION) {
                    TreeElement elm = fem.getForm().getInstance()
                            .resolveReference(fi.getReference());

                    // The match is by identity, so an element of a different repeat instance with
                    // the same name does not match.
                    if (elm == searchElm) {
                        prompt = fem.getQuestionPrompt(fi);
                        break;
                    }
                }

            } while (fi.isInForm());
        } catch (OutOfMemoryError ex) {
            Log.i(TAG, "getFormEntryPrompt OutOfMemoryError");
        } catch (StackOverflowError ex1) {
            Log.i(TAG, "getFormEntryPrompt StackOverflowError");
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        
        // Restoring the saved index lets callers keep using the controller's current question
        // after this search.
        fec.jumpToIndex(current);
        
        return prompt;
    }
    
    /**
     * Main populate path: reads the matched row, converts each column to the destination element's
     * data type, checks choices against the element's options, and sets the value or null. When
     * triggerLU is null it then clears lookups that depend on this question, and in every case it
     * reruns triggers for the destination questions.
     */
    public void populateN(Cursor cursor, Vector triggerLU) throws Exception {
        Enumeration<TreeElement> e = this.populateTreeElement2.keys();
        FormEntryModel fem = FormEntryActivity.mFormEntryController.getModel();

        // cross check if the element has the same parent, otherwise skip
        // populate
        TreeElement parent = fem.getForm()
                .getInstance()
                .resolveReference(fem.getFormIndex().getReference()).getParent();

        FileDbAdapter fda = new FileDbAdapter(getContext());
        fda.openReadOnly();

        String key;

        Cursor dataCursor = null;
        try {
            // The _id comes from the cursor's current row, so the caller must have positioned it.
            String id = cursor.getString(cursor.getColumnIndex("_id"));
            String[] columns = new String[mFieldList.values().size()];

            mFieldList.values().toArray(columns);

            try {
                dataCursor = fda.getLookupData(mTableName, columns, id);
            } catch (Exception ex) {
                Log.e(TAG, "Column(s) not exist!");
                // Rethrowing lets setPopulateData's catch report failure when a mapped column is
                // not in the table.
                throw ex;               
            }
            
            // No row means no destination is touched; the finally block still closes the adapter.
            if (dataCursor == null || dataCursor.getCount() <= 0) {
                Log.i(TAG, "populateN no lookup record!");
                return;
            }

            while (e.hasMoreElements()) {
                try {
                    TreeElement elm = e.nextElement();
                    // hasParent stops at template parents, so destinations in repeat templates are
                    // never written.
                    if (elm != null && hasParent(parent, elm)) {
                        // The prompt is found by a full walk of the form for every destination; it
                        // is needed only for the choice types below.
                        FormEntryPrompt fep = getFormEntryPrompt(elm);
                        key = this.populateTreeElement2.get(elm);
                        
                        Log.i(TAG, "populateN Question "+elm.getName()+ " by column "+key);
                        
                        String populateValue = dataCursor.getString(dataCursor
                                .getColumnIndex(key));
                        
                        // A null or empty column clears the destination and skips type conversion.
                        if (populateValue == null || (populateValue != null && populateValue.equals(""))) {
                            elm.setAnswer(null);
                            Log.i(TAG, "populateN SET null due to null/empty");
                            continue;
                        }
                        
                        Log.i(TAG, "populateN populateValue: " + populateValue);
                        
                        IAnswerData answerData = null;

                        String plainAnswer = populateValue;
                        // Same email report rewriting as in populate, for example "- a<br><br>- b"
                        // becomes "a$$b".
                        if (elm.dataType == Constants.DATATYPE_EMAIL_REPORT) {
                            plainAnswer = plainAnswer.replace("<br><br>", "$$");

                            if (plainAnswer.indexOf("- ") == 0) {
                                plainAnswer = plainAnswer.substring(2); // remove
                                                                        // first -
                            }

                            if (plainAnswer.indexOf("$$- ") != 0) {
                                plainAnswer = plainAnswer.replace("$$- ", "$$");
                            }

                            answerData = XFormAnswerDataParser.getAnswerData(
                                    plainAnswer, elm.dataType);
                        } else if (elm.dataType == Constants.DATATYPE_GEOPOINT) {
                        	// Only exactly four space-separated numbers are accepted, such as
                        	// "12.5 -3.1 100 5"; "12.5 -3.1" or a double space leaves the answer
                        	// null, which clears the field below.
                        	String[] sa = plainAnswer.trim().split(" ");
                        	if (sa.length == 4) {
	                        	try {
	                        		Double.parseDouble(sa[0]);
	                        		Double.parseDouble(sa[1]);
	                        		Double.parseDouble(sa[2]);
	                        		Double.parseDouble(sa[3]);
	                        		answerData = XFormAnswerDataParser.getAnswerData(plainAnswer.trim(), elm.dataType);
	                        	} catch (Exception ex) {
                        			ex.printStackTrace();
                        		}
                        	}
                        } else if (elm.dataType == Constants.DATATYPE_DATE) {
                        	// A date must contain '/' and parse in M/d/yyyy form; otherwise the
                        	// answer stays null and the field is cleared.
                        	if (plainAnswer.contains("/")) {
		                        if (parseDateTime(plainAnswer.trim()) != null) {
		                        	answerData = new DateData(parseDateTime(plainAnswer.trim()));
		                        }
                        	}
                        } else if (elm.dataType == Constants.DATATYPE_DATE_TIME) {
                        	if (plainAnswer.contains("/")) {
		                        if (parseDateTime(plainAnswer.trim()) != null) {
		                        	answerData = new DateTimeData(parseDateTime(plainAnswer.trim()));
		                        }
                        	}
                        } else if (elm.dataType == Constants.DATATYPE_TIME) {
                        	// A time must contain ':'; "9:30" parses onto today's date through
                        	// parseDateTime.
                        	if (plainAnswer.contains(":")) {
		                        if (parseDateTime(plainAnswer.trim()) != null) {
		                        	answerData = new TimeData(parseDateTime(plainAnswer.trim()));
		                        }	
                        	}
                        } else if (elm.dataType == Constants.DATATYPE_INTEGER) {
                        	// Same truncating conversion as in populate: "12.7" gives 12, and
                        	// unparseable text leaves the answer null.
                        	try {
                        		BigDecimal bd = new BigDecimal(plainAnswer);
                                Long l = bd.longValue();
                                answerData = new LongData(l);
                            } catch (NumberFormatException ex) {
                            }
                        } else if (elm.dataType == Constants.DATATYPE_CHOICE_LIST) {
                        	plainAnswer = replaceBRTag(populateValue);
                        	
                        	plainAnswer = plainAnswer.replace("-", "_")
                                        .replace("/", "_");
                            answerData = XFormAnswerDataParser.getAnswerData(plainAnswer,
                                    elm.dataType);
                            
                            Vector<SelectChoice> mItems = fep.getSelectChoices();
                            Vector ve = new Vector();
                            if (answerData != null) {
                            	ve = (Vector)answerData.getValue();
                            }

                            ArrayList<Selection> deleteList =  new ArrayList<Selection>();
                            
                            // Example: choices "red" and "blue", parsed selections "RED" and
                            // "green"; "RED" is replaced by the exact value "red" and "green" goes
                            // to the delete list, leaving ["red"].
                            for (int vi=0; vi<ve.size(); vi++) {
                            	boolean bFound = false;
                            	for (int i = 0; i < mItems.size(); i++) {
                                	if (mItems.get(i).getValue().equals(((Selection)ve.elementAt(vi)).getValue())) { //exact
                                		bFound = true;
                                		break;
                                	}
                            		if (mItems.get(i).getValue().toLowerCase().equals(((Selection)ve.elementAt(vi)).getValue().toLowerCase())) { //case-in-senstive
                                		ve.setElementAt(new Selection(mItems.get(i).getValue()), vi);
                                		bFound = true;
                                		break;
                                	} 
                            	}

                            	if (!bFound) {
                            		deleteList.add((Selection)ve.elementAt(vi));
                            	}
                            }
                                
                            // Removal happens after the scan so that the loop indexes above stay
                            // valid; the change to plainAnswer only affects the logged text.
                            for (Selection item : deleteList) {
                            	plainAnswer = plainAnswer.replace(item.getValue(), "");
                            	
                            	Log.i(TAG, "populateN remove item: " + item.getValue());
                            	
                            	ve.remove(item);
                            }
                              
                            answerData.setValue(ve);
                        } else if (elm.dataType == Constants.DATATYPE_CHOICE) {
                            plainAnswer = replaceBRTag(populateValue).replace("-", "_")
                                    .replace("/", "_");

                            String captionText = plainAnswer;
                            String underlyingValue = plainAnswer;
                            String[] answers = plainAnswer.split("\\$\\$");
                            if (answers.length >= 2) {
                                captionText = answers[1];
                                underlyingValue = answers[0];
                            }

                            Log.i(TAG, "populateN captionText: " + captionText
                                    + ", underlyingValue: " + underlyingValue);

                            // bIsSearchUndValue decides whether the stored value or the displayed
                            // caption is matched against the options.
                            if (bIsSearchUndValue) {
                                answerData = XFormAnswerDataParser
                                        .getAnswerData(underlyingValue,
                                                elm.dataType);
                            } else {
                                new SelectOneData();
                                answerData = XFormAnswerDataParser
                                        .getAnswerData(captionText,
                                                elm.dataType);
                            }

                            // In caption mode the matching option's value replaces the parsed
                            // caption, for example caption "alpha" with option value "a_1" gives
                            // Selection("a_1"); in value mode an exact match keeps the parsed
                            // value and a case-insensitive one swaps in the option's exact value.
                            Vector<SelectChoice> mItems = fep.getSelectChoices();
                            boolean bFound = false;
                            if (answerData != null) {
                                String answer;
                                for (int i = 0; i < mItems.size(); i++) {
                                    if (!bIsSearchUndValue) { //Search caption
                                        answer = captionText.trim();
                                        if (mItems.get(i).getCaption().equals(answer)) { //exact
                                            bFound = true;
                                            answerData
                                                    .setValue(new Selection(
                                                            mItems.get(i)
                                                                    .getValue()));
                                            break;
                                        } else if (mItems
                                                .get(i)
                                                .getCaption()
                                                .toLowerCase()
                                                .equals(answer.toLowerCase())) { //case-in-sensitive
                                            bFound = true;
                                            answerData
                                                    .setValue(new Selection(
                                                            mItems.get(i)
                                                                    .getValue()));
                                            break;
                                        }
                                    } else { //Search value
                                        answer = underlyingValue.trim();
                                        if (mItems.get(i).getValue()
                                                .equals(answer)) { //exact
                                            bFound = true;
                                            break;
                                        } else if (mItems.get(i).getValue().toLowerCase()
                                                .equals(answer.toLowerCase())) { //case-in-sensitive
                                            bFound = true;
                                            answerData
                                                    .setValue(new Selection(
                                                            mItems.get(i)
                                                                    .getValue()));
                                            break;
                                        }

                                    }
                                }
                            }
                            // A value that matches no option clears the question instead of
                            // storing an unknown choice.
                            if (!bFound) {
                                answerData = null;
                            }
                        } else if (elm.dataType == Constants.DATATYPE_BARCODE
                                && "int"
                                        .equals(elm.inputType)) {
                        	try {
                        		BigDecimal bd = new BigDecimal(plainAnswer);
                                Long l = bd.longValue();
                                answerData = new LongData(l);
                            } catch (NumberFormatException ex) {
                            }
                        } else if (elm.dataType == Constants.DATATYPE_TEXT) {

                            String captionText = plainAnswer;
                            String underlyingValue = plainAnswer;
                            String[] answers = plainAnswer.split("\\$\\$");
                            if (answers.length >= 2) {
                                captionText = answers[1];
                                underlyingValue = answers[0];
                            }

                            if (!underlyingValue.contains("@")) {
                                Log.i(TAG, "populateN plain answers: " + plainAnswer
                                        + ", bIsSearchUndValue:  " + bIsSearchUndValue);

                                if (bIsSearchUndValue) {
                                    populateValue = underlyingValue;
                                } else {
                                    populateValue = captionText;
                                }
                            }

                            // In text answers <br> tags become line breaks instead of the spaces
                            // used for choices.
                            populateValue = replaceBRTagWithOther(populateValue, "\n");  
                            
                            answerData = XFormAnswerDataParser
                                    .getAnswerData(populateValue, elm.dataType);
                        }

                        else {
                            answerData = XFormAnswerDataParser
                                    .getAnswerData(populateValue, elm.dataType);
                        }

                        if (answerData != null) {
                            Log.i(TAG, "populateN SET value: "+plainAnswer);
                        } else {
                        	Log.i(TAG, "populateN NOT SET due to null/empty/invalid value !");
                        }
                        
                        // A null answer is written too, so a column that fails conversion clears
                        // any earlier value.
                        elm.setValue(answerData);
                    }
                } catch (Exception exception) {
                    // One bad destination is logged and the loop continues with the rest.
                    Log.e(TAG, "populateN error :");
                    exception.printStackTrace();
                }
            }

            // A non-null triggerLU makes this call skip clearing the lookups that depend on this
            // question.
            if (triggerLU == null) {
                FormEntryPrompt fep = fem.getQuestionPrompt();
                // forcedClear false leaves the changed question and its own destinations alone, so
                // the values just populated survive.
                processWhenDataChanged(null, parent, fep.getDataName(), fep.getDataName(), false);
            }
            
            // Runs after all destinations are set, so calculations and conditions see the new
            // values together.
            triggerDestinationQuestions(FormEntryActivity.mFormEntryController);

        } finally {
            // The nested finally closes the adapter even if closing the cursor throws.
            try {
                if (dataCursor != null && !dataCursor.isClosed()) {
                    dataCursor.close();
                }
            } finally {
                fda.closeReadOnly();
            }
        }
    }

    /**
     * Steps through every event from the start of the form; for each one whose template element is
     * a key of the destination map, it runs the form's triggerables for that reference. The
     * controller's index is saved first and restored at the end.
     */
    private void triggerDestinationQuestions(FormEntryController mFormEntryController) {
    	Log.i(TAG, "triggerDestinationQuestions");
    	FormEntryController fec = mFormEntryController;
        FormEntryModel fem = fec.getModel();
        FormIndex current = fem.getFormIndex();
        
        try {
            fec.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            fec.stepToNextEvent();
            while (fem.getEvent() != FormEntryController.EVENT_END_OF_FORM) {
                
            	// The child instance reference is mapped to its template path so destinations can
            	// be found in the map by a single key.
            	TreeReference destRef = fem.getForm().getChildInstanceRef(fem.getFormIndex());
            	TreeElement template = fem.getForm().getInstance().getTemplatePath(destRef);
            	
            	
            	if (populateTreeElement2.get(template) != null) {
	                Log.i(TAG, "triggerDestinationQuestions "+template.getName());
	                fem.getForm().triggerTriggerables(fem.getFormIndex().getReference());
            	}
                fec.stepToNextEvent();
               
            }
        } catch (OutOfMemoryError ex) {
            Log.i(TAG, "triggerDestinationQuestions OutOfMemoryError");
        } catch (StackOverflowError ex1) {
            ex1.printStackTrace();
            Log.i(TAG, "triggerDestinationQuestions StackOverflowError");
        } catch(Exception ex2) {
        	ex2.printStackTrace();
        }
        
        // restoreFormEntryController state
        fec.jumpToIndex(current);
    }
    
    
    private String replaceBRTag(String str) {
        // Example: "a<br>b" becomes "a b".
        String ret = replaceBRTagWithOther(str, " "); //replace <br> with ' '
        return ret;
    }
    
    /**
     * Escaped tags are unescaped first so they are replaced too. For example, "a&lt;br&gt;b" with
     * " " gives "a b". Only lower- and upper-case forms are handled, not mixed case.
     */
    private String replaceBRTagWithOther(String str, String other) {
        String ret = str.replace("&lt;br&gt;", "<br>");
        ret = ret.replace("&lt;BR&gt;", "<BR>");
        ret = ret.replace("&lt;br/&gt;", "<br/>");
        ret = ret.replace("&lt;BR/&gt;", "<BR/>");
         
        ret = ret.replace("<br/>", other);
        ret = ret.replace("<br>", other);
        ret = ret.replace("<BR/>", other);
        ret = ret.replace("<BR>", other);
        return ret;
    }
    
    /**
     * Finds the element's prompt by walking the form, then checks the answer by data type; it
     * returns true for types not listed and when no question matches. Choice answers are rewritten
     * in place to the exact option value, which populate relies on. Any caught error returns
     * false.
     */
    private boolean isValidAnswer(TreeElement searchElm, IAnswerData answerData, String plainAnswer) {
        boolean ret = true;
        
        FormEntryController fec = FormEntryActivity.mFormEntryController;
        FormEntryModel fem = fec.getModel();

        FormIndex current = fem.getFormIndex();

        // beginning of form.
        
        try {
            fec.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            FormIndex fi = fem.getFormIndex();

            do {
                fi = fem.getForm().incrementIndex(fi);
                if (fem.getEvent(fi) == FormEntryController.EVENT_QUESTION) {
                    TreeElement elm = fem.getForm().getInstance()
                            .resolveReference(fi.getReference());

                    if (elm == searchElm) {
                        FormEntryPrompt prompt = fem.getQuestionPrompt(fi);
                        switch (elm.dataType) {
                        // Same matching as populateN: each selection is mapped case-insensitively
                        // to an option value and unmatched ones are removed; the answer is valid
                        // only if at least one remains.
                        case Constants.DATATYPE_CHOICE_LIST: // select multiple
                        	Vector<SelectChoice> mItems2 = prompt.getSelectChoices();
	                        Vector ve = new Vector();
	                        if (answerData != null) {
	                        	ve = (Vector)answerData.getValue();
	                        }

	                        ArrayList<Selection> deleteList2 =  new ArrayList<Selection>();
	                        
	                        for (int vi=0; vi<ve.size(); vi++) {
	                        	boolean bFound2 = false;
	                        	for (int i = 0; i < mItems2.size(); i++) {
	                            	if (mItems2.get(i).getValue().equals(((Selection)ve.elementAt(vi)).getValue())) { //exact
	                            		bFound2 = true;
	                            		break;
	                            	}
	                        		if (mItems2.get(i).getValue().toLowerCase().equals(((Selection)ve.elementAt(vi)).getValue().toLowerCase())) { //case-in-senstive
	                            		ve.setElementAt(new Selection(mItems2.get(i).getValue()), vi);
	                            		bFound2 = true;
	                            		break;
	                            	} 
	                        	}

	                        	if (!bFound2) {
	                        		deleteList2.add((Selection)ve.elementAt(vi));
	                        	}
	                        }
	                            
	                        for (Selection item : deleteList2) {
	                        	Log.i(TAG, "isValidAnswer remove item: " + item.getValue());
	                        	ve.remove(item);
	                        }
	                        answerData.setValue(ve);
	                        
	                        if (ve.size() > 0) {
	                        	ret =  true;
	                        } else {
	                        	ret = false;
	                        }
	                        break;
                        // In caption mode the trimmed column text is compared with the option
                        // captions, for example "alpha" matches caption "Alpha" and stores that
                        // option's value; in value mode the parsed selection value is compared
                        // with the option values.
                        case Constants.DATATYPE_CHOICE: // select one
                        	Vector<SelectChoice> mItems = prompt.getSelectChoices();
	                        String answer = null;
	                        if (answerData != null) {
	                        	answer = ((Selection) answerData.getValue()).getValue();
	                        }
	                    	boolean bFound = false;
	                        for (int i = 0; i < mItems.size(); i++) {
	                            if (!bIsSearchUndValue) { //Search caption
	                                answer = plainAnswer.trim();
	                                if (mItems.get(i).getCaption().equals(answer)) { //exact
	                                    bFound = true;
	                                    answerData.setValue(new Selection(mItems.get(i)
	                                                            .getValue())); 
	                                    break;
	                                } else if (mItems.get(i).getCaption().toLowerCase()
	                                                .equals(answer.toLowerCase())) { //case-in-sensitive
	                                    bFound = true;
	                                    answerData.setValue(new Selection(mItems.get(i)
	                                                            .getValue()));
	                                    break;
	                                }
	                            } else { //Search value
	                                {
	                                	if (mItems.get(i).getValue().equals(answer)) { //exact
	                                		bFound = true;
	                                		break;
	                                	}
	                        		
	                        		if (mItems.get(i).getValue().toLowerCase().equals(answer.toLowerCase())) { //case-in-senstive
	                            		bFound = true;
	                            		answerData.setValue(new Selection(mItems.get(i).getValue()));
	                            		break;
	                            	}
	                                }
	                            }
	                        }
	                        ret = bFound;
	                        break;
                        // A geopoint is valid only as four space-separated numbers, for example
                        // "12.5 -3.1 100 5".
                        case Constants.DATATYPE_GEOPOINT: // geopoint
                        	if (plainAnswer != null) {
	                        	ret = false;
	                        	String[] sa = plainAnswer.trim().split(" ");
	                        	if (sa.length == 4) {
		                        	try {
		                        		Double.parseDouble(sa[0]);
		                        		Double.parseDouble(sa[1]);
		                        		Double.parseDouble(sa[2]);
		                        		Double.parseDouble(sa[3]);
		                        		ret = true;
		                        	} catch (Exception ex) {
	                        			ex.printStackTrace();
	                        		}
	                        	}
                        	}
                        	break;
                        // Date and date-time both require '/' and a successful parseDateTime.
                        case Constants.DATATYPE_DATE: // date
                        case Constants.DATATYPE_DATE_TIME: // date and time
                        	if (plainAnswer != null) {
		                        if (plainAnswer.contains("/") && parseDateTime(plainAnswer.trim()) != null) {
		                        	ret = true;	
		                        }
		                        else
		                        	ret = false;
                        	}
                        	
                        	break;
                        // A time requires ':' and a successful parseDateTime, such as "9:30" or
                        // "9:30:15".
                        case Constants.DATATYPE_TIME: // time
                        	if (plainAnswer != null) {
		                        if (plainAnswer.contains(":") && parseDateTime(plainAnswer.trim()) != null) {
		                        	ret = true;	
		                        }
		                        else
		                        	ret = false;
                        	}
                        	
                        	break;
                        // An integer is valid when BigDecimal accepts the text, so "12.7" passes
                        // and is later truncated.
                        case Constants.DATATYPE_INTEGER: // integer
                        	if (plainAnswer != null) {
		                        ret = false;
		                        try {
		                        	BigDecimal bd = new BigDecimal(plainAnswer);
		                            Long l = bd.longValue();
		                            ret = true;
		                        } catch (NumberFormatException ex) {
		                        }
                        	}
	                        break;
                        }

                        // The search stops at the first matching question.
                        break;
                    }

                }

            } while (fi.isInForm());
        } catch (OutOfMemoryError ex) {
            Log.i(TAG, "isValidAnswer OutOfMemoryError");
            // An error during the walk marks the answer invalid, so populate leaves that
            // destination unchanged.
            ret = false;
        } catch (StackOverflowError ex1) {
            ex1.printStackTrace();
            Log.i(TAG, "isValidAnswer StackOverflowError");
            ret = false;
        } catch(Exception ex2) {
        	ex2.printStackTrace();
        	ret = false;
        }
        
        // restore FormController state
        fec.jumpToIndex(current);
        
        Log.i(TAG, "isValidAnswer ret: " + ret);
        
        return ret;
    }

    /**
     * Climbs the parent chain of searchElement looking for element by identity, stopping at a null
     * parent or one whose multiplicity marks a repeat template. Example: question q in repeat
     * instance R inside group G; R is not G, so the call recurses on R, whose parent is G, giving
     * true; if R were the template, the result would be false.
     */
    private boolean hasParent(TreeElement element, TreeElement searchElement) {
        boolean ret = false;
        if (searchElement.getParent() != null
                && searchElement.getParent().getMult() != TreeReference.INDEX_TEMPLATE) {
            if (searchElement.getParent() == element) {
                ret = true;
            } else {
                ret = hasParent(element,
                        searchElement.getParent());
            }

        }
        return ret;
    }

    /**
     * Parses a date (M/d/yyyy), a time (H:mm or H:mm:ss) or both separated by
     * a space. Strings containing UTC or GMT are parsed with a time zone.
     * 
     * @param str String to parse
     * @return the parsed date, or null if it can't be parsed
     */
    public Date parseDateTime(String str) {
        Date ret = null;
        if (str != null) {
            // "UTC" is rewritten as "GMT+00" before parsing; a full date-time pattern is tried
            // first, then a time-only one, and a parse failure leaves ret null.
            if (str.contains("UTC") || str.contains("GMT")) {
                String fStr = str.replace("UTC", "GMT+00");
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat(
                            "MM/dd/yyyy HH:mm:ss zzzz");
                    ret = formatter.parse(fStr);
                } catch (Exception ex) {
                }

                if (ret == null) {
                    try {
                        SimpleDateFormat formatter = new SimpleDateFormat(
                                "HH:mm:ss zzzz");
                        ret = formatter.parse(fStr);
                    } catch (Exception ex) {
                    }
                }                
            } else {
                // Without a zone, a space separates a date part from a time part, and both must
                // parse.
                DateUtils.DateFields f = new DateUtils.DateFields();

                int i = str.indexOf(" ");
                // Date and time specified
                if (i != -1) {
                    if (!parseDate(str.substring(0, i), f)
                            || !parseTime(str.substring(i + 1), f)) {
                        return ret;
                    }
                } else {
                    // Date or time specified?
                    int j = str.indexOf(":");
                    // Definitely a time - use today's date
                    if (j != -1) {
                        // A time alone starts from today's date fields, so "9:30" gives today at
                        // 9:30.
                        f = DateUtils.getFields(new Date());
                        if (!parseTime(str, f)) {
                            return ret;
                        }
                    } else {
                        // A date alone keeps the time fields that a new DateFields starts with.
                        if (!parseDate(str, f)) {
                            return ret;
                        }
                    }
                }
                ret = DateUtils.getDate(f);
            }
        }
        return ret;
    }
    
    /**
     * Reads month, day and year in that order from a "/" split; years before 1970 and non-numeric
     * parts return false, and f.check rejects out-of-range fields.
     */
    private static boolean parseDate(String dateStr, DateUtils.DateFields f) {
        Vector pieces = DateUtils.split(dateStr, "/", false);
        if (pieces.size() != 3)
            return false;
        else {
            try {
                f.year = Integer.parseInt((String) pieces.elementAt(2));
                if (f.year < 1970)
                	return false;
                f.month = Integer.parseInt((String) pieces.elementAt(0));
                f.day = Integer.parseInt((String) pieces.elementAt(1));
            } catch (NumberFormatException nfe) {
                return false;
            }

            return f.check();
        }
    }

    /**
     * Accepts H:mm or H:mm:ss, where the seconds may carry a fraction followed by other text:
     * "05.250Z" keeps "05.250", giving second 5 and 250 in secTicks.
     */
    private static boolean parseTime(String timeStr, DateUtils.DateFields f) {
        Vector pieces = DateUtils.split(timeStr, ":", false);
        if (pieces.size() != 2 && pieces.size() != 3)
            return false;
        else {
            try {
                f.hour = Integer.parseInt((String) pieces.elementAt(0));
                f.minute = Integer.parseInt((String) pieces.elementAt(1));
                if (pieces.size() == 3) {
                    String secStr = (String) pieces.elementAt(2);
                    int i;
                    for (i = 0; i < secStr.length(); i++) {
                        char c = secStr.charAt(i);
                        if (!Character.isDigit(c) && (c != '.')) {
                            break;
                        }
                    }
                    // If the seconds start with a non-digit, the substring is empty and
                    // parseDouble throws, which returns false below.
                    double fsec = Double.parseDouble(secStr.substring(0, i));
                    f.second = (int) fsec;
                    f.secTicks = (int) (1000 * (fsec - f.second));
                }
            } catch (NumberFormatException nfe) {
                return false;
            }

            return f.check();
        }
    }
    
    /**
     * The answer must be a String; a null is ignored. Setting the text fires the watcher, and
     * clearing focus takes the cursor out of the box after a scan.
     */
    public void setBinaryData(Object answer, String formId) {
        String s = (String)answer;
        Log.i(TAG, "setBinaryData: "+s);
        if (s != null) {
            mAutoTextView.setText(s);
            mAutoTextView.clearFocus();
        }
    }

    /**
     * Returns true at once for no-fill-destination and dispatch-only questions. Otherwise it looks
     * up the trimmed text when it changed or the list is limited, populates destinations from the
     * matched row, and returns false only when the lookup or populateN throws. Changed text with
     * no match clears dependent lookups and retriggers the destinations.
     */
    public boolean setPopulateData(Vector triggerLU) {
        boolean ret = false;
        
        String s = mAutoTextView.getText().toString();
        Log.i(TAG, "setPopulateData: "+s+", dirty: "+bTextChanged + " bLimitToList "+bLimitToList);
        boolean found = false;
        if (bNoFillDestination) {
        	Log.i(TAG, "setPopulateData: NO FILL DESTINATION");
            ret = true;
        } else if (bUseDispOnly) {
        	Log.i(TAG, "setPopulateData: USE ON DISPATCH ONLY");
        	ret = true;
        } else {
        	// Example: baseline "A1", box "A1", list not limited, so the lookup is skipped and the
        	// result is true; blank text also skips the lookup.
        	if ((isValueChanged() || bLimitToList) && !(s == null || s.trim().equals(""))) {
        		s = s.trim();
	            Cursor cursor = null;
	            FileDbAdapter fda = new FileDbAdapter(getContext());
	            fda.openReadOnly();
	            try {
	                cursor = fda.getExactLookupCursor(
	                		mTableName, cursorId, mDatasourceFilters, mLookupField, s, "500", bSortLookupList);
	
	                // The first query narrows by cursorId and must return exactly one row before
	                // populateN runs.
	                if (cursor != null && cursor.getCount() == 1) {
	                    ret = true;
	                    populateN(cursor, triggerLU);
	                    found = true;
	                }
	                
	                if (cursor != null) {
	                    cursor.close();
	                }
	                
	                if (ret == false) {
	                	// ret is set true before the fallback query, so the result stays true even
	                	// when no row is found; found records whether anything was populated.
	                	ret = true;
	                	cursor = fda.getExactLookupCursor(mTableName, 
	                    		mDatasourceFilters, mLookupField, s, "500", bSortLookupList);
	                	if (cursor != null && cursor.getCount() >= 1) {
	                		populateN(cursor, triggerLU);
	                		found = true;
	                	}
	                	
	                	if (cursor != null) {
		                    cursor.close();
		                } 
	                }
	                
	            } catch (Exception e) {
	                // Exceptions from the queries or from populateN, such as a missing column,
	                // make the result false.
	                ret = false;
	                e.printStackTrace();
	            } finally {
	            	try {
	    				// The fallback cursor, or the first one if an exception came before it was
	    				// closed, is closed here before the adapter.
	    				if (cursor != null && !cursor.isClosed()) {
	    					cursor.close();
	    				}
	    			} finally {
	    				fda.closeReadOnly();
	    			}
	            }
        	} else {
        		ret = true;
        	}
            
            // Changed text that matched no row means the earlier destination values no longer
            // apply, so they and their dependents are cleared with forcedClear true.
            if (isValueChanged() && !found) {
            	Log.d(TAG, "found: " + found);
            	
            	if (triggerLU == null) {
	            	FormEntryModel fem = FormEntryActivity.mFormEntryController.getModel();
	                TreeElement parent = fem.getForm()
	                        .getInstance()
	                        .resolveReference(fem.getFormIndex().getReference()).getParent();
	                FormEntryPrompt fep = fem.getQuestionPrompt();
	                processWhenDataChanged(null, parent, fep.getDataName(), fep.getDataName(), true);
	                triggerDestinationQuestions(FormEntryActivity.mFormEntryController);
            	}
            }
        }
        
        return ret;
    }

    /**
     * Resets the filters and match column, then fills them from the lookup fields. With a lookup
     * condition on the question, the filters come from the prompt; otherwise each entry after the
     * first is a path whose last segment names another question, for example "col,/data/g/city"
     * gives match column "col" and filter question "city".
     */
    private void parseLookupFields(String lookupFields) {
        mDatasourceFilters = new Hashtable<String, String>();
        mLookupField = "";

        Log.i(TAG, "parseLookupFields:lookupFields = " + lookupFields);

        FormEntryController fec = FormEntryActivity.mFormEntryController;
        FormEntryModel fem = fec.getModel();
        FormEntryPrompt fep = fem.getQuestionPrompt();
        if (fep.getLookup().lookupCond != null) {
            Log.i(TAG, "parseLookupFields:lookupCond != null ");
            // An empty string splits into one empty entry, so the match column becomes "" and no
            // filters are added.
            String[] s1 = lookupFields.split(",");
            if (s1 != null && s1.length > 0) {
                mLookupField = s1[0];
            }
            mDatasourceFilters = fep.getLookupCondQueryString();
            Log.i(TAG, "parseLookupFields: mDatasourceFilters "
                    + mDatasourceFilters);
            return;
        } else {
            Log.i(TAG, "parseLookupFields:lookupCond == null ");

            String[] s1 = lookupFields.split(",");
            String s;
            String s3;
            List<String> dataNames = new ArrayList<String>();

            if (s1 != null && s1.length > 0) {
                mLookupField = s1[0];
                Log.i("parseLookupFields", "mLookupField: " + mLookupField);
                
                for (int i = 1; i < s1.length; i++) {
                    s = s1[i];
                    Log.i("parseLookupFields", "lookupFields: " + i + " = " + s);
                    // A path with no '/' gives lastIndexOf -1, so the whole entry is used as the
                    // name.
                    s3 = s.substring(s.lastIndexOf("/") + 1);
                    Log.i("parseLookupFields", "recordName: " + i + " = " + s3);
                    dataNames.add(s3);
                }
                createFiltersHash(dataNames);
            }
            return;
        }
    }

    /**
     * Walks the questions from the start of the form, and for each lookup question named in
     * dataNames that has an answer, adds a filter from its own first lookup column to that answer.
     * Example: question "city" with lookup field "CityCol,..." and answer "North" adds
     * CityCol=North. The controller's index is restored in the finally block.
     */
    private void createFiltersHash(List<String> dataNames) {
        FormEntryController fec = FormEntryActivity.mFormEntryController;
        FormEntryModel fem = fec.getModel();

        FormIndex current = fem.getFormIndex();

        int currentInstanceIndex = current.getInstanceIndex();
        // beginning of form.
        try {
            fec.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            fec.stepToNextEvent();// skip beginning of form
            while (fem.getEvent() != FormEntryController.EVENT_END_OF_FORM) {
                if (fem.getEvent() == FormEntryController.EVENT_QUESTION) {
                    FormEntryPrompt fep = fem.getQuestionPrompt();
                    FormIndex formIndex = fem.getFormIndex();
                    int instanceIndex = formIndex.getInstanceIndex();

                    Log.d(TAG, "currentInstanceIndex = " + currentInstanceIndex
                            + " .InstanceIndex = " + instanceIndex
                            + " getNextLevel = " + formIndex.getNextLevel());
                    if (fep.isLookupAvailable()) {
                        String s = fep.getDataName();
                        if (dataNames.contains(s)) {
                            // Only questions in the same repeat instance as the current one, or at
                            // top level, supply filters.
                            if (currentInstanceIndex == instanceIndex
                                    || formIndex.getNextLevel() == null) {
                                String[] arr = fep.getLookup().lookupField
                                        .split(",");
                                if (arr != null && arr.length > 0) {
                                    s = fep.getAnswerText();
                                    Log.i("createFiltersHash", arr[0] + " = "
                                            + s);
                                    // Empty or null answers add no filter, so an unanswered
                                    // question does not narrow the query.
                                    if (s != null && !s.equals("")) {
                                        mDatasourceFilters.put(arr[0], s);
                                    }
                                }
                            }
                        }
                    }

                    // The check comes after the question is handled, so the first question past
                    // the current one is still examined before the walk stops.
                    if (formIndex.compareTo(current) >= 1) {
                        Log.d(TAG,
                                "BREAK; fep.getDataName() = "
                                        + fep.getDataName());
                        break;
                    }

                }
                fec.stepToNextEvent();
            }
        } catch (OutOfMemoryError ex) {
            Log.i(TAG, "getValue OutOfMemoryError");
        } catch (StackOverflowError ex1) {
            ex1.printStackTrace();
            Log.i(TAG, "getValue StackOverflowError");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // restore FormController state
            fec.jumpToIndex(current);
        }
        
        if (mDatasourceFilters != null) {
            Log.d(TAG, mDatasourceFilters.toString());
        }
    }

    /**
     * Recursively visits the children of element; each lookup child that depends on the current
     * root is cleared along with its destinations, recorded in refBrowsedList, and used as the
     * root for its own children. Dependence is found by name through refBrowsedList, so it only
     * sees elements visited earlier: with siblings country, state, city in that order and root
     * "country", country matches by name, state's lookup path ending in "country" clears state,
     * and city's path ending in "state" clears city.
     */
    private void processWhenDataChanged(Hashtable<String, TreeElement> refBrowsedList,
            TreeElement element, String rootName, String changedEleName, boolean forcedClear) {
        Log.d(TAG, "processWhenDataChanged: " + rootName + " forcedClear "+forcedClear);
        if (refBrowsedList == null) {
            refBrowsedList = new Hashtable<String, TreeElement>();
        }

        for (int i = 0; i < element.getNumChildren(); i++) {

            TreeElement child = element.getChildAt(i);
            Log.d(TAG, "child: " + child.getName());
            if (LookupUtils.getInstance().isLookup(child) && isDependent(child, refBrowsedList, rootName)) {
            	// With forcedClear the changed question keeps its own value but its destinations
            	// are cleared; without it, the changed question and its destinations are left
            	// alone.
            	if (forcedClear) {
            		if (!changedEleName.equalsIgnoreCase(child.getName())) {
            			child.setValue(null);
            		}
            		clearDestinations(child);
            	} else if (!changedEleName.equalsIgnoreCase(child.getName())) {
            		child.setValue(null);
            		clearDestinations(child);
                }
            	
                refBrowsedList.put(child.getName(), child);
                processWhenDataChanged(refBrowsedList, child, child.getName(), changedEleName, forcedClear);
            } else if (child.isLeaf() == true || child.getMult() == TreeReference.INDEX_TEMPLATE) {
                Log.d(TAG, "isLeaf: " + child.getName());
            }

            else
                processWhenDataChanged(refBrowsedList, child, child.getName(), changedEleName, forcedClear);
        }
    }

    /**
     * Finds the destinations named in the element's lookup field list and clears those under the
     * element's parent; a non-lookup element passes an empty field list. Each failure is logged
     * and the loop continues.
     */
    private void clearDestinations(TreeElement element) {
    	String fieldList = "";
    	if (LookupUtils.getInstance().isLookup(element)) {
    		fieldList = element.getLookup().fieldList;
        }

        Hashtable<String, String> fieldListHash = LookupUtils.getInstance()
                .getFieldListHash(fieldList);
        Hashtable<TreeElement, String> populateTreeElements = LookupUtils
                .getInstance().getPopulateTreeElements(fieldListHash);

        Enumeration<TreeElement> e = populateTreeElements.keys();
        while(e.hasMoreElements()){
        	try {
	            TreeElement elm = e.nextElement();
	            Log.d(TAG, "elm "+elm.getName());
	            if (elm != null && hasParent(element.getParent(), elm)) {
	                Log.d(TAG, "Cleared: "+elm.getName());
	            	elm.setValue(null);
	            }
        	} catch (Exception exception) {
                Log.e(TAG, "ClearDestinations :" + exception);
                exception.printStackTrace();
            }
        }
    }
    
    /**
     * True when the element is the root itself, or when it is a lookup whose field paths, after
     * the first entry, end in the name of an element already visited; example: root "country" and
     * lookup field "StateCol,/data/country" match once "country" is in refList.
     */
    private boolean isDependent(TreeElement element,
            Hashtable<String, TreeElement> refList, String rootName) {
        boolean bIsDependent = true;

        if (rootName.equalsIgnoreCase(element.getName())) {
            Log.i(TAG, "isDependent: TRUE");
            return bIsDependent;
        }

        String s;
        String s2;
        if (LookupUtils.getInstance().isLookup(element)) {

            Log.d(TAG, "refList: " + refList);
            // Entry 0 is the element's own match column, so the loop starts at 1.
            String[] s0 = element.getLookup().lookupField.split(",");
            Log.d(TAG, "LookupField: " + element.getLookup().lookupField);

            if (s0 != null && s0.length > 0) {
                for (int i = 1; i < s0.length; i++) {
                    s = s0[i];

                    s2 = s.substring(s.lastIndexOf("/") + 1);
                    if (refList != null && refList.containsKey(s2)) {
                        Log.i(TAG, "isDependent: TRUE");
                        return bIsDependent;
                    }
                }
            }
        }

        Log.i(TAG, "isDependent: FALSE");
        bIsDependent = false;

        return bIsDependent;
    }
    /**
     * Compares the trimmed box text with the trimmed baseline: baseline " A1 " and text "A1" is no
     * change, and a null baseline counts as "". After clearAnswer it reports a change on every
     * call.
     */
    public boolean isValueChanged() {
        boolean ret = true;
        
        String value = mAutoTextView.getText().toString().trim();
        
        Log.i(TAG, "isValueChanged: Original: " + mOriginalValue + " Current: "
                + value);
        if (!bForcedClear) {
            if (mOriginalValue == null)
                mOriginalValue = "";
            if (value.equals(mOriginalValue.trim())) {
                Log.i(TAG, "isValueChanged: FALSE");
                ret = false;
            } else {
                Log.i(TAG, "isValueChanged: TRUE");
            }
        }
        
        return ret;
    }

    /**
     * These getters report what buildView decided for the buttons and the read-only state.
     */
    public boolean isDisplayBarcodeButton() {
        return bDisplayBarcodeButton;
    }

	public boolean isDisplayNFCButton() {
	    return bDisplayNFCButton;
	}
	
	public boolean isReadOnly() {
	    return this.bIsReadOnly;
	}
}
