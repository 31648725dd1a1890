/*
 * Form question view that only shows a save-and-send button from its layout and holds no answer,
 * so getAnswer returns null and the other question methods do nothing. Whoever builds the form
 * supplies the click action through setOnClickListener.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.R;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;

public class SaveAndSendWidget extends LinearLayout implements IQuestionWidget
{
   
    private Button mSaveAndSendButton;
   
    public SaveAndSendWidget(Context context)
    {
        super(context);
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.save_and_send_widget, this, true);
		mSaveAndSendButton = (Button) findViewById(R.id.save_and_send_button);
    }

	/**
	 * Redirects the listener to the inner button, so taps reach it and not the surrounding layout.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener mAdvanceLinkListener) {
		mSaveAndSendButton.setOnClickListener(mAdvanceLinkListener);		
	}
	
	public void clearAnswer() {
	}

	public IAnswerData getAnswer() {
		return null;
	}

	public void buildView(FormEntryPrompt prompt) {
		

	}

	public void setFocus(Context context) {
	}

	public void refresh(){
	}
}
