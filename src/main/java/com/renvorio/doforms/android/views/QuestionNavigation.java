/*
 * Shows the previous/next and up/down buttons of a question screen, plus a bottom-menu up/down
 * pair that only some layouts contain. refreshView sets visibility from the current form event and
 * from whether up and down targets exist. The bottom-menu methods check for their container first,
 * so they do nothing with layouts that lack it. On detach the buttons' background drawables are
 * cleared.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.renvorio.doforms.android.R;

import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.FormEntryController;

public class QuestionNavigation extends RelativeLayout {
	public QuestionNavigation(Context context) {
		super(context);

		// Add Buttons
		buildView();
	}

	public QuestionNavigation(Context context, AttributeSet attr) {
		super(context, attr);

		// Add Buttons
		buildView();
	}

	public QuestionNavigation(Context context, AttributeSet attr, int style) {
		super(context, attr, style);
		// Add Buttons
		buildView();
	}

	public void buildView() {
		// Inflate layout
		LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		layoutInflater.inflate(R.layout.question_navigation, this, true);
	}

	/**
	 * Prev is hidden only at the beginning of the form, and next only at the end while not in the
	 * score view; every other event shows both. INVISIBLE keeps a hidden button's space, so the
	 * remaining buttons do not shift.
	 */
	public void refreshView(int formEvent, boolean isCurrentScoreView, FormIndex upFormIndex, FormIndex downFormIndex) {
		if (formEvent == FormEntryController.EVENT_BEGINNING_OF_FORM) {
			findViewById(R.id.prev_button).setVisibility(View.INVISIBLE);
			findViewById(R.id.next_button).setVisibility(View.VISIBLE);
		} else if(!isCurrentScoreView && formEvent == FormEntryController.EVENT_END_OF_FORM) {
			//It is end of FormIndex (and not at the begin of scoringView)
			findViewById(R.id.prev_button).setVisibility(View.VISIBLE);
			findViewById(R.id.next_button).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.prev_button).setVisibility(View.VISIBLE);
			findViewById(R.id.next_button).setVisibility(View.VISIBLE);
		}
		// A null index means there is no question in that direction, so its button is hidden.
		if (upFormIndex != null && downFormIndex != null) {
			//Both Up and down button is visible
			findViewById(R.id.up_button).setVisibility(View.VISIBLE);
			findViewById(R.id.down_button).setVisibility(View.VISIBLE);
		} else if (upFormIndex != null) {
			//Only Up button is visible
			findViewById(R.id.up_button).setVisibility(View.VISIBLE);
			findViewById(R.id.down_button).setVisibility(View.INVISIBLE);
		} else if (downFormIndex != null) {
			//Only down button is visible
			findViewById(R.id.up_button).setVisibility(View.INVISIBLE);
			findViewById(R.id.down_button).setVisibility(View.VISIBLE);
		} else {
			//Not visible
			findViewById(R.id.up_button).setVisibility(View.INVISIBLE);
			findViewById(R.id.down_button).setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		Log.i("QuestionNavigation", "onDetachedFromWindow");
		super.onDetachedFromWindow();
		// Setting each background to null drops the button's reference to its drawable;
		// findViewById still finds the buttons because they stay children of this view.
		Button prevButton = (Button) findViewById(R.id.prev_button);
		prevButton.setBackgroundDrawable(null);
		Button nextButton = (Button) findViewById(R.id.next_button);
		nextButton.setBackgroundDrawable(null);
		Button upButton = (Button) findViewById(R.id.up_button);
		upButton.setBackgroundDrawable(null);
		Button downButton = (Button) findViewById(R.id.down_button);
		downButton.setBackgroundDrawable(null);
		if(findViewById(R.id.nav_bottom_menu_controlling_container) != null) {
			Button menuUpButton = (Button) findViewById(R.id.nav_bottom_menu_controlling_button_up);
			menuUpButton.setBackgroundDrawable(null);
			Button menuDownButton = (Button) findViewById(R.id.nav_bottom_menu_controlling_button_down);
			menuDownButton.setBackgroundDrawable(null);
		}
	}
	
	/**
	 * One listener serves both buttons, so it has to tell them apart by the view it receives.
	 */
	public void setMenuControllingButtonListener(View.OnClickListener listener) {
		if(findViewById(R.id.nav_bottom_menu_controlling_container) != null) {
			Button menuUpButton = (Button) findViewById(R.id.nav_bottom_menu_controlling_button_up);
			menuUpButton.setOnClickListener(listener);
			Button menuDownButton = (Button) findViewById(R.id.nav_bottom_menu_controlling_button_down);
			menuDownButton.setOnClickListener(listener);
		}
	}
	
	/**
	 * Shows exactly one of the pair, the up button when bUp is true and otherwise the down button;
	 * GONE frees the space of the other.
	 */
	public void refreshMenuControllingButtonListener(boolean bUp) {
		if(findViewById(R.id.nav_bottom_menu_controlling_container) != null) {
			if(bUp) {
				findViewById(R.id.nav_bottom_menu_controlling_button_up).setVisibility(View.VISIBLE);
				findViewById(R.id.nav_bottom_menu_controlling_button_down).setVisibility(View.GONE);			
			} else {
				findViewById(R.id.nav_bottom_menu_controlling_button_up).setVisibility(View.GONE);
				findViewById(R.id.nav_bottom_menu_controlling_button_down).setVisibility(View.VISIBLE);	
			}
		}
	}
}
