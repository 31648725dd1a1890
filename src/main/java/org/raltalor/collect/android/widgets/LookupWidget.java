/*
 * Form question view that lets the user type or pick a value from a lookup table in the local
 * database, with matches offered as they type and an optional barcode scan to fill the entry.
 * buildView copies the prompt's answer and settings into fields and then calls AddLookupData,
 * which parses the field mapping and, for a valid non-checklist lookup, has setPopulateCSVData
 * attach a cursor-backed adapter to the text view. The text, mOriginalValue and bForcedClear are
 * shared state: isValueChanged compares them, and setPopulateData uses that result to decide
 * whether to hand the text to LookupUtils. Cursors given to the adapter stay open until cleanUp
 * closes them.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import com.renvorio.doforms.android.adapters.DBLookupAdapter;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.LookupUtils;

import java.util.Hashtable;
import java.util.Vector;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.database.FileDbAdapter;

public class LookupWidget extends LinearLayout implements IBinaryWidget, IQuestionWidget , ILookupWidget  {
	
	private static final String TAG = "LookupWidget";
	/**
	 * Set by buildView; setPopulateCSVData and clearAnswer read it, so buildView must run before
	 * either.
	 */
	FormEntryPrompt entryPrompt;
	String mTableName;
	/**
	 * First name of the prompt's comma-separated lookup field list, the column that is searched
	 * and matched.
	 */
	String mLookupField;
	Hashtable<String, String> mDatasourceFilters;
	/**
	 * Destination-to-source pairs parsed from the lookup's fieldList by AddLookupData, keyed by
	 * the trimmed left side of each "a=b" entry.
	 */
	Hashtable<String, String> mFieldList;
	Hashtable<TreeElement, String> populateTreeElement = null;
	public String selectedValue = "";
	/**
	 * _id of the row last picked from the dropdown, 0 until a pick; passed to the first query in
	 * isSelectedOnList.
	 */
	int cursorId = 0;
	boolean bRequired = false;
	boolean bIsSearchUndValue = true;
	boolean bNoFillDestination = false;
	boolean bUseDispOnly = false;
	boolean bLimitToList = false;
    boolean bSortLookupList = true;
    boolean bDisplayBarcodeButton = true;
    boolean bIsReadOnly = false;
    /**
     * Set by clearAnswer; while true isValueChanged reports a change whatever the text, and
     * nothing in this class resets it.
     */
    private boolean bForcedClear = false;
    /**
     * Answer text when buildView ran (may be null); isValueChanged compares the current text with
     * it.
     */
    protected String mOriginalValue = "";
    /**
     * Set by the text watcher on every edit and reset at the end of loading the answer in
     * buildView.
     */
    boolean bTextChanged = false;

	doFormsAutoCompleteTextView mAutoTextView;
	
	Button mBarcodeButton;

	/**
	 * Only this constructor, and the numeric one that chains to it, inflates the layout and finds
	 * the text view and barcode button the rest of the class uses.
	 */
	public LookupWidget(Context context) {
		super(context, null);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.auto_complete, this, true);
		mAutoTextView = (doFormsAutoCompleteTextView) findViewById(R.id.auto_complete_text);
		mBarcodeButton = (Button) findViewById(R.id.auto_complete_barcode_btn);
	}
	
	public LookupWidget(Context context, AttributeSet attr)
	{
		super(context, attr);
	}

	/**
	 * Blank text counts as selected. Otherwise the first query uses the overload that also takes
	 * cursorId and needs exactly one row; if that fails, a second query over the filtered table
	 * accepts one or more exact matches. Example: the user types "Oak" without picking, so
	 * cursorId is 0, and the first query finds no row while the second finds two, giving true. Any
	 * exception is printed and leaves the result false.
	 */
	public boolean isSelectedOnList () { 
		
		boolean ret = false;
		
		String s = mAutoTextView.getText().toString();
		
		Log.i(TAG, "isSelectedOnList: " + s);
		
		if (s == null || s.trim().equals(""))
			return true;
		
		FileDbAdapter fda = new FileDbAdapter(getContext());
		fda.openReadOnly();
		try
		{
			Cursor cursor = fda.getExactLookupCursor(mTableName, cursorId, mDatasourceFilters, mLookupField, s, "500", bSortLookupList);
			
			if (cursor != null && cursor.getCount() == 1)
				ret = true;
			
			if (cursor != null)
				cursor.close();
			
			// Fallback for text typed or scanned rather than picked, where cursorId does not point
			// at a matching row.
			if (!ret)
			{
				cursor = fda.getExactLookupCursor(mTableName, mDatasourceFilters, mLookupField, s, "500", bSortLookupList);
				if (cursor != null && cursor.getCount() >= 1)
					ret = true;
				
				if (cursor != null)
					cursor.close();
			}
		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// In finally so the read-only handle is released even when a query throws.
			fda.closeReadOnly();
		}
		
		return ret; 
	}
	
	/**
	 * No trim here, unlike isSelectedOnList and getAnswer, so text of only spaces is not blank.
	 */
	public boolean isBlank(){
		String s = mAutoTextView.getText().toString();
		if(s == null || s.equals(""))
			return true;
		return false;
	}

	
	/**
	 * Closes the cursor held by the dropdown adapter; exceptions from closing are logged and
	 * ignored.
	 */
	public void cleanUp()
	{
		DBLookupAdapter dbLookup = (DBLookupAdapter)mAutoTextView.getAdapter();
		if (dbLookup != null &&  dbLookup.getCursor() != null)
		{
			try
			{
				dbLookup.getCursor().close();
			}
			catch(Exception e)
			{
				Log.i(TAG, "cleanUp exception: ");
				e.printStackTrace();

			}
		}
	}
	
	/**
	 * Needs entryPrompt with a non-null lookup, which AddLookupData checks before calling. A
	 * lookup field of "name,code" gives mLookupField "name". The first cursor holds all rows when
	 * the text is empty, otherwise rows matching the current text, 500 rows at most, and the
	 * adapter receives the same table, filters, field and sort flag.
	 */
	public void setPopulateCSVData() {
		
		mTableName = entryPrompt.getLookup().lookupTable;
			
		String[] s1 = entryPrompt.getLookup().lookupField.split(",");
		
		if (s1 != null && s1.length > 0)
		{
			mLookupField = s1[0];
		}
		
		mDatasourceFilters = entryPrompt.getLookupCondQueryString();

		FileDbAdapter fda = new FileDbAdapter(getContext());
		fda.openReadOnly();

		try
		{
			// With no such table no adapter is set, but the threshold and listeners below are
			// still installed.
			if (fda.isTableExists(mTableName)){
				String strAnswer = mAutoTextView.getText().toString();
				Cursor cursorBackground = null;
				if (strAnswer == null || strAnswer.equals(""))
					cursorBackground = fda.getLookupAllCursor(mTableName, mDatasourceFilters, mLookupField, "500", bSortLookupList);
				else
					cursorBackground = fda.getLookupCursor(mTableName, mDatasourceFilters, mLookupField, strAnswer, "500", bSortLookupList);					
				DBLookupAdapter dbLookup = new DBLookupAdapter(getContext(), cursorBackground);
				dbLookup.setLookUpInfo(mTableName, mDatasourceFilters, mLookupField, bSortLookupList);
				mAutoTextView.setAdapter(dbLookup);
			}

			// Suggestions start after the first typed character.
			mAutoTextView.setThreshold(1);
			
	        // Read-only questions get no tap handler, so tapping cannot open the list.
	        if (!bIsReadOnly)
	        {
	        	 mAutoTextView.setOnClickListener(new View.OnClickListener() {

 			        public void onClick(View v) {
 			           showDropDown();
 			        }

 			    });	
	        }


			// A pick records the text as selectedValue and the row's _id in cursorId, which
			// isSelectedOnList then checks first.
			mAutoTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					Cursor item = (Cursor)parent.getItemAtPosition(position);
					selectedValue = mAutoTextView.getText().toString();
					cursorId = item.getInt(item.getColumnIndex("_id"));
					 Log.i(TAG, "onItemClick, selected item: " + parent.getItemAtPosition(position));

					 
				}
			});

		}catch (Exception e) {
			
			e.printStackTrace();
		}
		// Placed after the catch, so it is reached even when setup above throws an Exception.
		fda.closeReadOnly();

	}

	@Override
	public void showDropDown(){
		 try {
				 mAutoTextView.showDropDown();
		 } catch (Exception e) {
			 Log.e(TAG, "showDropDown Exception: "+e.getClass().getName());
		 }
	}
	/**
	 * Chains to the inflating constructor, then chooses numeric or text entry and installs the
	 * change watcher.
	 */
	public LookupWidget(Context context, boolean bNumericInput) {
		
		this(context);

		if (bNumericInput) {
			// First argument allows a sign and the second forbids a decimal point, so only signed
			// whole numbers are accepted.
			mAutoTextView.setKeyListener(new DigitsKeyListener(true, false) {// configure for numeric input
				@Override
				public int getInputType() {
					return 4099;
				}

			});

		} else {
			
			// Capitalizes sentences; false turns off auto-text correction.
			mAutoTextView.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES,
					false));
		}
		
    	mAutoTextView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.i(TAG, "onTextChanged " + s);
				bTextChanged = true;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});


	}
	@Override
	public void clearAnswer() {
		FormEntryModel fem = FormEntryActivity.mFormEntryController.getModel();
	    TreeElement parent = fem.getForm().getInstance().resolveReference(fem.getFormIndex().getReference()).getParent();
	    Log.i(TAG, "clearAnswer. " + parent.getName());
	    
	    FormEntryPrompt fep = entryPrompt;
	    
	    LookupUtils.getInstance().processWhenDataChanged(
				null, 
				parent, 
				fep.getDataName(),
				fep.getDataName(),
				true);
	    mAutoTextView.setText(null);
	    mOriginalValue = null;
	    this.bForcedClear = true;
	}
	
	@Override
	public IAnswerData getAnswer() {
		String s = mAutoTextView.getText().toString();
		if (s == null || s.trim().equals(""))
			return null;
		else
			return new StringData(s.trim());
	}

	public boolean isTextFocusable() {
		return mAutoTextView.isFocusable();
	}

	@Override
	public void buildView(FormEntryPrompt prompt) {
		
		this.entryPrompt = prompt;


		mAutoTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                23.0F);
		// The search icon appears only on editable questions that are neither checklist nor
		// dispatch-only.
		if (!prompt.isUseCheckList() && !prompt.isUseDispOnly() && !prompt.isReadOnly()){
			mAutoTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_search, 0);
		}
		mAutoTextView.setHorizontallyScrolling(false);
		mAutoTextView.setSingleLine(false);
		Log.e("dana", "is prompt null here? "+(prompt==null));
		String s = prompt.getAnswerText();
		if (s != null)
		{
			mAutoTextView.setText(s);
			selectedValue = s;
		}
		// Reset after setText, which fires the watcher and would otherwise mark the loaded answer
		// as an edit.
		bTextChanged = false;
		mOriginalValue = s;
		
		if (prompt.isReadOnly())
		{
			this.setBackgroundDrawable(null);
			this.setFocusable(false);
			this.setClickable(false);
			mAutoTextView.setFocusable(false);
			mAutoTextView.setClickable(false);
			
			mBarcodeButton.setEnabled(false);
		}
		
		bIsReadOnly = prompt.isReadOnly();
		
		// The scanner starts for a result with request code 2; if no activity can handle it a
		// short error toast is shown.
		if (prompt.isDisplayMobile())
		{
			bDisplayBarcodeButton = true;
			mBarcodeButton.setOnClickListener(new android.view.View.OnClickListener() {			

				@Override
				public void onClick(View arg0) {
					 Intent i = new Intent(getContext(), CaptureActivity.class);
					 try {
						((Activity)getContext()).startActivityForResult(i, 2);
					 } catch (ActivityNotFoundException e) {
							Toast.makeText(getContext(), getContext().getString(R.string.barcode_scanner_error), Toast.LENGTH_SHORT).show();
					 }
				}
			});
		}
		else
		{
			// Removed from layout, and the flag lets isDisplayBarcodeButton report no button.
			mBarcodeButton.setVisibility(View.GONE);
			bDisplayBarcodeButton = false;
		}

		bRequired = prompt.isRequired();
		bIsSearchUndValue = prompt.isSearchUndValue();
		bNoFillDestination = prompt.isNoFillDestination();
		
		// hide no fill destination field
		findViewById(R.id.no_fill_destination_cont).setVisibility(View.GONE);
		
		bUseDispOnly = prompt.isUseDispOnly();
		bLimitToList = prompt.isLimitToList();
        bSortLookupList = prompt.isSortLookupList();
        Log.d(TAG, "isSortLookupList: " + bSortLookupList );
		
		// Last, so entryPrompt and all flags above are set before lookup data is bound.
		AddLookupData(prompt);
	

	}
	
	/**
	 * Rebuilds mFieldList on each call. Entries without "=" are skipped, text after a second "="
	 * is dropped, and a repeated key keeps its last value. Example: " dest = src ,bad" gives one
	 * pair, "dest" to "src".
	 */
	private void AddLookupData(FormEntryPrompt p)
	{
		
		mFieldList = new Hashtable<String, String>();
		
		if (p.getLookup() == null)
		{
			try
			{
				Log.e(TAG, "AddLookupData p.getLookup()== null, question: " + p.getLongText());
			}
			catch(Exception e)
			{
				Log.e(TAG, "AddLookupData Error: ");
				e.printStackTrace();
			}
		}
		else
		{
			Log.i(TAG, "AddLookupData lookupTable: " + p.getLookup().lookupTable);
			Log.i(TAG, "AddLookupData lookupField: " + p.getLookup().lookupField);
			Log.i(TAG, "AddLookupData fieldList: " + p.getLookup().fieldList);
			
			if (p.getLookup().fieldList != null)
			{
				String fields[] = p.getLookup().fieldList.split(",");
				String field[]  = null;
				
				if (fields.length > 0)
				{
					for (int i = 0; i < fields.length; i++)
					{
						field = fields[i].split("=");
						if (field.length > 1)
						{
							mFieldList.put(field[0].trim(), field[1].trim());
							Log.i(TAG, "AddLookupData fieldList: " + field[0].trim() + ", " + field[1].trim());
						}
					}
				}
			}
			
			// The adapter and populate elements are set only for non-checklist questions whose
			// lookup passes CommonUtils.isValidLookup.
			if (!p.isUseCheckList() && CommonUtils.getInstance().isValidLookup(getContext(), p.getLookup()))
			{
				populateTreeElement = LookupUtils.getInstance().getPopulateTreeElements(mFieldList);
				setPopulateCSVData();
			}
		}
	}

	@Override
	public void setFocus(Context context) {
		
		mAutoTextView.requestFocus();
		
		if (mAutoTextView.isFocusable()){
			InputMethodManager inputManager =
				(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(mAutoTextView, 0);
			
		} else {
			InputMethodManager inputManager =
				(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(mAutoTextView.getWindowToken(), 0);
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean ret = true;
    	try
    	{
         ret =  super.onKeyDown(keyCode, event);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return ret;
    }
	
	
	
	@Override
	public void setBinaryData(Object answer, String formId) {
		String s = (String)answer;
		
		Log.i(TAG, "setBinaryData: " + s);
		
		if (s != null)
		{
			mAutoTextView.setText(s);
		}
	}
	
	@Override
	public boolean setPopulateData(Vector triggerLU) {
		boolean ret = true;
		
		String s = mAutoTextView.getText().toString();
		Log.i(TAG, "setPopulateData: " + s + ", dirty: " + bTextChanged +  " bLimitToList " + bLimitToList);

		if (this.bNoFillDestination){
			Log.i(TAG, "setPopulateData: NO FILL DESTINATION");
			
		}else if (bUseDispOnly){
			Log.i(TAG, "setPopulateData: USE ON DISPATCH ONLY");
		}else if (!this.isValueChanged() && !bLimitToList){
			ret = true;
		}else{
			ret = LookupUtils.getInstance().setPopulateData(this.getContext(), FormEntryActivity.mFormEntryController,
                s, true, triggerLU, isValueChanged());
		}

		return ret;
	}
	
	@Override
	public boolean isValueChanged() {
		String s = mAutoTextView.getText().toString().trim();
		
		boolean res = true;
		
		Log.i(TAG, "isValueChanged: Original: " + mOriginalValue + " Current: " + s);
		
		if(!this.bForcedClear){
			if(this.mOriginalValue == null)
				mOriginalValue = "";
			
			if (s.equals(mOriginalValue.trim()))
			{
				res = false;
				Log.i(TAG, "isValueChanged: FALSE");
			}
			else {
				Log.i(TAG, "isValueChanged: TRUE");
			}
		}
		return res;
	}

	@Override
	public boolean isDisplayBarcodeButton() {
		return this.bDisplayBarcodeButton;
	}
	
	public boolean isReadOnly() {
		return bIsReadOnly;
	}
	
}
