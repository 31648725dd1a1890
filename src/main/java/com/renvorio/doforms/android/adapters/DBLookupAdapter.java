/*
 * Supplies dropdown rows from a lookup table, which is read through FileDbAdapter. setLookUpInfo
 * must be called first: the filter query uses its table, filters and column, and every view and
 * conversion reads the column named by lookupName. Each filter request opens the database
 * read-only, fetches a cursor capped at LOOKUP_RECORD_LIMIT rows and closes the database again.
 */
package com.renvorio.doforms.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.Hashtable;

import org.raltalor.collect.android.database.FileDbAdapter;

public class DBLookupAdapter extends CursorAdapter {
	public static final String LOOKUP_RECORD_LIMIT="500";
	public static final String CHECKLIST_RECORD_LIMIT="200";
	FileDbAdapter fda=null;
	String lookupName="";
	String tableName="";
	boolean isSortLookupList = true;
	Hashtable<String,String> mFilters;
	int dropDrowResId= android.R.layout.simple_dropdown_item_1line;
	
	public DBLookupAdapter(Context context, Cursor c) {
		super(context, c);
		fda = new FileDbAdapter(context);
	}

	public DBLookupAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		fda = new FileDbAdapter(context);
	}
	
	/**
	 * The inputText argument is stored as the name of the column that is shown and matched, not as
	 * the text that was typed.
	 */
	public void setLookUpInfo(String lookupTableName, Hashtable<String,String> filters, String inputText, boolean isSortLookupList){
		tableName = lookupTableName;
		lookupName=inputText;
		mFilters = filters;
		this.isSortLookupList = isSortLookupList;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// This throws if the cursor has no column named lookupName.
		int columnIndex = cursor.getColumnIndexOrThrow(
				lookupName);
		((TextView) view).setText(cursor.getString(columnIndex));
	}
	
	@Override
	public String convertToString(Cursor cursor) {
		// Unlike bindView, this returns an empty string when the cursor is null or the column is
		// missing, and it does not throw.
		String result="";
		if(cursor != null){
			try {
				int columnIndex = cursor.getColumnIndexOrThrow(
						lookupName);
				result = cursor.getString(columnIndex);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final TextView view = (TextView) inflater.inflate(
				dropDrowResId, parent, false);
		int columnIndex = cursor.getColumnIndexOrThrow(
				lookupName);
		view.setText(cursor.getString(columnIndex));
		return view;
	}
	
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// The current cursor is always replaced by one of the two queries below.
		Cursor cursor = getCursor();
		fda.openReadOnly();
        // A null constraint lists all rows up to the limit, and any other constraint is passed as
        // text for matching.
        if (constraint == null) {
        	cursor = fda.getLookupAllCursor(tableName, mFilters, lookupName, LOOKUP_RECORD_LIMIT, isSortLookupList);
        	fda.closeReadOnly();
        }else{
        	cursor = fda.getLookupCursor(tableName, mFilters, lookupName, constraint.toString(), LOOKUP_RECORD_LIMIT, isSortLookupList);
        	fda.closeReadOnly();
        }
        return cursor;
	}
	
	/**
	 * The layout's root must be a TextView, because newView casts the inflated view to TextView.
	 */
	public void setDropDrowResId(int resId){
		this.dropDrowResId = resId;
	}
}
