/*
 * A text input that remembers which form index it edits and turns its contents into an answer
 * value. The contents are trimmed, and the result is null when only whitespace was typed. After
 * the base class handles a context-menu paste, the view takes focus if it did not already have it.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;

public class doFormsEditText extends EditText {
	private static final String TAG = "doFormsEditText";
	
	private FormIndex mFormIndex = null;

	public doFormsEditText(Context context) {
		super(context);
	}

	public doFormsEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public doFormsEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FormIndex getFormIndex() {
		return mFormIndex;
	}
	
	public void setFormIndex(FormIndex formIndex) {
		mFormIndex = formIndex;
	}
	
	/**
	 * The text is trimmed both for the emptiness test and for the stored value, so "  ab " yields
	 * a StringData of "ab" and "   " yields null.
	 */
	public IAnswerData getAnswer() {
		String s = getText().toString();
		if(s != null && !s.trim().equals(""))
			return new StringData(s.trim());
		else
			return null;
	}
	
	@Override
	public boolean onTextContextMenuItem(int id) {
        // The paste is performed by super first, and the value returned is whatever super
        // reported, whatever the focus handling does.
        boolean consumed = super.onTextContextMenuItem(id);
        
		switch (id) {
        case android.R.id.paste:
            Log.i(TAG, "onTextContextMenuItem PASTE focus: " + isFocused());
            if(!isFocused()) {
            	requestFocus();
            }
            break;
        }
   
        return consumed;
    }
}
