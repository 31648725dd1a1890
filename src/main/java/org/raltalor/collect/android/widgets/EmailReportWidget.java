/*
 * Collects a recipient list and message text for an email-report question in two text fields and
 * returns both together as EmailReportData. buildView loads a stored answer into the fields and,
 * for a read-only prompt, makes them unfocusable and hides whichever one is blank. setFocus picks
 * the field that still needs work: the recipients when blank or when the address check fails, else
 * the content when blank, else the recipients. It then shows the keyboard if that field can take
 * focus and hides it otherwise.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonUtils;

import org.elrovex.core.model.data.EmailReportData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;

public class EmailReportWidget extends LinearLayout implements IQuestionWidget{
	
	private static final String TAG = "EmailReportWidget";

	private EditText mMailTo;
	private EditText mMailContent;
	private View mFocus;
	public EmailReportWidget(Context context) {
		super(context);
		LayoutInflater mInflater =
			(LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.email_report_widget, this, true);
		mMailTo = (EditText) findViewById(R.id.email_to);
		mMailContent = (EditText) findViewById(R.id.email_content);
		// Only the recipients field is enlarged and allowed to wrap onto several lines.
		mMailTo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		mMailTo.setHorizontallyScrolling(false);
		mMailTo.setSingleLine(false);
	}

	@Override
	public void clearAnswer() {
		mMailTo.setText(null);
		mMailContent.setText(null);
	}

	@Override
	public IAnswerData getAnswer() {
		// Both fields are returned even when empty, so getAnswer never returns null; an untouched
		// widget yields two empty strings.
		EmailReportData itemsetData = new EmailReportData();
		itemsetData.setMailTo(mMailTo.getText().toString());
		itemsetData.setMailContent(mMailContent.getText().toString());
        return itemsetData;
	}
	
	public void buildView(FormEntryPrompt prompt) {
		// The stored answer is cast straight to EmailReportData; null leaves both fields as
		// inflated.
		EmailReportData itemsetSelections = (EmailReportData) prompt.getAnswerValue();
		
		if (itemsetSelections != null) {
			String suser = itemsetSelections.getMailTo();
			mMailTo.setText(suser);
			String spass = itemsetSelections.getMailContent();
			mMailContent.setText(spass);
        }
        if (prompt.isReadOnly()) {
            mMailTo.setBackgroundDrawable(null);
            mMailTo.setFocusable(false);
            mMailTo.setClickable(false);
            mMailContent.setBackgroundDrawable(null);
            mMailContent.setFocusable(false);
            mMailContent.setClickable(false);

			// In read-only mode a field that is null, empty or whitespace-only is hidden, so only
			// filled values show.
			if (itemsetSelections == null || itemsetSelections.getMailTo()==null || itemsetSelections.getMailTo().trim().equals(""))
			{
				mMailTo.setVisibility(View.GONE);
			} else {
				mMailTo.setVisibility(View.VISIBLE);
			}
			
			if (itemsetSelections == null || itemsetSelections.getMailContent()==null || itemsetSelections.getMailContent().trim().equals(""))
			{
				mMailContent.setVisibility(View.GONE);
			} else {
				mMailContent.setVisibility(View.VISIBLE);
			}

        }

	}

	@Override
	public void setFocus(Context context) {
		if (mMailTo.getText().toString().trim().equals("")) {
			mFocus = mMailTo;
		} else {
			// isValidEmails counts as passing only when it returns 0; any other result sends focus
			// back to the recipients.
			if (CommonUtils.getInstance().isValidEmails(mMailTo.getText().toString().trim())!=0)
			{
				mFocus = mMailTo; 
			} else {
				if (mMailContent.getText().toString().trim().equals("")) {
					mFocus = mMailContent;
				} else {
					mFocus = mMailTo;
				}
			}
		}
		mFocus.requestFocus();
		
		// A read-only field is not focusable, so the keyboard is hidden instead of shown.
		if (mFocus.isFocusable())
		{
			InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(mFocus,0);
		} else {
			InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(mFocus.getWindowToken(), 0);
		}

	}

	/**
	 * True only when both fields can take focus, which buildView switches off for read-only
	 * prompts.
	 */
	public boolean isEmailFocusable() {
		return mMailContent.isFocusable() && mMailTo.isFocusable();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
