/*
 * A horizontal combo box: a label showing the current choice and an arrow button that opens a
 * dialog list built on a database Cursor. setSuggestionSource must run before any selection
 * method, because it creates the adapter and dialog. It also selects row 0 at once, so the cursor
 * needs at least one row. mCurrentIdx is the shared selection state, and the label shows the name
 * column, or the id column when the name is empty. The listener hears only picks made in the
 * dialog, and cleanUp dismisses the dialog and closes the cursor.
 */
package org.raltalor.collect.android.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.listeners.OnSelectedChangeListener;

public class ComboBoxWidget extends LinearLayout {
	/**
	 * Created by setSuggestionSource and null until then, which the button click checks.
	 */
	private AlertDialog mListDialog;
	private SimpleCursorAdapter mApdater = null;
	private TextView mText;
	private ImageButton mButton;
	
	private String mNameColumn;
	private String mIdColumn;
	/**
	 * Row position of the current choice; it scrolls the dialog and locates the row returned by
	 * getSelectedItem.
	 */
	private int mCurrentIdx;
	private OnSelectedChangeListener mSelectedChangeListener;
	
	public ComboBoxWidget(Context context) {
		super(context);
		createChildControls(context);
	}
	
	public ComboBoxWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		createChildControls(context);
	}
	
	private void createChildControls(final Context context) {
		this.setBackgroundDrawable(getResources().getDrawable(R.drawable.back));
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		mText = new TextView(context);
		mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		mText.setPadding(10, 0, 0, 0);
		// Weight 1 lets the label fill the remaining width, so the arrow button sits at the right
		// edge.
		this.addView(mText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
		
		mButton = new ImageButton(context);
		mButton.setImageResource(android.R.drawable.arrow_down_float);
		mButton.setOnClickListener(new View.OnClickListener() {
	        @Override
			public void onClick(View v) {
	        	// The list opens only when there is more than one row, since a single row is
	        	// already shown. It is then scrolled to the current choice.
	        	if(mListDialog != null && mApdater.getCount() > 1) {
	        		mListDialog.show();
	        		mListDialog.getListView().setSelection(mCurrentIdx);
	        	}
			}
		});
		this.addView(mButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
	
	public void setOnSelectedChangeListener(OnSelectedChangeListener listner) {
		this.mSelectedChangeListener = listner;
	}
	
	public void setSuggestionSource(String title, Cursor cur, String idColumn, String nameColumn) {
		mIdColumn = idColumn;
		mNameColumn = nameColumn;
		String[] from = new String[] {nameColumn, idColumn};
		int[] to = new int[] { android.R.id.text1, android.R.id.text2 };
		mApdater = new SimpleCursorAdapter(this.getContext(),
				android.R.layout.simple_list_item_1,
				cur, from, to); 
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(title);
		builder.setAdapter(mApdater, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The index is recorded first, so getSelectedIndex matches the label before the
				// listener runs.
				mCurrentIdx = item;

				// The adapter returns its cursor moved to the picked row.
				Cursor cursor = (Cursor) mApdater.getItem(item);
				String id = cursor.getString(cursor.getColumnIndex(mIdColumn));
				String name = cursor.getString(cursor.getColumnIndex(mNameColumn));
				// An empty or null name falls back to showing the id.
				if(name == null || name.equals(""))
					mText.setText(id);
				else 
					mText.setText(name);
				// Only dialog picks notify the listener; setSelectedIndex and setSelectedId do
				// not.
				if(mSelectedChangeListener != null)
					mSelectedChangeListener.OnChange(item);
			}
		});
		mListDialog = builder.create();
		
		// Row 0 is selected straight away, so an empty cursor fails here.
		mCurrentIdx = 0;
		Cursor cursor = (Cursor) mApdater.getItem(mCurrentIdx);
		String id = cursor.getString(cursor.getColumnIndex(mIdColumn));
		String name = cursor.getString(cursor.getColumnIndex(mNameColumn));
		if(name == null || name.equals(""))
			mText.setText(id);
		else 
			mText.setText(name);
	}
	
	public Cursor getSelectedItem() {
		// Returns the adapter's cursor moved to the selected row; read it before anything else
		// moves it.
		return (Cursor)mApdater.getItem(mCurrentIdx);
	}
	
	public String getText() {
		return mText.getText().toString();
	}
	
	public int getSelectedIndex(){
		return mCurrentIdx;
	}
	
	/**
	 * Changes the choice without notifying the listener, and idx must be a valid row.
	 */
	public void setSelectedIndex(int idx) {
		mCurrentIdx = idx;
		
		Cursor cursor = (Cursor) mApdater.getItem(idx);
		String id = cursor.getString(cursor.getColumnIndex(mIdColumn));
		String name = cursor.getString(cursor.getColumnIndex(mNameColumn));
		if(name == null || name.equals(""))
			mText.setText(id);
		else 
			mText.setText(name);
	}
	
	public void setSelectedId(String value) {
		Cursor cursor = mApdater.getCursor();
		// Linear scan from the first row; if no id matches, the index and label stay unchanged.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String id = cursor.getString(cursor.getColumnIndex(mIdColumn));
			
			// For example, value "7" found at row 3 sets mCurrentIdx to 3 and shows that row's
			// name.
			if(id.equals(value)) {
				mCurrentIdx = cursor.getPosition();
				
				id = cursor.getString(cursor.getColumnIndex(mIdColumn));
				String name = cursor.getString(cursor.getColumnIndex(mNameColumn));
				if(name == null || name.equals(""))
					mText.setText(id);
				else 
					mText.setText(name);
				break;
			}
			cursor.moveToNext();
		}
	}
	
	/**
	 * Changes only the label; the selected index and row stay as they were.
	 */
	public void setText(String value) {
		mText.setText(value);
	}
	
	public void cleanUp() {
		if(mListDialog != null && mListDialog.isShowing()) {
			mListDialog.dismiss();
		}
		// The widget closes the cursor it was given, so it must not be used once cleanUp has run.
		if(mApdater != null && !mApdater.getCursor().isClosed()) {
			mApdater.getCursor().close();
		}
	}

}
