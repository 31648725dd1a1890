package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.tablet.utilities.TabletCommonUtils;
import com.renvorio.doforms.android.widgets.ITabletQuestionWidget;

import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

/**
 * Tablet version of repeat section view
 */

public class TabletRepeatQuesionView extends QuestionView {
	
	LinearLayout mQuestionIntact = null;
	
	ITabletQuestionWidget mTabletQuestionWidget = null;
	
	/**
	 * Set only by the caption constructor; null otherwise.
	 */
	FormIndex mFormIndex = null;
	
	/**
	 * Nonzero only for caption views at deep 0.
	 */
	int mOffsetCntWidth = 0;
	
    /**
     * Constructor.
     * 
     * @param context
     * 	Context of application
     * 
     * @param repeat_name
     * 	The name of the repeat item
	 *  
	 * @param deep
	 * 	The depth of the question
     */
    public TabletRepeatQuesionView( Context context, String repeat_name, int deep ) {
		
    	super(context,"");
    	
    	TextView tv = null;
    	
		// Inflate the layout holding the repeat title
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		// The title text picks the layout. Titles containing the marker use the add-new layout and
		// its add_new_text view.
		if( repeat_name.contains("End of repeatable section") ){
			inflater.inflate(R.layout.tablet_repeat_add_new_view, this, true);
			
			tv = (TextView) findViewById(R.id.add_new_text);	
		}else{
			inflater.inflate(R.layout.tablet_repeat_question_view, this, true);
			tv = (TextView) findViewById(R.id.question_text);
		}
		
		Activity activity = (Activity)context;
		int paddingLR = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_left) +
				 		 	   (int)getResources().getDimension(R.dimen.inside_widget_container_padding_right);
		int newWidth = activity.getWindowManager().getDefaultDisplay().getWidth() - paddingLR;
		
		// Fill the offset container with left shift(s)
		LinearLayout offsetCnt = (LinearLayout) findViewById(R.id.offset_container);
		
		// Ordinary repeat rows show no text, only a 10 px tall line.
		if( repeat_name.contains("End of repeatable section") ){
			TabletCommonUtils.getInstance().addGroupView(getContext(), offsetCnt, 4, deep);
		}else{
			tv.setText("");
			tv.setHeight(10);
			
			TabletCommonUtils.getInstance().addGroupView(getContext(), offsetCnt, 0, deep);
		}
    }

    public TabletRepeatQuesionView( Context context, FormEntryCaption caption, int deep ) {
		
    	super(context,"");
    	
		// Inflate the layout holding the repeat section title
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		inflater.inflate(R.layout.tablet_repeat_section_view, this, true);
		
		TextView tv = (TextView) findViewById(R.id.question_text);
		
		Activity activity = (Activity)context;
		int paddingLR = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_left) +
				 		 	   (int)getResources().getDimension(R.dimen.inside_widget_container_padding_right);
		int newWidth = activity.getWindowManager().getDefaultDisplay().getWidth() - paddingLR;
		
		// Multiplicity is zero-based and shown one-based, e.g. 0 shows "Name (1)". The first
		// instance gets a different group style from later ones.
		int mutiplicity = caption.getMultiplicity() + 1;
		tv.setText(caption.getLongText() + " (" + mutiplicity + ")" );
		
		LinearLayout offsetCnt = (LinearLayout) findViewById(R.id.offset_container);
		
		if( mutiplicity == 1 ) {
			mOffsetCntWidth = TabletCommonUtils.getInstance().addGroupView(getContext(), offsetCnt, 3, deep);
		}else{
			mOffsetCntWidth = TabletCommonUtils.getInstance().addGroupView(getContext(), offsetCnt, 1, deep);
		}
		// Only top-level sections (deep 0) keep the offset width.
		if( deep > 0 ){
			mOffsetCntWidth = 0;
		}
		
		// Must follow the offset calculation, because the title width subtracts mOffsetCntWidth.
		setLayoutParamforViewFrame();
		
		mFormIndex = caption.getIndex();
	}    
    
    /**
     * Constructor.
     * 
     * @param question
     * 	The question title
     * 
     * @param context
     * 	Context of application
     * 
     * @param bSection
     * 	Whether the title is a section title
     */
    public TabletRepeatQuesionView(String question, Context context, boolean bSection ) {
		
    	super(context, "");
    	
		// Inflate the layout holding the title
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		if( bSection ){
			inflater.inflate(R.layout.tablet_repeat_section_view, this, true);
			
			// Function to fill question title view with actual question title
			TextView tv = (TextView) findViewById(R.id.question_text);
			tv.setText(question + " ( section )");
		}else{
			inflater.inflate(R.layout.tablet_repeat_question_view, this, true);
			
			// Function to fill question title view with actual question title
			TextView tv = (TextView) findViewById(R.id.question_text);
			tv.setText(question);
		}
    }

    /**
     * Constructor.
     * 
     * @param question
     * 	The question title
     * 
     * @param context
     * 	Context of application
     * 
     * @param bSection
     * 	Whether the title is a section title
	 *  
	 * @param deep
	 * 	The depth of the question
     */
    public TabletRepeatQuesionView(String question, Context context, boolean bSection, int deep ) {
		
    	super(context, "");
    	
		// Inflate the layout holding the title
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		if( bSection ){
			inflater.inflate(R.layout.tablet_repeat_section_view, this, true);
			
			// Function to fill question title view with actual question title
			TextView tv = (TextView) findViewById(R.id.question_text);
			tv.setText(question + " ( section )");
			
			// Fill the offset container with left shift(s)
			// Each level left shift time is relative to the depth of item
			LinearLayout offsetCnt = (LinearLayout) findViewById(R.id.offset_container);
			TabletCommonUtils.getInstance().addGroupView(getContext(), offsetCnt, 1, deep );
		}else{
			inflater.inflate(R.layout.tablet_repeat_question_view, this, true);
			
			// Function to fill question title view with actual question title
			TextView tv = (TextView) findViewById(R.id.question_text);
			tv.setText(question);
			
			LinearLayout offsetCnt = (LinearLayout) findViewById(R.id.offset_container);
			// Fill the offset container with left shift(s)
			// Each level left shift time is relative to the depth of item
			TabletCommonUtils.getInstance().addGroupView(getContext(), offsetCnt, 0, deep );
		}
    }
    
	@Override
    public FormIndex getFormIndex() {
		
		return mFormIndex;
	}    
    
	@Override
	public void invalidate() {
		
		super.invalidate();
		
		setLayoutParamforViewFrame();

	}
	
	/**
	 * Example: screen 1280, paddings 40, offset 0, bar 20 gives a title width of 1240 - 0 - 20 -
	 * 30 = 1190 px. Skipped when the layout has no question_text.
	 */
	private void setLayoutParamforViewFrame(){
		TextView tv = (TextView) findViewById( R.id.question_text);
		
		if( tv != null ) {
			Activity activity = (Activity)getContext();
	
			int paddingLR = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_left) +
					 		(int)getResources().getDimension(R.dimen.inside_widget_container_padding_right);
			int newWidth = activity.getWindowManager().getDefaultDisplay().getWidth() - paddingLR;
			
			int linearLayout3Width = (int)getResources().getDimension( R.dimen.tablet_group_hor_bar_width );
			
			Log.i("TabletRepeatQuesionView", "buildView newWidth:" + newWidth + ", mOffsetCntWidth:" + mOffsetCntWidth + ", linearLayout3Width:" + linearLayout3Width );
			tv.setWidth( newWidth - mOffsetCntWidth - linearLayout3Width - 30 );
		}		
	}

    /**
     * Replaces the title with the caption text, without multiplicity, and hides the help. The
     * layout must contain help_text.
     */
    public void buildView( FormEntryCaption caption ){

		// Set the question text field.
		TextView tv = (TextView) findViewById(R.id.question_text);
		tv.setText( caption.getLongText() );
		
		tv = (TextView) findViewById(R.id.help_text);
		tv.setVisibility(android.view.View.GONE);
	}
    
    public ViewGroup getQuestionContents(){
    	return (ViewGroup) findViewById(R.id.question_view_content) ;
    }

    @Override
    public void setOnClickListener( OnClickListener listener ){
		if( mQuestionIntact != null ){
			mQuestionIntact.setOnClickListener(listener);
		}else{
			super.setOnClickListener(listener);
		}
    }
    
    /**
     * Retrieve this question view layout
     * 
     * @return LinearLayout of this question
     */
    public View getIntactView(){
    	return mQuestionIntact ;
    }
    
	/**
	 * No-op when no widget was built, as for every repeat title view.
	 */
	public void setAnswer(FormEntryPrompt prompt) {
		if ( null != mTabletQuestionWidget ){
			mTabletQuestionWidget.setAnswer(prompt);
		}
	}
	
	/**
	 * Restores only this view's own state; children are not restored.
	 */
	@Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }
	
	/**
	 * A null listener hides the add-new text; any other listener shows it and makes it clickable
	 * and focusable. No-op in layouts without add_new_text.
	 */
	public void setNewRepeatOnClickListener( OnClickListener listener ){
		View tv = this.findViewById(R.id.add_new_text);
		
		if( tv != null ){
			if( listener != null ){
				tv.setVisibility(View.VISIBLE);
				tv.setClickable(true);
				tv.setFocusable(true);
				tv.setOnClickListener(listener);
			}else{
				tv.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * No-op in layouts without delete_section_text; a null listener clears the click handler.
	 */
	public void setDeleteSectionOnClickListener( OnClickListener listener ){
		View tv = this.findViewById(R.id.delete_section_text);
		
		if( tv != null ){
			tv.setOnClickListener(listener);
		}
	}
}
