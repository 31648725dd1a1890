/*
 * Builds one horizontal row of a score-card table from a select prompt: either a header row of
 * choice captions or an answer row of centered radio buttons (select one) or checkboxes (select
 * multi), optionally followed by a comment column. buildView lays out the children and reads the
 * prompt's stored answer, setAnswer reloads an answer into existing controls, and getAnswer turns
 * the current checks back into answer data. Choice changes fan out through an inner listener
 * collection, while comment edits go to a single comment listener when the edit box loses focus.
 * The isSettingAnswer flag keeps checks made by code from being reported as user changes.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renvorio.doforms.android.R;

import java.util.ArrayList;
import java.util.Vector;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;

public class ScoreCardView extends RadioGroup {

    private final String tag = "ScoreCardView";
    /**
     * Checkboxes get id 100 + choice index (100, 101, 102 for three choices) so getAnswer can find
     * each one with findViewById; radio buttons use the bare choice index instead.
     */
    private static final int CHECKBOX_ID = 100;

    /**
     * Choices in display order; a radio button's id and a choice control's child index are both
     * positions in this vector.
     */
    Vector<SelectChoice> mItems;
    /**
     * Index of the choice loaded from the stored answer, or -1 when none; the radio listener uses
     * it to restore that choice on read-only prompts.
     */
    private int mRadioChecked = -1;
    private FormIndex mFormIndex=null;
    private FormEntryPrompt mFormEntryPrompt = null;
    private int mScoreCardType = 0; //Control type of the prompt: 2 is select one (radio buttons), 3 is select multi (checkboxes)
    
    /**
     * true is the bHeader value that builds a caption row; false builds an answer row.
     */
    public static boolean HEADER_ROW = true;
    public static boolean QUESTION_ROW = false;
    
    private doFormsEditText mCommentEditText = null;
    
    /**
     * True only while setAnswer runs, so checks it makes are not passed on to the change
     * listeners.
     */
    private boolean isSettingAnswer = false;

    public ScoreCardView(Context context, FormEntryPrompt prompt, FormEntryPrompt commentPrompt, boolean bHeader) {
    	super(context);
    	buildView(prompt, commentPrompt, bHeader);
	} 
    
    /**
     * Listeners passed here are dropped, so a click on the row itself never reaches a caller.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        //Do nothing
    }
    
    @Override
    public void setSelected(boolean selected) {
       super.setSelected(selected);
    }
    
    public boolean isRelevant() {
    	// Relevance is read from the prompt's form element, which must be a TreeElement or the
    	// cast fails.
    	TreeElement elm = (TreeElement) mFormEntryPrompt.getFormElement();
    	return elm.isRelevant();
    }
    
    /**
     * Called from the constructor; in a header row each choice becomes a caption cell, otherwise a
     * control, and the comment column is always added after the choices. The control type read
     * from the prompt picks the branch, and any other type adds no children.
     */
    public void buildView(FormEntryPrompt prompt, FormEntryPrompt commentPrompt, boolean bHeader) {
        mFormEntryPrompt = prompt;
        setOrientation(LinearLayout.HORIZONTAL); 

        mItems = prompt.getSelectChoices();
        mFormIndex=prompt.getIndex();
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        mScoreCardType = prompt.getControlType();
        
        
        // Without choices the row stays empty and no change listener is attached.
        if (prompt.getSelectChoices() == null){
            return;
        }
        
        String s;
                 
        if (mScoreCardType == 2){
            s = null;
            
                // s stays null when there is no answer, so no button matches below because
                // equals(null) is false.
                if (prompt.getAnswerValue() != null) {
                    s = ((Selection) prompt.getAnswerValue().getValue()).getValue();
                }

                //Add radio button
                for (int i = 0; i < mItems.size(); i++) {
                	// Header cells use the same inflated layout for every choice and carry only
                	// the caption, so header rows hold no answer.
                	if (bHeader){
                		TextView h = (TextView) li.inflate(
    							R.layout.tablet_fixed_table_scorecard_cell_header, null, true);
                		h.setText(mItems.get(i).getCaption());
                		h.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                		addView(h);
                	}
                	else {
	                	RadioButtonCenter r = new RadioButtonCenter(getContext(), null);
	                    // The id equals the choice index, which lets getAnswer map
	                    // getCheckedRadioButtonId straight back into mItems.
	                    r.setId(i); //sets the ID so that we can test it later
	                    r.setEnabled(!prompt.isReadOnly());
	                    r.setFocusable(!prompt.isReadOnly());
	                    
	                    addView(r);

	                    // Checking after addView lets the RadioGroup record this button as its
	                    // checked child.
	                    if (mItems.get(i).getValue().equals(s)) {
	                        r.setChecked(true);
	                        mRadioChecked = i;
	                    }

	                    r.setEnabled(!prompt.isReadOnly());
                	}
                }
                // Appended last so the choice controls keep child indices 0 to n-1, which
                // setAnswer relies on when it indexes mItems by child position.
                addCommentColumn(li, commentPrompt, bHeader);                

                // Attached only after the initial checks above, so loading the stored answer does
                // not notify anyone.
                setOnCheckedChangeListener(
                        new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                Log.i(tag, "onCheckedChanged RadioGroup:mFormIndex:" + String.valueOf(mFormIndex) + ", isSettingAnswer: " + isSettingAnswer);
                                
                                // On a read-only prompt any change is undone by re-checking the
                                // loaded choice; when none was loaded (-1) nothing is restored.
                                if (mRadioChecked != -1 && prompt.isReadOnly()) {
                                	check(mRadioChecked);
                                }

                                
                                // The flag is tested now, at change time, so changes made during
                                // setAnswer are filtered even though the notification itself is
                                // posted to run later on the handler's thread.
                                if(!isSettingAnswer){                                	
                    	        	Handler mHandler = new Handler();
                    				mHandler.post(new Runnable(){
                    					@Override 
                    					public void run() {
                    						listenerScoreCardCollector.onCheckedChanged(ScoreCardView.this);
                    					}
                    				});
                                }
                            }
                        }
                );
                
                
                    
        } else if (mScoreCardType == 3) {
        	// An absent answer leaves an empty vector, so every checkbox starts unchecked.
        	Vector ve = new Vector();

            if (prompt.getAnswerValue() != null) {
                ve = (Vector) prompt.getAnswerValue().getValue();
            }
        	
            for (int i = 0; i < mItems.size(); i++) {
            	
            	if (!bHeader){
            		CheckBoxCenter c = new CheckBoxCenter(getContext(), null);
                    
            		c.setId(CHECKBOX_ID + i);
            		c.setEnabled(!prompt.isReadOnly());
            		c.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    
                    // A choice is checked if its value equals the value of any stored Selection;
                    // the first match ends the search.
                    for (int vi = 0; vi < ve.size(); vi++) {
                        if (mItems.get(i).getValue().equals(((Selection) ve.elementAt(vi)).getValue())) {
                            c.setChecked(true);
                            break;
                        }
                    }                    
                                        
                    // Registered after the initial setChecked so the loaded answer is not
                    // reported; unlike the radio path, this notifies synchronously.
                    c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Log.i(tag, "onCheckedChanged Checkbox:mFormIndex:" + String.valueOf(mFormIndex) + ", isSettingAnswer: " + isSettingAnswer);
                            
                            
                            if (!isSettingAnswer){
                            	listenerScoreCardCollector.onCheckedChanged(ScoreCardView.this);
                            }
                        }
                    });                    
                    
                    
                    addView(c);
            	} else {
            		TextView h = (TextView) li.inflate(
							R.layout.tablet_fixed_table_scorecard_cell_header, null, true);
            		h.setText(mItems.get(i).getCaption());
            		h.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            		addView(h);                            		
            	}
            }
            addCommentColumn(li, commentPrompt, bHeader);                
        }
    }

	/**
	 * Adds nothing when commentPrompt is null. A header row gets a caption cell from the
	 * score_card_comment string, and an answer row gets an edit box bound to the comment prompt's
	 * index and current answer text.
	 */
	private void addCommentColumn(LayoutInflater li, FormEntryPrompt commentPrompt, boolean bHeader) {
			
            if (commentPrompt != null){
        		if (bHeader){
            		//Add the comment column header
            		TextView h = (TextView) li.inflate(
							R.layout.tablet_fixed_table_scorecard_cell_header, null, true);
            		h.setText(getContext().getResources().getString(R.string.score_card_comment));
            		h.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            		addView(h);            		
            	} else {
            		//Add the comment text box
            		mCommentEditText = (doFormsEditText) li.inflate(
                			R.layout.tablet_fixed_table_edit_cell, null, true);
            		mCommentEditText.setFormIndex(commentPrompt.getIndex());
            		mCommentEditText.setText(commentPrompt.getAnswerText());
            		
            		mCommentEditText.setOnFocusChangeListener(new OnFocusChangeListener(){
            			@Override
            			public void onFocusChange(View v, boolean hasFocus){
            		        Log.i(tag, "buildScoreCard onFocusChange v:" + v +": focus:" + hasFocus);            		    
            		         
            		        // The comment is reported only when focus leaves the box, so typing
            		        // alone sends nothing.
            		        if (!hasFocus){
            		        	listenerCommentChange.onCommentChanged((doFormsEditText)v);
            		        }				        		         
            			}
            		});
            		
            		mCommentEditText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            		addView(mCommentEditText);            		
            		
            		// A read-only comment still shows its text but cannot be clicked or focused.
            		if (commentPrompt.isReadOnly()) {
            		    mCommentEditText.setClickable(false);
            		    mCommentEditText.setFocusable(false);
            		}
            	}
            }
	}
    
    public doFormsEditText getCommentEditText(){
    	return mCommentEditText;
    }

    /**
     * Fills in the checkboxes or radio buttons with previous answer.
     *
     * @param prompt
     */
    public void setAnswer(FormEntryPrompt prompt) {
    	
    	// Raised before any check changes so the radio and checkbox listeners skip notification
    	// until the end of this method.
    	isSettingAnswer = true;
    	mItems = prompt.getSelectChoices();
    	
	    if (mScoreCardType == 2){
            String s = null;
            if (prompt.getAnswerValue() != null) {
                s = ((Selection) prompt.getAnswerValue().getValue()).getValue();
            }
	    	
	        // mRadioChecked is reset before clearCheck so the read-only branch in the listener
	        // finds -1 and does not restore the old choice when clearCheck fires it.
	        mRadioChecked = -1;
	        clearCheck();
	        for (int i = 0; i < this.getChildCount(); i++) {
	            if (this.getChildAt(i) instanceof RadioButton) {
	                RadioButton r = (RadioButton) this.getChildAt(i);
	                // Uses the child index as the choice index, which holds because the choice
	                // buttons are the first children in mItems order.
	                if (mItems.get(i).getValue().equals(s)) {
	                	r.setChecked(true);
	                    mRadioChecked = i;
	                    
	                }                    
	            }
	        }  	        
	        
	    } else if (mScoreCardType == 3) {
            Vector ve = new Vector();

            if (prompt.getAnswerValue() != null) {
                ve = (Vector) prompt.getAnswerValue().getValue();
            }
            for (int i = 0; i < this.getChildCount(); i++) {
                if (this.getChildAt(i) instanceof CheckBox) {
                    CheckBox c = (CheckBox) this.getChildAt(i);
                    // Every checkbox is cleared first, so choices missing from the new answer end
                    // up unchecked.
                    c.setChecked(false);
                    for (int vi = 0; vi < ve.size(); vi++) {
                        if (mItems.get(i).getValue().equals(((Selection) ve.elementAt(vi)).getValue())) {
                            c.setChecked(true);
                            
                            break;
                        }
                    }
                }
            }
	    }
	    isSettingAnswer = false;
    }

    public void cleanUp() {
    }

    /**
     * Builds answer data from the current checks and returns null when nothing is selected or the
     * control type is neither 2 nor 3.
     */
    public IAnswerData getAnswer() {
        if (mScoreCardType == 2) {
            // The checked id is the choice index: with choices a, b, c and the second one checked,
            // i is 1 and the answer is a Selection of b.
            int i = getCheckedRadioButtonId();
            if (i == -1) {
                return null;
            } else {
                String s = mItems.elementAt(i).getValue();
                return new SelectOneData(new Selection(s));
            }
        }
        else if (mScoreCardType == 3) {
            Vector<Selection> vc = new Vector<Selection>();

            for (int i = 0; i < mItems.size(); i++) {
            	// Looks each checkbox up by the id offset set in buildView, visiting choices in
            	// mItems order, so the result lists selections in display order.
            	CheckBox c = (CheckBox) findViewById(CHECKBOX_ID + i); 
            	if (c.isChecked()) {
            		vc.add(new Selection(mItems.get(i).getValue()));
            	}
            }

            // No checked boxes gives null rather than an empty SelectMultiData.
            if (vc.size() == 0) {
                return null;
            } else {
                return new SelectMultiData(vc);
            }
        }
        else {
            return null;
        }
    }

	public FormIndex getFormIndex() {
		return mFormIndex;
	}
	
	public void setFormIndex(FormIndex mFormIndex) {
		this.mFormIndex = mFormIndex;
	}
	
    /**
     * Checkbox that paints its own button drawable centered in its full bounds instead of at the
     * default left-aligned position.
     */
    private class CheckBoxCenter extends CheckBox {
        
        Drawable buttonDrawable;        

        public CheckBoxCenter(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Reads the drawable at index 1 of the CompoundButton styleable, then makes the
            // built-in button transparent so only the centered copy in onDraw is visible.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompoundButton, 0, 0);
            buttonDrawable = a.getDrawable(1);
            setButtonDrawable(R.color.transparent);
        }
        
        @Override
        protected void onDraw(Canvas canvas){
          super.onDraw(canvas);
          
            if (buttonDrawable != null) {
                // Copying the view's drawable state makes the painted drawable show checked,
                // pressed or disabled the same way the hidden default would.
                buttonDrawable.setState(getDrawableState());
                final int height = buttonDrawable.getIntrinsicHeight();
                
                // Center the button drawable vertically and horizontally
                int y = (getHeight() - height) / 2;
                
                final int width = buttonDrawable.getIntrinsicWidth();
                
                // Centering example: an 80-pixel-wide view and a 32-pixel-wide drawable give x =
                // 24, leaving 24 pixels on each side.
                int x = (getWidth() - width) / 2;
                buttonDrawable.setBounds(x, y, x + width, y + height);
                buttonDrawable.draw(canvas);
            }
        }
    }    
    
    /**
     * Radio button with the same centered drawing as CheckBoxCenter: it reads the same styleable
     * drawable, hides the default button and paints the drawable in the middle.
     */
    private class RadioButtonCenter extends RadioButton {
        
        Drawable buttonDrawable;        

        public RadioButtonCenter(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompoundButton, 0, 0);
            buttonDrawable = a.getDrawable(1);
            setButtonDrawable(R.color.transparent);
        }
        
        @Override
        protected void onDraw(Canvas canvas){
          super.onDraw(canvas);
          
            if (buttonDrawable != null) {
                buttonDrawable.setState(getDrawableState());
                final int height = buttonDrawable.getIntrinsicHeight();
                
                // Center the button drawable vertically and horizontally
                int y = (getHeight() - height) / 2;
                
                final int width = buttonDrawable.getIntrinsicWidth();
                
                int x = (getWidth() - width) / 2;
                buttonDrawable.setBounds(x, y, x + width, y + height);
                buttonDrawable.draw(canvas);
            }
        }
    }   
    	/**
    	 * onCheckedChanged reports a choice change on the whole row; onCommentChanged passes the
    	 * comment box that just lost focus.
    	 */
    	public interface OnScoreCardChangeListener {
    		void onCheckedChanged(ScoreCardView scoreCardWidget);
    		void onCommentChanged(doFormsEditText editTextComment);
    	}
    	
    	
    	/**
    	 * Inner class, so each row owns its own collection; it forwards choice changes to every
    	 * registered listener in the order they were added.
    	 */
    	public class OnScoreCardChangeListenerCollection implements 
    	OnScoreCardChangeListener{
    		private ArrayList<OnScoreCardChangeListener> listeners = new ArrayList<OnScoreCardChangeListener>();
    		
    		public void addScoreCardChangeListener(OnScoreCardChangeListener listener){
    			listeners.add(listener);
    		}
    		
        	@Override
        	public void onCheckedChanged(ScoreCardView scoreCardWidget){
        		for (OnScoreCardChangeListener l : listeners){
        			l.onCheckedChanged(scoreCardWidget);
        		}
        	}
        	
        	/**
        	 * Empty on purpose, as comment changes go to listenerCommentChange and never through
        	 * this collection.
        	 */
        	@Override
        	public void onCommentChanged(doFormsEditText editTextComment){        		
        	}
    	}
    	    	
    	/**
    	 * Single listener for comment edits, set by setOnScoreCardCommentChangeListener and called
    	 * from the comment box's focus handler.
    	 */
    	OnScoreCardChangeListener listenerCommentChange; 
    	private OnScoreCardChangeListenerCollection listenerScoreCardCollector = new OnScoreCardChangeListenerCollection();
    	
    	/**
    	 * Appends rather than replaces, so a listener added twice is called twice for each change.
    	 */
    	public void setOnScoreCardChangeListener(OnScoreCardChangeListener listener){
    		listenerScoreCardCollector.addScoreCardChangeListener(listener);
    	}

    	/**
    	 * Replaces any earlier comment listener; only the last one set is notified.
    	 */
    	public void setOnScoreCardCommentChangeListener(OnScoreCardChangeListener listener){
    		listenerCommentChange = listener;
    	}    	
 
 }
