/*
 * Value object for one hierarchy row, filled by one of three constructors according to the row
 * type. The repeat-end flag and the [Add new] listener are set afterwards by whoever builds the
 * list, and stay false and null until then.
 */
package org.raltalor.collect.android.logic;

import android.graphics.drawable.Drawable;
import android.view.View;

import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * One row of the form hierarchy list. Type 1 is a question, 2 the header of a repeat instance and
 * 3 the end of a repeat, which offers [Add new] when it is the end of a repeatable section.
 */
public class HierarchyElement {

	private String mPrimaryText;
	private String mSecondaryText;
	/**
	 * One of 1, 2 or 3 as the class comment describes; nothing here checks the value.
	 */
	private int mType;
	private FormIndex mFormIndex;
	private FormEntryPrompt mEntryPrompt;
	private FormEntryModel mFormEntryModel;
	private boolean mIsEndOfRepeatableSection = false;
	private View.OnClickListener mNewRepeatOnClickListener;

	/**
	 * A question row; the list draws no icon or colour of its own, so those two are not kept.
	 */
	public HierarchyElement(String primaryText, String secondaryText, Drawable icon, int color, int type,
			FormIndex formIndex, FormEntryPrompt entryPrompt) {
		mPrimaryText = primaryText;
		mSecondaryText = secondaryText;
		mType = type;
		mFormIndex = formIndex;
		mEntryPrompt = entryPrompt;
	}

	/**
	 * Repeat row with a caption: keeps the model instead of a prompt, so getmEntryPrompt and
	 * getSecondaryText return null.
	 */
	public HierarchyElement(String primaryText, int type, FormIndex formIndex, FormEntryModel model) {
		mPrimaryText = primaryText;
		mType = type;
		mFormIndex = formIndex;
		mFormEntryModel = model;
	}

	/**
	 * Repeat row without text: getPrimaryText and getSecondaryText both return null.
	 */
	public HierarchyElement(int type, FormIndex formIndex, FormEntryModel model) {
		mType = type;
		mFormIndex = formIndex;
		mFormEntryModel = model;
	}

	public int getType() {
		return mType;
	}

	public FormIndex getFormIndex() {
		return mFormIndex;
	}

	public String getPrimaryText() {
		return mPrimaryText;
	}

	public String getSecondaryText() {
		return mSecondaryText;
	}

	/**
	 * Null for rows made by the two repeat constructors.
	 */
	public FormEntryPrompt getmEntryPrompt() {
		return mEntryPrompt;
	}

	/**
	 * Null for a question row.
	 */
	public FormEntryModel getFormEntryModel() {
		return mFormEntryModel;
	}

	public boolean IsEndOfRepeatableSection() {
		return mIsEndOfRepeatableSection;
	}

	public void setIsEndOfRepeatableSection(boolean isEnd) {
		mIsEndOfRepeatableSection = isEnd;
	}

	/**
	 * Null until setNewRepeatOnClickListener is called.
	 */
	public View.OnClickListener getNewRepeatOnClickListener() {
		return mNewRepeatOnClickListener;
	}

	public void setNewRepeatOnClickListener(View.OnClickListener l) {
		mNewRepeatOnClickListener = l;
	}
}
