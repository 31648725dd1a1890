/*
 * Acts like a spinner built from a TextView and an arrow image. A click on either, or on the
 * layout, opens an AlertDialog listing the adapter given to setSuggestionSource. Choosing an entry
 * updates the shown text and mCurrentIdx, then notifies both listeners. getSelectedItem and
 * setSelectedFormInstance read the adapter, so setSuggestionSource must run first. The selected
 * index survives instance-state saves through SavedState.
 */
package com.renvorio.doforms.android.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.listeners.OnItemSpinnerChangeListener;
import com.renvorio.doforms.android.listeners.OnSelectedChangeListener;

public class FormInstanceSpinner extends LinearLayout {
		
	private String mIdColumn;	
	private String mNameColumn;				
	private OnSelectedChangeListener mSelectedChangeListener;	
	private OnItemSpinnerChangeListener mOnItemSpinnerChangeListener;
	
	
	private TextView mText;				
	/**
	 * Null until setSuggestionSource.
	 */
	private ArrayAdapter<FormInstance> mApdater = null;
	private AlertDialog mListDialog;
	/**
	 * Position in mApdater of the entry shown in mText.
	 */
	private int mCurrentIdx;
	
	public FormInstanceSpinner(Context context) {				
		super(context);
		createChildControls(context);		       
    }

    public FormInstanceSpinner(Context context, AttributeSet attrs) {				
        super(context, attrs);
        createChildControls(context);
    }

    public ArrayAdapter<FormInstance> getApdater() {
		return mApdater;
	}
    	    
	private void createChildControls(Context context) {
        
        LayoutInflater inflater = (LayoutInflater) getContext()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.spinner,this,true);        
                        
        mText = (TextView)findViewById(R.id.selectedText);        
        // One listener is shared by the text, the arrow and the layout, so a tap on any part opens
        // the list.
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
		
	public void setSuggestionSource(String title, final ArrayAdapter<FormInstance> list) {
		
		mApdater = list;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());		
		builder.setTitle(title);
		builder.setAdapter(mApdater, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {		    	
		    	// The text and index are updated before the listeners run, so getText and
		    	// getSelectedIndex already show the new choice.
		    	FormInstance obj = mApdater.getItem(item);
		    	mText.setText(obj.getViewData());	
		    	mCurrentIdx = item;		    
		    	
		    	if(mSelectedChangeListener != null) {
		    		mSelectedChangeListener.OnChange(item);
		    	}
		    	
		    	if(mOnItemSpinnerChangeListener != null) {
		    		mOnItemSpinnerChangeListener.OnChange(obj);
		    	}
		    }		    
		});
		
		mListDialog = builder.create();		
		
		// Resets to the first entry; the list must hold at least one item, since item 0 is read.
		mCurrentIdx = 0;
		FormInstance obj = mApdater.getItem(mCurrentIdx);
    	mText.setText(obj.getViewData());	
    	

		} 
		
	public FormInstance getSelectedItem() {
		
		return mApdater.getItem(mCurrentIdx);
		
	}
	
	public String getText() {
		return mText.getText().toString();
	}
	
	public int getSelectedIndex() {
		return mCurrentIdx;
	}
	
	public void setSelectedIndex(int idx) {
		// Without an adapter, or for an index not below getCount, the selection is unchanged.
		if(mApdater != null && mApdater.getCount() > idx) {
			mCurrentIdx = idx;
			FormInstance obj = mApdater.getItem(idx);
	    	mText.setText(obj.getViewData());				
		}
	}
	
	public void setSelectedFormInstance(FormInstance formIns) {
		
		// Matches by getViewData string equality and keeps the first match; with no match the
		// selection is unchanged.
		for(int i=0; i<mApdater.getCount(); i++) {
			FormInstance obj = mApdater.getItem(i);
			if(obj.getViewData().equals(formIns.getViewData())) {
				mText.setText(obj.getViewData());
				mCurrentIdx = i;
				break;
			}
		}		
	}
	
	public void setText (String text) {
		mText.setText(text);
	}
		
	OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
				// The list opens only with two or more entries, so a single entry cannot be chosen
				// again.
				if(mListDialog != null && mApdater.getCount() > 1) {					
					mListDialog.show();
				}				
		}
	};
    		
	
	/**
	 * Call when the host goes away so a showing dialog is closed.
	 */
	public void cleanUp() {
		
		if(mListDialog != null && mListDialog.isShowing()) {
			mListDialog.dismiss();
		}
		
	}

	@Override
    protected Parcelable onSaveInstanceState() {
        // Force our ancestor class to save its state
        Parcelable superState = super.onSaveInstanceState();
        // Only the index is saved. On restore it is applied through setSelectedIndex, which does
        // nothing until an adapter is set.
        return new SavedState(superState, mCurrentIdx);
    }

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		
		setSelectedIndex(ss.mCurrentIdx);
	}
	
	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		// Restores this view's own state but not its children's, so the TextView text comes from
		// setSelectedIndex.
		dispatchThawSelfOnly(container);
	}
	
	private static class SavedState extends BaseSavedState {
		public final int mCurrentIdx;
		
		private SavedState(Parcelable superState, int currentIdx) {
			super(superState);
			mCurrentIdx = currentIdx;
		}
		
		private SavedState(Parcel in) {
			super(in);
			// Reads in the order writeToParcel wrote: superclass state first, then the index.
			mCurrentIdx = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(mCurrentIdx);
		}
		
		/**
		 * Rebuilds SavedState from a Parcel when the saved state is unmarshalled.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR
		= new Parcelable.Creator<SavedState>() {
		public SavedState createFromParcel(Parcel in) {
		    return new SavedState(in);
		}
		
		public SavedState[] newArray(int size) {
		    return new SavedState[size];
		}
		};
	}
}
