/*
 * Builds the tablet layout for one form question. Each constructor except the dummy one inflates
 * tablet_question_view into this view and the string-title ones put the given text in the title.
 * The prompt-based constructors pick which container becomes the focusable, clickable area, indent
 * it by depth through the offset container, and then call buildView. buildView fills the title and
 * help text from the prompt, adds a hint image, and inserts the answer widget made by
 * TabletWidgetFactory, or styles a label as a grey separator instead. The width of
 * question_view_frame comes from screen width minus padding and mOffsetCntWidth, and is set again
 * on every invalidate; setAnswer, cleanUp and setOnClickListener forward to the widget and
 * containers that buildView created.
 */
package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.tablet.utilities.TabletCommonUtils;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.widgets.ITabletQuestionWidget;
import com.renvorio.doforms.android.widgets.TabletSaveAndSendWidget;
import com.renvorio.doforms.android.widgets.TabletWidgetFactory;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

/**
 * Tablet version of question view
 */

public class TabletQuesionView extends QuestionView {
	private static final String TAG = "TabletQuesionView";
	
	/**
	 * Set only by buildView, so it stays null for the string-title and dummy constructors;
	 * setOnClickListener reads it, so that method needs buildView to have run first.
	 */
	FormEntryPrompt formEntryPrompt;
	/**
	 * The area that takes focus and clicks: question_intact for plain questions,
	 * question_intact_for_action for action or save-and-send prompts, and null in the dummy
	 * constructor.
	 */
	LinearLayout mQuestionIntact = null;
	ITabletQuestionWidget mTabletQuestionWidget = null;
	HintImageView hintImgV = null;
	/**
	 * Indentation width returned by addGroupView; only the depth-aware prompt constructor keeps
	 * it, and only for depth 0, so only top-level questions have their frame narrowed by it.
	 */
	int mOffsetCntWidth = 0;
	
	/**
	 * True only when the five-argument constructor was given true; that constructor inflates
	 * nothing and keeps just the form index.
	 */
	boolean bDummy = false;
	
	/**
	 * Filled by buildView or the dummy constructor; the string-title constructors leave it null.
	 */
	private FormIndex mFormIndex = null;

    /**
     * Constructor.
     * 
     * @param question
     * 	The question title
     * 
     * @param context
     * 	Context of application
     * 
     * @param instancePath
     * 	Path of the form instance
     */
    public TabletQuesionView(String question, Context context, String instancePath ) {
		
    	super(context, instancePath);
    	
		// Inflate the tablet_question_view.xml file. This xml file contain both question title & it's content view
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Attaching the inflated layout to this view is what lets the findViewById calls below
		// find ids inside it.
		inflater.inflate(R.layout.tablet_question_view, this, true);
		
		mQuestionIntact = (LinearLayout)findViewById(R.id.question_intact);
		
    	mQuestionIntact.setFocusable(true);
    	
    	// Function to fill question title view with actual question title
		TextView tv = (TextView) findViewById(R.id.question_text);
		tv.setText(question);
		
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
     * @param instancePath
     * 	Path of the form instance
	 *  
	 * @param deep
	 * 	The depth of the question
     */
    public TabletQuesionView(String question, Context context, String instancePath, int deep ) {
		
    	super(context, instancePath);
    	
		// Inflate the tablet_question_view.xml file. This xml file contain both question title & it's content view
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tablet_question_view, this, true);
		
		mQuestionIntact = (LinearLayout)findViewById(R.id.question_intact);		
    	mQuestionIntact.setFocusable(true);
    	
    	// Function to fill question title view with actual question title
    	TextView tv = (TextView) findViewById(R.id.question_text);
		tv.setText(question);
		
    	// Fill the offset container with left shift(s)
		// Each level left shift time is relative to the depth of item
		LinearLayout offsetCnt = (LinearLayout) findViewById(R.id.offset_container);
    	// The width returned here is discarded, so mOffsetCntWidth stays 0 for this constructor
    	// and only the offset container itself is filled.
    	TabletCommonUtils.getInstance().addGroupView(getContext(), offsetCnt, 2, deep );
    }
    
    /**
     * Constructor.
     * 
     * @param prompt
     * 	The form entry prompt of the question
     *  
     * @param context
     * 	Context of application
     * 
     * @param instancePath
     * 	Path of the form instance
     */
    public TabletQuesionView(FormEntryPrompt prompt, Context context, String instancePath ){
    	super(context, instancePath);
    	
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tablet_question_view, this, true);

		// A negative action marks a plain question; any non-negative action, or a save-and-send
		// prompt, switches to the action container and hides the plain one so only one is shown.
		// Example: action 0 on a text prompt takes the else branch.
		if (prompt.getAction() < 0 && prompt.getDataType() != Constants.DATATYPE_SAVE_AND_SEND) {
			mQuestionIntact = (LinearLayout)findViewById(R.id.question_intact);
		}else{
			mQuestionIntact = (LinearLayout)findViewById(R.id.question_intact_for_action);
			mQuestionIntact.setVisibility(View.VISIBLE);
			findViewById(R.id.question_intact).setVisibility(View.GONE);
		}
		
    	mQuestionIntact.setFocusable(true);

    	// Runs after the container is chosen because buildView's layout listener on older
    	// platforms resizes mQuestionIntact.
    	buildView(prompt, context);
    }
    
    /**
     * Constructor.
     * 
     * @param prompt
     * 	The form entry prompt of the question
     *  
     * @param context
     * 	Context of application
     * 
     * @param instancePath
     * 	Path of the form instance
     * 	
     * @param deep
     * 	The depth of the question
     */
    public TabletQuesionView(FormEntryPrompt prompt, Context context, String instancePath, int deep ){
    	super(context, instancePath);
    	
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tablet_question_view, this, true);
		
		if (prompt.getAction() < 0 && prompt.getDataType() != Constants.DATATYPE_SAVE_AND_SEND){
			mQuestionIntact = (LinearLayout)findViewById(R.id.question_intact);
		}else{
			mQuestionIntact = (LinearLayout)findViewById(R.id.question_intact_for_action);
			mQuestionIntact.setVisibility(View.VISIBLE);
			findViewById(R.id.question_intact).setVisibility(View.GONE);
		}
		
    	mQuestionIntact.setFocusable(true);
    	
    	// Fill the offset container with left shift(s)
		// Each level left shift time is relative to the depth of item
		LinearLayout offsetCnt = (LinearLayout) findViewById(R.id.offset_container);
    	mOffsetCntWidth = TabletCommonUtils.getInstance().addGroupView(getContext(), offsetCnt, 2, deep );
    	// Example: deep 0 keeps the width from addGroupView and the frame is narrowed by it; deep
    	// 2 resets it to 0 so the frame keeps the full padded screen width.
    	if ( deep > 0 ){
    		mOffsetCntWidth = 0;
    	}
    	buildView(prompt, getContext());
    }
    
    public TabletQuesionView(FormEntryPrompt prompt, Context context, String instancePath, int deep, boolean dummy ){
    	super(context, instancePath);
    	
    	// No layout is inflated and buildView is not called, so mQuestionIntact, formEntryPrompt
    	// and the widget stay null; only the index and the dummy flag are meaningful.
    	mFormIndex = prompt.getIndex();
    	bDummy = dummy;
    }
    
    public boolean isDummy(){
    	return bDummy;
    }
    
    public boolean containsQuestionIntact( View view ){
    	// Compares by identity, so it is true only for the exact container chosen in the
    	// constructor.
    	return mQuestionIntact == view;
    }
    
	@Override
    public FormIndex getFormIndex() {
		
		// Null until buildView or the dummy constructor has stored the prompt's index.
		return mFormIndex;
	}    
    
    /**
     * Fills the title, help and hint areas from the prompt, then adds either a label separator or
     * the answer widget, then sizes the frame; on platform levels below 11 it also hooks the
     * container layout.
     */
    public void buildView( FormEntryPrompt prompt, Context context ){
		formEntryPrompt = prompt;
		mFormIndex = prompt.getIndex();
		
		//##1 For Question Title shows on upper side, Question, Help Text and Image
		// control Image justification
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( 
				  	  	 LinearLayout.LayoutParams.WRAP_CONTENT,
				  	  	 LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// Compared case-insensitively; any other value keeps the default gravity and only logs,
		// and a null justification would throw here.
		if(prompt.getImageJustification().equalsIgnoreCase("left")){
			layoutParams.gravity = Gravity.LEFT;
		}else if(prompt.getImageJustification().equalsIgnoreCase("right")){
			layoutParams.gravity = Gravity.RIGHT;
		}else if(prompt.getImageJustification().equalsIgnoreCase("center")){
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		}else{
			Log.d(TAG, "buildView:NOT DEFINE");
		}
		
		// ########################################
		// For Question Title and HelpText
		TextView tQuestionText = (TextView) findViewById(R.id.question_text);
		// Title and help text share the same params so both line up on the chosen side.
		tQuestionText.setLayoutParams(layoutParams);
		TextView tHelpText = (TextView) findViewById(R.id.help_text);
		tHelpText.setLayoutParams(layoutParams);
		
		// Set the question text field.
		if( prompt.getDataType() != Constants.DATATYPE_PAGE_BREAK ) {
			TextView tv = (TextView) findViewById(R.id.question_text);
			tv.setHorizontallyScrolling(false);
			String s = reformatString(prompt.getLongText());
			if (prompt.isRequired()) {
				// Required questions get a red asterisk appended as HTML font markup, so a title
				// "Name" renders as "Name *" with the asterisk in red.
				String asterisk = "<font color=\"red\">*</font>";
				tv.setText(CommonUtils.getInstance().fromHtml(s + " " + asterisk));
			} else {
				tv.setText(CommonUtils.getInstance().fromHtml(s + " "));
			}
			if (tv.getText().toString().equals("")){
				tv.setVisibility(android.view.View.GONE);
			}

			// Set corresponding help text
			tv = (TextView) findViewById(R.id.help_text);
			tv.setHorizontallyScrolling(false);

			s = reformatString(prompt.getHelpText());
			// Help text is shown only when it is non-blank after trimming; whitespace-only help
			// hides the view.
			if ( !s.trim().equals("") ) {
				tv.setText(CommonUtils.getInstance().fromHtml(s + " "));
			} else {
				tv.setVisibility(android.view.View.GONE);
			}
			
			// Hint images are added only for prompts flagged for mobile display.
			if (prompt.isDisplayMobile()){
				AddHintImage(prompt);
			}
			
		} else {
				// if question is display-only, remove the question and help
				// text text views and the centering background
				(this.findViewById(R.id.question_text)).setVisibility(View.GONE);
				(this.findViewById(R.id.help_text)).setVisibility(View.GONE);
				(this.findViewById(R.id.question_intact)).setBackgroundDrawable(null);
		}
		
		// Setup GroupName as a seperator between groups
		if ( prompt.getDataType() == Constants.DATATYPE_LABEL) {
			
			TextView tv = (TextView) findViewById(R.id.question_text);
			
			// Labels become a section separator with no answer widget; the grey band appears only
			// when the label has text, and the title is stretched to full width with the
			// justification gravity.
			if( prompt.getLongText()!= null && !prompt.getLongText().equals("")) {
				tv.setBackgroundColor( getResources().getColor(R.color.solid_grey) );
			}
			
			LinearLayout.LayoutParams textLayout = 
				 					new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
			
			tv.setLayoutParams(textLayout);
			tv.setGravity( layoutParams.gravity );
			tv.setPadding(10, 5, 10, 5);	
			
			tv = (TextView) findViewById(R.id.help_text);
			tv.setPadding(10, 5, 10, 5);
			
			LinearLayout content = (LinearLayout) this.findViewById(R.id.question_container);
			content.setPadding(2, 2, 2, 2);
			
		} else {
			//##2 For Question Content, which is different from types of question
			// the widget is created according to the question's Data Type ( loading from xml form )
			LinearLayout answerContainer = (LinearLayout) this.findViewById(R.id.question_view_content);
			// The factory picks the widget from the prompt's data type; the casts to View below
			// need the returned widget to be a View.
			mTabletQuestionWidget = TabletWidgetFactory.createWidgetFromPromptForTablet( prompt, context, mInstancePath );
			// Save-and-send widgets go into a wrap-content container centred horizontally; other
			// widgets are added with the container's existing params.
			if( prompt.getDataType() == Constants.DATATYPE_SAVE_AND_SEND ){
				LinearLayout.LayoutParams mLayout = new LinearLayout.LayoutParams(
															    LinearLayout.LayoutParams.WRAP_CONTENT,
																LinearLayout.LayoutParams.WRAP_CONTENT);
				mLayout.gravity = Gravity.CENTER_HORIZONTAL;
				answerContainer.setLayoutParams(mLayout);
				answerContainer.addView( (View)mTabletQuestionWidget );
			}else{
				answerContainer.addView( (View)mTabletQuestionWidget );
			}
		}

		Activity activity = (Activity)context;
		FrameLayout viewFrame = (FrameLayout) findViewById( R.id.question_view_frame);
		int paddingLR = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_left) +
				 		(int)getResources().getDimension(R.dimen.inside_widget_container_padding_right);
		int newWidth = activity.getWindowManager().getDefaultDisplay().getWidth() - TabletCommonUtils.getInstance().toPixelUnits(activity,paddingLR);

		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
			   newWidth - mOffsetCntWidth,
			   LinearLayout.LayoutParams.WRAP_CONTENT);

		// Applies the frame width that setLayoutParamforViewFrame derives from the current screen
		// width.
		setLayoutParamforViewFrame();
		
		Log.i(TAG, "buildView OS version: " + Integer.valueOf( Build.VERSION.SDK ) );
		
		// Build.VERSION.SDK is a string, so it is parsed; the hook is added only below level 11
		// and only when question_container is a doFormsLinearLayout.
		if( Integer.valueOf( Build.VERSION.SDK).intValue() < 11 && findViewById(R.id.question_container) instanceof doFormsLinearLayout){

			((doFormsLinearLayout)findViewById(R.id.question_container)).setOnLayoutListener( new ScrollViewListener(){

					@Override
					public void onScrollChanged( int l, int t, int oldl, int oldt) {
					}

					@Override
					public void onLayout(boolean changed, int l, int t, int r, int b) {
						Log.i(TAG, "buildView question_container left:" + l +
											 ", right:" + r + 
											 ",bottom-top: " + (b-t));
						
						// Size is right minus left by bottom minus top; e.g. l=0, r=700, t=10,
						// b=210 gives a 700 by 200 container.
						final FrameLayout.LayoutParams mBorderLayout = new FrameLayout.LayoutParams(
								   (r - l),
								   (b - t)); 
						if( changed ){
							// Posting defers the params change until after the current layout pass
							// instead of changing layout from inside it; unchanged bounds skip it.
							mQuestionIntact.post(new Runnable(){
								  
								@Override
								public void run() {
									
									mQuestionIntact.setLayoutParams(mBorderLayout);
								}
							});
						}
					}
				}
			);
			
		}
	}
    
    /**
     * Adds a HintImageView to hint_image_container, using the same justification rules as
     * buildView, in two cases: an action prompt that does not use an image, or a read-only prompt
     * with a hint link. Otherwise nothing is added and hintImgV stays null.
     */
    private void AddHintImage(FormEntryPrompt prompt){
		Log.d(TAG, "AddHintImage: " + prompt.getDefaultText() + " ; Action:" + prompt.getAction() + " ; UseImage = " + prompt.isUseImage() + " ; ImageJustification: " + prompt.getImageJustification());
		
		// control Image justification
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( 
  	  	  	 LinearLayout.LayoutParams.WRAP_CONTENT,
  	  	  	 LinearLayout.LayoutParams.WRAP_CONTENT);

		if(prompt.getImageJustification().equalsIgnoreCase("left")){
			layoutParams.gravity = Gravity.LEFT;
		}else if(prompt.getImageJustification().equalsIgnoreCase("right")){
			layoutParams.gravity = Gravity.RIGHT;
		}else if(prompt.getImageJustification().equalsIgnoreCase("center")){
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		}
		
		LinearLayout bImg = (LinearLayout) findViewById(R.id.hint_image_container);
		if(prompt.getAction() >= 0 && !prompt.isUseImage()){
			bImg.setLayoutParams(layoutParams);
			hintImgV = new HintImageView(getContext(), prompt, true);
			mLayout = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
					  	LinearLayout.LayoutParams.WRAP_CONTENT);	
			bImg.setPadding(10, 5, 10, 5);
			bImg.addView( (View)hintImgV, mLayout);
		}else if(prompt.getHintLink() != null && prompt.isReadOnly()){
			bImg.setLayoutParams(layoutParams);
			
			hintImgV = new HintImageView(getContext(), prompt , true );
			// Uses the hint bitmap's width when positive, else wrap-content; e.g. a 320-pixel
			// bitmap gives a 320-pixel-wide slot.
			int iWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
			if( hintImgV.getHintBitmapWidth() > 0 ){
				iWidth = hintImgV.getHintBitmapWidth();
			}
			
			mLayout = new LinearLayout.LayoutParams(
						iWidth,
						LinearLayout.LayoutParams.WRAP_CONTENT);
			
			bImg.setPadding(10, 5, 10, 5);
			bImg.addView( (View)hintImgV, mLayout);
		}
	}
    
    @Override
    public void setOnClickListener( OnClickListener listener ){
    	// The hint image gets the listener only for action prompts that built one; save-and-send
    	// widgets are cast to TabletSaveAndSendWidget, so that data type must produce that class;
    	// the container gets the listener in every case.
    	if( this.formEntryPrompt.getAction() >= 0 && this.hintImgV != null ){
    		hintImgV.setOnClickListener(listener);
    	}
    	
    	if( this.formEntryPrompt.getDataType() == Constants.DATATYPE_SAVE_AND_SEND &&
    			mTabletQuestionWidget != null ){
    		((TabletSaveAndSendWidget)mTabletQuestionWidget).setOnClickListener(listener);
    	}
    	
    	mQuestionIntact.setOnClickListener(listener);
    }
    
    /**
     * Retrieve this question view layout
     * 
     * @return LinearLayout of this question
     */
    public View getIntactView(){
    	return mQuestionIntact ;
    }
    
	public void setAnswer(FormEntryPrompt prompt) {
		
		if ( null != mTabletQuestionWidget ){
			// No-op for labels, which create no widget.
			mTabletQuestionWidget.setAnswer(prompt);
		}
		
	}
	
	@Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
    }

    public void cleanUp(){
    	
    	if ( null != mTabletQuestionWidget ){
    		// Label views have no widget, so nothing is released for them.
    		mTabletQuestionWidget.cleanUp();	
    	}
    }

	@Override
	public void invalidate() {
		
		super.invalidate();
		
		// Sets the frame width again so it follows the display width read at this moment, such as
		// after rotation.
		setLayoutParamforViewFrame();
	}

	private void setLayoutParamforViewFrame(){
		Activity activity = (Activity)getContext();
		FrameLayout viewFrame = (FrameLayout) findViewById( R.id.question_view_frame);
		// Views without a frame keep their layout untouched.
		if( viewFrame != null ) {
			int iPaddingLeft = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_left);
			int iPaddingRight = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_right);
			int iScreenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
			int iPaddingLR =  iPaddingLeft + iPaddingRight;
			int iNewWidth =  iScreenWidth - iPaddingLR;
	
	
			// Example: screen 1280, paddings 20 and 20, offset 40 give iNewWidth 1240 and a frame
			// 1240 - 40 - 5 = 1195 pixels wide.
			LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
				   iNewWidth - mOffsetCntWidth - 5,
				   LinearLayout.LayoutParams.WRAP_CONTENT);
			Log.i(TAG, "setLayoutParamforViewFrame newWidth: " + iNewWidth  +
					", mOffsetCntWidth:" + mOffsetCntWidth + 
					", screenW:" + iScreenWidth + 
					", paddingLR: " + iPaddingLR );
	
			viewFrame.setLayoutParams(mParams);
		}		
	}
	
}
