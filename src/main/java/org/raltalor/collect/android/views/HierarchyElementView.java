/*
 * Renders one row of a form-hierarchy list as a RelativeLayout whose content depends on the
 * element's type. The constructor passes control to one of three builders. Each builder inflates a
 * layout into this view, fills its texts and widens a text or frame to the display width minus two
 * padding dimensions. It then adds indentation to offset_container through
 * FormViewUtils.addGroupView, scaled by the element's form-index depth. Every builder casts the
 * context to Activity, so the view must be created with an Activity.
 */
package org.raltalor.collect.android.views;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.FormViewUtils;

import org.elrovex.core.model.Constants;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.logic.HierarchyElement;

public class HierarchyElementView extends RelativeLayout 
{
	private static final String TAG="HierarchyElementView";
	LinearLayout mQuestionIntact=null;
	private HierarchyElement mIt;
	private FormEntryModel mFormEntryModel;
	/**
	 * mFormEntryModel and mIt are stored before the switch because the builders read them instead
	 * of their parameters.
	 */
	public HierarchyElementView(Context context, HierarchyElement it)
	{
		super(context);
		mFormEntryModel = it.getFormEntryModel();
		mIt = it;
		// element type: 1 = question, 2 = repeat section header, 3 = repeat section end / item
		switch(it.getType())
		{
		case 1:
			buildView(it.getmEntryPrompt(), context, it);
			break;
		
		case 2:
			buildRepeatViewSection(context);
			break;
		case 3:
			buildRepeatViewSection2(context);
			break;
		default:
			// Any other type only logs, leaving the view with no inflated content.
			Log.d(TAG, "HierarchyElementView" + " - Type " + it.getType());

		}
		
	}
	
	public void setColor(int c)
	{
		setBackgroundColor(c);
	}
	
	

	
	/**
	 * Inflates question_view with this view as the attached parent, so the findViewById calls
	 * below search that inflated tree.
	 */
	public void buildView(final FormEntryPrompt prompt, Context context, HierarchyElement it)
	{
		LayoutInflater Li = (LayoutInflater)context.  
                getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		
		
		Li.inflate(R.layout.question_view, this, true);
		
		if(prompt.getDataType() != Constants.DATATYPE_PAGE_BREAK)
		{
			TextView tv = (TextView)findViewById(R.id.question_text);
			tv.setHorizontallyScrolling(false);
			// Required prompts get a red asterisk appended as HTML, so the primary text is also
			// parsed as HTML.
			if(prompt.isRequired())
			{
				String s = "<font color=\"red\">*</font>";
				tv.setText(CommonUtils.getInstance().fromHtml(it.getPrimaryText() + " " +s));
			}
			else
			{
				tv.setText(CommonUtils.getInstance().fromHtml(it.getPrimaryText()));
			}
			
			
			
			tv = (TextView)findViewById(R.id.value_text);
			tv.setHorizontallyScrolling(false);
			// A null, empty or whitespace-only secondary text hides value_text with GONE, so it
			// takes no space; otherwise a trailing space is appended.
			if(it.getSecondaryText() != null && !it.getSecondaryText().trim().equals(""))
			{
				tv.setText(it.getSecondaryText() + " ");
			}
			else
			{
				tv.setVisibility(View.GONE);
				
			}
		}
		else
		{
			// Page breaks show neither text and drop the question_intact background, leaving an
			// empty row apart from the indentation added below.
			findViewById(R.id.question_text).setVisibility(View.GONE);
			findViewById(R.id.value_text).setVisibility(View.GONE);
			findViewById(R.id.question_intact).setBackgroundDrawable(null);
		}
		
		
		// Labels stretch the question text to the full row width and add padding to both texts and
		// the container; this runs after the branch above, so it only restyles texts already
		// filled.
		if(prompt.getDataType() == Constants.DATATYPE_LABEL)
		{
			TextView title_tv = (TextView)findViewById(R.id.question_text);
			title_tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			title_tv.setPadding(10, 5, 10, 5);
			
			TextView val_tv = (TextView)findViewById(R.id.value_text);
			
			val_tv.setPadding(10, 5, 10, 5);
			
			LinearLayout l = (LinearLayout)findViewById(R.id.question_container);
			l.setPadding(2,2,2,2);
		}
		
		Activity a = (Activity)context;
		
		FrameLayout frame = (FrameLayout )findViewById(R.id.question_view_frame);
		int width = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_left) + (int)getResources().getDimension(R.dimen.inside_widget_container_padding_right);
		// Example: a 720 px display with left and right paddings of 16 px each gives a frame 688
		// px wide.
		width = a.getWindowManager().getDefaultDisplay().getWidth() - width;
		LinearLayout.LayoutParams mLayout = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
		frame.setLayoutParams(mLayout);
		
		LinearLayout offsetCnt = (LinearLayout)findViewById(R.id.offset_container);
		int deep = mIt.getFormIndex().getDepth();
		// Depth 1 adds no indentation; depth 3 adds kind 2 indentation for 2 levels, one fewer
		// than the depth.
		if(deep > 1)
		{
			FormViewUtils.getInstance().addGroupView(getContext(), offsetCnt, 2, deep - 1);
		}
		
	}
	
	
	private void buildRepeatViewSection(Context context)
	{
		LayoutInflater Li = (LayoutInflater)context.  
                getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		
		
		Li.inflate(R.layout.repeat_section_view, this, true);
		
		// The caption for the element's index supplies the section title and its multiplicity.
		FormEntryCaption fc = mFormEntryModel.getCaptionPrompt(mIt.getFormIndex());
		

		int deep = mIt.getFormIndex().getDepth();

		TextView tv = (TextView) findViewById(R.id.question_text);
		Activity a = (Activity)context;
		
		int width = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_left) + (int)getResources().getDimension(R.dimen.inside_widget_container_padding_right);
		width = a.getWindowManager().getDefaultDisplay().getWidth() - width;
		tv.setWidth(width);
		
		// Multiplicity is shown one higher, so multiplicity 0 appears as "(1)" and selects
		// indentation kind 3; later instances use kind 1, both at the full depth rather than depth
		// minus one.
		int mutiplicity = fc.getMultiplicity() + 1;
		tv.setText(fc.getLongText() + " (" + mutiplicity + ")");
		LinearLayout offsetCnt = (LinearLayout)findViewById(R.id.offset_container);
		if(mutiplicity == 1)
			FormViewUtils.getInstance().addGroupView(getContext(), offsetCnt, 3, deep);
		else
			FormViewUtils.getInstance().addGroupView(getContext(), offsetCnt, 1, deep);
	}
	
	
	private void buildRepeatViewSection2(Context context)
	{
		
		
		int deep = mIt.getFormIndex().getDepth();
		TextView tv;
		LayoutInflater Li = (LayoutInflater)context.  
                getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		// The end of a repeatable section gets the add-new layout; any other element here gets a
		// repeat item whose question text is hidden but still sized below.
		if(mIt.IsEndOfRepeatableSection())
		{
			Li.inflate(R.layout.repeat_add_new_view, this, true);
			tv = (TextView) findViewById(R.id.add_new_text);
		}
		else
		{
			Li.inflate(R.layout.repeat_question_view, this, true);
			tv = (TextView) findViewById(R.id.question_text);
			tv.setVisibility(View.GONE);
		}
		
		
		
		Activity a = (Activity)context;
		
		int width = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_left) + (int)getResources().getDimension(R.dimen.inside_widget_container_padding_right);
		width = a.getWindowManager().getDefaultDisplay().getWidth() - width;
		tv.setWidth(width);
		
		LinearLayout offsetCnt = (LinearLayout)findViewById(R.id.offset_container);
		// Both branches add kind 4 indentation at depth minus one; only the end row also gets the
		// element's click listener.
		if(mIt.IsEndOfRepeatableSection())
		{
			FormViewUtils.getInstance().addGroupView(getContext(), offsetCnt, 4, deep - 1);
			setNewRepeatOnClickListener(mIt.getNewRepeatOnClickListener());
		}
		else
		{	
			FormViewUtils.getInstance().addGroupView(getContext(), offsetCnt, 4, deep - 1);
		}
		
	}
	
	/**
	 * Does nothing when add_new_text is absent, which is the case unless the add-new layout was
	 * inflated. A null listener makes the text INVISIBLE, so it keeps its space, unlike the GONE
	 * used elsewhere; a non-null listener shows it and makes it clickable and focusable.
	 */
	public void setNewRepeatOnClickListener(View.OnClickListener l)
	{
		View tv = null;
		tv = findViewById(R.id.add_new_text);
		if(tv != null)
		{
			if(l != null)
			{
				tv.setVisibility(View.VISIBLE);
				tv.setClickable(true);
				tv.setFocusable(true);
				tv.setOnClickListener(l);
			}
			else
			{
				tv.setVisibility(View.INVISIBLE);
			}
		}
	}
	
   


}
