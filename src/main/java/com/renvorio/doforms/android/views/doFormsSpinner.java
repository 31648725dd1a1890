/*
 * A spinner-like control made of a text label and an arrow that opens a list dialog of choices.
 * setSuggestionSource must be called first: it sets the adapter (a cursor or an array), builds the
 * dialog and shows the first entry. mCurrentIdx is shared by the dialog's click handlers, the
 * selection setters and the getters, and it is the only thing saved and restored with the view's
 * state. Cursor rows display their name column, or the id column when the name is empty. Array
 * items display either the string itself or, for a Vector, its second element.
 */
package com.renvorio.doforms.android.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.listeners.OnItemSpinnerChangeListener;
import com.renvorio.doforms.android.listeners.OnSelectedChangeListener;

import java.util.Vector;

public class doFormsSpinner extends LinearLayout {
	/**
	 * Null until a suggestion source is set, so taps before then open nothing.
	 */
	private AlertDialog mListDialog;
	private TextView mText;
	/**
	 * Holds either a SimpleCursorAdapter or an ArrayAdapter. Each setter and getter below branches
	 * on that type or casts to it.
	 */
	private BaseAdapter mApdater;
	private OnSelectedChangeListener mSelectedChangeListener;
	
	private OnItemSpinnerChangeListener mOnItemSpinnerChangeListener;
	
	private String mIdColumn;
	private String mNameColumn;
	
	/**
	 * The position within the adapter. It is reset to 0 whenever a new suggestion source is set.
	 */
	private int mCurrentIdx;

	public doFormsSpinner(Context context) {
		super(context);
		mApdater = null;
		createChildControls(context);
	}
	
	public doFormsSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);	
		mApdater = null;
		createChildControls(context);
	}
	
	private void createChildControls(Context context) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.spinner, this, true);
		mText = (TextView) findViewById(R.id.selectedText);
		// The label, the arrow and the layout itself share one listener, so a tap on any of them
		// opens the list.
		mText.setOnClickListener(mOnClickListener);
		ImageView imgV = (ImageView)findViewById(R.id.arrow_drop_img);
		imgV.setOnClickListener(mOnClickListener);
		setOnClickListener(mOnClickListener);
	}
	
	public void setOnSelectedChangeListener(OnSelectedChangeListener listener) {
		mSelectedChangeListener = listener;
	}

	public void setOnItemSpinnerChangeListener(OnItemSpinnerChangeListener listener) {
		mOnItemSpinnerChangeListener = listener;
	}
	
	public void setSuggestionSource(String title, Cursor source, String idColumn, String nameColumn) {
		mIdColumn = idColumn;
		mNameColumn = nameColumn;
		
		String[] data = { nameColumn, idColumn };
		// The name column is bound to text1 and the id column to text2 of the platform list row.
		mApdater = new SimpleCursorAdapter(getContext(), android.R.layout.simple_list_item_1, source,
				data, new int[] { android.R.id.text1, android.R.id.text2 });
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	    builder.setTitle(title);
	    builder.setAdapter(mApdater, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	            // The index is recorded before the display is updated, so a listener that reads
	            // getSelectedIndex during OnChange already sees the new position.
	            mCurrentIdx = item;
	            
	            Cursor c = (Cursor)mApdater.getItem(item);
	        	String id = c.getString(c.getColumnIndex(mIdColumn));
	        	String name = c.getString(c.getColumnIndex(mNameColumn));
	        	
	        	if(name != null && !name.equals("")) {
	        		mText.setText(name);
	        	}
	        	else {
	        		mText.setText(id);
	        	}
	        	
	        	if(mSelectedChangeListener != null)
	        		mSelectedChangeListener.OnChange(item);
	        }
	    });
	    mListDialog = builder.create();
	    
	    // After a new source is set, the first row is shown without notifying any listener.
	    mCurrentIdx = 0;
	    Cursor c = (Cursor)mApdater.getItem(mCurrentIdx);
    	String id = c.getString(c.getColumnIndex(mIdColumn));
    	String name = c.getString(c.getColumnIndex(mNameColumn));
    	
    	if(name != null && !name.equals("")) {
    		mText.setText(name);
    	}
    	else {
    		mText.setText(id);
    	}
	}
	
	// array-backed variant; Vector items show their second element
	public void setSuggestionSource(String title, ArrayAdapter<?> adpater) {
		mApdater = adpater;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	    builder.setTitle(title);
	    builder.setAdapter(mApdater, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	ArrayAdapter<?> adapter = (ArrayAdapter<?>)mApdater;
	        	
	        	if(adapter.getItem(mCurrentIdx) instanceof Vector<?>) {
	        		Vector<String> vector = (Vector<String>)adapter.getItem(item);
	        		mText.setText(vector.get(1));
	        	}else {
	        		mText.setText((String)adapter.getItem(item));
	        	}
	        	mCurrentIdx = item;
	        	if(mSelectedChangeListener != null) 
	        		mSelectedChangeListener.OnChange(item);
	        	if(mOnItemSpinnerChangeListener != null) 
	        		mOnItemSpinnerChangeListener.OnChange(adapter.getItem(item));
	        }
	    });
	    mListDialog = builder.create();

	    mCurrentIdx = 0;
	    ArrayAdapter<?> adapter = (ArrayAdapter<?>)mApdater;
		if(adapter.getItem(mCurrentIdx) instanceof Vector<?>) {
    		Vector<String> vector = (Vector<String>)adapter.getItem(mCurrentIdx);
    		mText.setText(vector.get(1));
    	}else {
    		mText.setText((String)adapter.getItem(mCurrentIdx));
    	}
	}
	
	/**
	 * The cast to Cursor holds only for the cursor variant. Array-backed spinners use
	 * getSelectedItemArray instead.
	 */
	public Cursor getSelectedItem() {
		return (Cursor)mApdater.getItem(mCurrentIdx);
	}
	
	public Object getSelectedItemArray() {
		return mApdater.getItem(mCurrentIdx);
	}
	
	OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The list opens only when there are at least two entries, so with zero or one choice
			// a tap does nothing. mApdater is non-null whenever mListDialog is, because both are
			// set in the same call.
			if(mListDialog != null && mApdater.getCount() > 1)
				mListDialog.show();
		}
	};
	
	public String getText() {
		return mText.getText().toString();
	}
	
	public int getSelectedIndex() {
		return mCurrentIdx;
	}
	
	/**
	 * Updates the index and the label only, with no listener call. For an adapter of neither type,
	 * only the index changes.
	 */
	public void setSelectedIndex(int idx) {
		mCurrentIdx = idx;
		
		if(mApdater instanceof SimpleCursorAdapter) {
	    	Cursor c = (Cursor)mApdater.getItem(idx);
	    	String id = c.getString(c.getColumnIndex(mIdColumn));
	    	String name = c.getString(c.getColumnIndex(mNameColumn));
	    	
	    	if(name != null && !name.equals("")) {
	    		mText.setText(name);
	    	}
	    	else {
	    		mText.setText(id);
	    	}
		}else if(mApdater instanceof ArrayAdapter<?>) {
			ArrayAdapter<?> adapter = (ArrayAdapter<?>)mApdater;
			if(adapter.getItem(mCurrentIdx) instanceof Vector<?>) {
	    		Vector<String> vector = (Vector<String>)adapter.getItem(mCurrentIdx);
	    		mText.setText(vector.get(1));
	    	}else {
	    		mText.setText((String)adapter.getItem(mCurrentIdx));
	    	}
		}
	}
	
	// only cursor-backed spinners can be selected by id
	public void setSelectedId(String id) {
		if(mApdater instanceof SimpleCursorAdapter) {
			SimpleCursorAdapter cursorAdapter = (SimpleCursorAdapter) mApdater;
			Cursor c = cursorAdapter.getCursor();
		    // This scans the adapter's own cursor from the first row and moves its position. An id
		    // that matches no row leaves both the index and the label unchanged.
		    c.moveToFirst();
		    while (!c.isAfterLast()) {
		    	String searchId = c.getString(c.getColumnIndex(mIdColumn));
		    	if(searchId.equals(id)) {
		    		mCurrentIdx = c.getPosition();
		    		
		    		String id2 = c.getString(c.getColumnIndex(mIdColumn));
			    	String name = c.getString(c.getColumnIndex(mNameColumn));
			    	
			    	if(name != null && !name.equals("")) {
			    		mText.setText(name);
			    	}
			    	else {
			    		mText.setText(id2);
			    	}
			    	break;
		    	}
		        c.moveToNext();
		    }
		}
	}
	
	/**
	 * Changes only the label; the selected index and the adapter are untouched.
	 */
	public void setText(String text) {
		mText.setText(text);
	}

	/**
	 * Dismisses the dialog if it is showing, so no open dialog is left behind when the control is
	 * torn down.
	 */
	public void cleanUp() {
		if(mListDialog != null && mListDialog.isShowing())
			mListDialog.dismiss();
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		// Only the selected index is saved alongside the base state. The label is rebuilt from the
		// index on restore, which needs the adapter to be set again first.
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = null;
		ss = new SavedState(superState, mCurrentIdx);
		
		return ss;
	}
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		
		mCurrentIdx = ss.mCurrentIdx;
		setSelectedIndex(mCurrentIdx);
	}
	
	@Override 
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		// dispatchThawSelfOnly restores this view's own state but not its children's, so the label
		// text comes from the restored index rather than from the TextView's saved state.
		dispatchThawSelfOnly(container);
	}
	
	/**
	 * The index is written after the parent state, and the Parcel constructor reads it back in the
	 * same order. Android recreates the object through CREATOR.
	 */
	private static class SavedState extends BaseSavedState {
		public final int mCurrentIdx;
		
		private SavedState(Parcelable superState, int currentIdx) {
			super(superState);
			mCurrentIdx = currentIdx;
		}
		private SavedState(Parcel in) {
			super(in);
			mCurrentIdx = in.readInt();
		}
		@Override  
		public void writeToParcel(Parcel dest, int flags){
			super.writeToParcel(dest, flags);
			dest.writeInt(mCurrentIdx);
		}
		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {
			
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
