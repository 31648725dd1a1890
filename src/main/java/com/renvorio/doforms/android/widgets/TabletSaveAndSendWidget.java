/*
 * Hosts a single save-and-send button that is given the form prompt. The widget holds no answer,
 * so the answer, view, refresh, focus and cleanup methods do nothing, and getAnswer returns null.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.views.doFormsButton;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;

public class TabletSaveAndSendWidget extends LinearLayout implements ITabletQuestionWidget{

	private doFormsButton mSaveAndSendButton;
	
	public TabletSaveAndSendWidget(Context context, FormEntryPrompt prompt) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tablet_save_and_send_widget, this, true);
		mSaveAndSendButton = ((doFormsButton) findViewById(R.id.save_and_send_button));
		// The prompt is attached only when the inflated layout provides the button.
		if(mSaveAndSendButton != null){
			mSaveAndSendButton.setFormEntryPrompt(prompt);
		}
	}
	
	/**
	 * Clicks on both the layout and the button go to the same listener. The button must exist by
	 * the time this is called.
	 */
	public void setOnClickListener(View.OnClickListener listener) {
		super.setOnClickListener(listener);
		mSaveAndSendButton.setOnClickListener(listener);
    }
	
	
	public void clearAnswer() {
	}

	/**
	 * There is no answer data, so callers always receive null.
	 */
	public IAnswerData getAnswer() {
		return null;
	}

	@Override
	public void setAnswer(FormEntryPrompt p) {
		
	}

	public void buildView(FormEntryPrompt prompt) {
		
	}

	public void refresh() {
		
	}

	@Override
	public void cleanUp() {
		
	}

	public void setFocus(Context context) {
		
	}	
	
}
