/*
 * Shows one selectable label per form page in a horizontally scrolling row and keeps one of them
 * marked as selected. setPageCount rebuilds the row from a list of page-break indexes, naming each
 * button after the question at its break or by its number. setSelectedIndex marks a page and,
 * after a one-second delay, scrolls the row to center the chosen button when it lies outside the
 * visible window. The listener must be set before setPageCount, because it is attached to buttons
 * only as they are created.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;

import java.util.List;

import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;

public class PaginationView extends RelativeLayout {
	//layout: pagination.xml
	//pagination_button.xml
	public static final int PAGE_OFFSET_ID = 100;
	
	private static final String TAG = "PaginationView";
	private View.OnClickListener mListener;
	/**
	 * 0-based child index of the selected button, -1 when none; setPageCount resets it because it
	 * removes the old buttons.
	 */
	private int mSelectedIndex = -1;
	private int mPageCount = 0;
	
	public PaginationView(Context context){
        super(context);        
        
        buildView();
	}
	
    public PaginationView(Context context, AttributeSet attr){
        super(context, attr);
                
        
        buildView();
	}
    
    public PaginationView(Context context, AttributeSet attr, int style){
    	 super(context, attr, style);
         buildView();
    }
    
    public void buildView(){
		//Inflate layout
		LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.pagination, this, true);		
	}
    
    public void setPageButtonListener(View.OnClickListener listener) {
    	this.mListener = listener;
    }
    
    public int getSelectedIndex(){
    	return mSelectedIndex;
    }
    
    /**
     * Takes a 1-based page number, while mSelectedIndex and getSelectedIndex are 0-based:
     * setSelectedIndex(3) selects child 2. A number outside the row leaves the selection
     * unchanged.
     */
    public void setSelectedIndex(int selectedIndex) {
    	Log.i(TAG, "setSelectedIndex: " + selectedIndex);
    	selectedIndex--;
    	LinearLayout mLayoutNavButton = (LinearLayout) findViewById(R.id.nav_button_cont);
    	int totalCount = mLayoutNavButton.getChildCount();
    	if(totalCount > selectedIndex && selectedIndex >= 0) {
    		if(mSelectedIndex != -1) {
    			mLayoutNavButton.getChildAt(mSelectedIndex).setSelected(false);
    		}
    		
    		TextView item = ((TextView) mLayoutNavButton.getChildAt(selectedIndex));
    		item.setSelected(true);
    		mSelectedIndex = selectedIndex;
    		scrollToSelectedItem(selectedIndex+1);
    	}
    }
    
    /**
     * Also takes a 1-based number. The post is delayed one second, giving the row time to lay out
     * so getLeft and getWidth have real values.
     */
    public void scrollToSelectedItem(int selectedIndex) {
    	Log.i(TAG, "scrollToSelectedItem: " + selectedIndex);
    	selectedIndex--;
    	LinearLayout mLayoutNavButton = (LinearLayout) findViewById(R.id.nav_button_cont);
    	int totalCount = mLayoutNavButton.getChildCount();
    	if(totalCount >= selectedIndex && selectedIndex >= 0) {	
    		final TextView tv = ((TextView) mLayoutNavButton.getChildAt(selectedIndex));
    		Handler mHandler = new Handler();
 		   	mHandler.postDelayed(new Runnable() {
 		        public void run() {
         			try{
		    			if(!isViewVisible(tv)) {
		    				HorizontalScrollView scrollView = ((HorizontalScrollView) findViewById(R.id.nav_scrollview));    				
			    			
		    				// Puts the button's left edge at the middle of the scroll view: a left
		    				// of 900 in a 600-wide view scrolls to 600, which shows that edge at
		    				// 300.
		    				int intX = tv.getLeft()-scrollView.getWidth()/2;
			    			int intY = tv.getTop();
			    			Log.i(TAG, "scrollToSelectedItem intX:" + intX + ", intY: " + intY + ", scrollView: " + scrollView.getWidth());
			    			scrollView.scrollTo(intX, intY);
			    			
		    			}
		    		}catch(Exception e){
		    			e.printStackTrace();
		    		}
 		        }
 		    }, 1000);
    		
    	}
    }
    
    public int getPageCount() {
    	return mPageCount;
    }
    
    /**
     * A view counts as visible only if its margin-extended edges lie within scrollX to scrollX
     * plus the scroll view's width; with scrollX 200 and width 600, lefts from 200 and rights up
     * to 800 pass.
     */
    private boolean isViewVisible(View view) {
    	boolean ret = true;

        HorizontalScrollView scrollView = ((HorizontalScrollView) findViewById(R.id.nav_scrollview));
        LinearLayout mLayoutNavButton = (LinearLayout) findViewById(R.id.nav_button_cont);

        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)view.getLayoutParams(); 

        if (view.getLeft()+param.leftMargin < scrollView.getScrollX() || view.getRight()+param.rightMargin > scrollView.getScrollX() + scrollView.getWidth()) {
        	ret = false;
        }
        return ret;
    }
    
    public void setPageCount(List<FormIndex> pageBreakList, FormEntryModel mFormEntryModel){
    	// The list holds one more entry than there are pages; an empty list gives -1, so the loop
    	// builds no buttons.
    	int pageCount = pageBreakList.size()-1;
    	Log.i(TAG, "setPageCount: " + pageCount);
    	mPageCount = pageCount;
    	LinearLayout mLayoutNavButton = (LinearLayout) findViewById(R.id.nav_button_cont);
    	mLayoutNavButton.removeAllViews();
    	mSelectedIndex = -1;
    	
    	LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	for(int pageNumber=1;pageNumber<=mPageCount;pageNumber++) {
    		TextView child = (TextView) layoutInflater.inflate(R.layout.pagination_button, null, true);
    		child.setId(pageNumber+PAGE_OFFSET_ID);
    		
    		String pageName = "";
			// Page N takes its label from break N-1. Beginning and end indexes have no question
			// prompt, so those pages fall back to their number, as do null or empty long texts.
			FormIndex idx = pageBreakList.get(pageNumber-1);
			if (!idx.isBeginningOfFormIndex() && !idx.isEndOfFormIndex()) {
				FormEntryPrompt fep = mFormEntryModel.getQuestionPrompt(idx);
				pageName = fep.getLongText();		
			}
    		
			if(pageName != null && !pageName.equals("")){
				child.setText(pageName);
			}else{
				child.setText(String.valueOf(pageNumber));
			}
			
    		child.setOnClickListener(mListener);
    		
    		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, (int) this.getContext().getResources()
                    .getDimension(R.dimen.form_view_controlling_button_width));                    
    		
    		// setMargins takes pixels, so the gap is 3 px whatever the screen density.
    		param.setMargins(3, 3, 3, 3);
    		mLayoutNavButton.addView(child, param);    		
    	}
    }
}
