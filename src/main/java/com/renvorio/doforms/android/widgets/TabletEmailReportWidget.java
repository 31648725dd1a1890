/*
 * Shows an email report answer either as a mail container with recipient and content fields or as
 * a plain answer text. The constructor looks up the views, sets the placeholder text, hides the
 * container and then calls setAnswer. showMail switches between the two, so exactly one of the
 * container or the answer text is visible.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renvorio.doforms.android.R;

import org.elrovex.core.model.data.EmailReportData;
import org.elrovex.form.api.FormEntryPrompt;

public class TabletEmailReportWidget extends RelativeLayout implements ITabletQuestionWidget {

	EditText mAnswerText;
	LinearLayout mMailContainer;
	private EditText mMailTo;
	private EditText mMailContent;
	
	public TabletEmailReportWidget(Context context) {
		super(context);
	}
	
	public TabletEmailReportWidget(Context context, FormEntryPrompt p) {
		
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tablet_email_report_widget, this, true);
		mAnswerText = ((EditText) (this.findViewById(R.id.answer_text)));
		// The placeholder set here is what setAnswer later compares against to decide that nothing
		// was entered.
		mAnswerText.setText(TabletStringWidget.EMPTY_SPACES);
		mMailContainer = (LinearLayout) this.findViewById(R.id.mail_container);
		mMailTo = (EditText) this.findViewById(R.id.email_to);
		mMailContent = (EditText) this.findViewById(R.id.email_content);
		showMail(false);
		setAnswer(p);
	}

	@Override
	public void cleanUp() {
	}

	@Override
	public void setAnswer(FormEntryPrompt p) {
		
		EmailReportData s = (EmailReportData) p.getAnswerValue();
		if (s != null) {
			
			// The mail is hidden when both parts are null, or when both are non-null and blank. A
			// null recipient with blank content does not match either case and goes on to show the
			// container.
			if(((s.getMailTo() == null) && (s.getMailContent() == null)) ||
					((s.getMailTo() != null) && (s.getMailTo().trim().equals("")) 
							&& (s.getMailContent() != null) && (s.getMailContent().trim().equals("")))){
				showMail(false);
			}else{	
				// Empty values are replaced by the placeholder, while whitespace-only values are
				// kept as they are.
				mMailTo.setText((s.getMailTo() == null || s.getMailTo().equals(""))?TabletStringWidget.EMPTY_SPACES:s.getMailTo());
				mMailContent.setText((s.getMailContent() == null || s.getMailContent().equals(""))?TabletStringWidget.EMPTY_SPACES:s.getMailContent());
				// In read-only mode each part is hidden when it is null or blank. When the form is
				// editable, only the content is forced visible, and the recipient keeps its
				// earlier visibility.
				if(p.isReadOnly()){
					if((s.getMailTo() == null) ||
							(s.getMailTo() != null) && (s.getMailTo().trim().equals(""))){
						mMailTo.setVisibility(View.GONE);
					}else{
						mMailTo.setVisibility(View.VISIBLE);
					}
					if((s.getMailContent() == null) ||
						(s.getMailContent() != null) && (s.getMailContent().trim().equals("")))
						{
						mMailContent.setVisibility(View.GONE);
					}else{
						mMailContent.setVisibility(View.VISIBLE);
					}
				}else{
					mMailContent.setVisibility(View.VISIBLE);
				}
				showMail(true);
			}
		}else{
			showMail(false);
		}
		
		// This runs after showMail, so in read-only mode an answer text still holding the
		// placeholder is hidden even if showMail has just made it visible.
		String s2 = mAnswerText.getText().toString();
		if (p.isReadOnly() && s2.equals(TabletStringWidget.EMPTY_SPACES)) {
			mAnswerText.setVisibility(View.GONE);
		}
	}
	
	private void showMail(boolean bShow){
		if(bShow){
			mMailContainer.setVisibility(View.VISIBLE);
			mAnswerText.setVisibility(View.GONE);
		}else{
			mMailContainer.setVisibility(View.GONE);
			mAnswerText.setVisibility(View.VISIBLE);
		}
	}

}
