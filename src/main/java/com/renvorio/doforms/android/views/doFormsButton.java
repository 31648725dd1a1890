/*
 * A Button that holds one FormEntryPrompt reference, read and written through its accessor pair;
 * the constructors only forward to Button.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import org.elrovex.form.api.FormEntryPrompt;

public class doFormsButton extends Button {
	/**
	 * Null until setFormEntryPrompt is called, since no constructor sets it.
	 */
	private FormEntryPrompt formEntryPrompt;

	public doFormsButton(Context context) {
		super(context);
	}

	public doFormsButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public doFormsButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FormEntryPrompt getFormEntryPrompt() {
		return formEntryPrompt;
	}

	public void setFormEntryPrompt(FormEntryPrompt formEntryPrompt) {
		this.formEntryPrompt = formEntryPrompt;
	}
	
}
