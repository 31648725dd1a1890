/*
 * Built one of two ways: the plain constructor followed by buildView for a single-question page,
 * or the table constructor, which makes a cell at once. Either way the prompt and widget are kept.
 * The answer, clear, focus and binary calls delegate to the widget, so one of the two must have
 * run first.
 */
package org.raltalor.collect.android.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.LookupUtils;
import com.renvorio.doforms.android.views.HintImageView;

import java.util.Hashtable;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.condition.Lookup;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.widgets.AutoCompleteWithBarcodeWidget;
import org.raltalor.collect.android.widgets.EmailReportWidget;
import org.raltalor.collect.android.widgets.IBinaryWidget;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.IQuestionWidget;
import org.raltalor.collect.android.widgets.LookupWidget;
import org.raltalor.collect.android.widgets.NFCWidget;
import org.raltalor.collect.android.widgets.StringWidget;
import org.raltalor.collect.android.widgets.WidgetFactory;

/**
 * One question: its text, help text, hint image and the widget that takes the answer. Subclasses
 * (the tablet's rows) inflate their own layout into it.
 */
public class QuestionView extends LinearLayout {

	/**
	 * Told when a widget inside a form-view cell changes or is pressed.
	 */
	public static interface OnQuestionViewChangeListener {
		void onEditTextChanged(QuestionView questionView);

		void onCheckedChanged(QuestionView questionView);

		void onButtonClicked(QuestionView questionView);
	}

	/**
	 * Passed on to every widget the factories build.
	 */
	protected String mInstancePath;
	/**
	 * Null until buildView runs; holds the widget's full-width, content-height parameters.
	 */
	protected LinearLayout.LayoutParams mLayout;
	private IQuestionWidget mQuestionWidget;
	private FormEntryPrompt mPrompt;
	private FormIndex mFormIndex;
	private HintImageView mHintView;

	public QuestionView(Context context, String instancePath) {
		super(context);
		mInstancePath = instancePath;
		setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * A table cell: the widget built for the table, added as a direct child.
	 */
	public QuestionView(Context context, FormEntryPrompt prompt, String instancePath, OnQuestionViewChangeListener listener) {
		this(context, instancePath);
		setFormEntryPrompt(prompt);
		// The table listener goes to the widget, which reports edits, checks and presses through
		// it.
		mQuestionWidget = WidgetFactory.createWidgetFromPromptForTable(context, prompt, this, instancePath, listener);
		// table widgets build themselves in their constructors
		if (!(mQuestionWidget instanceof IFormViewQuestionWidget)) {
			// Any other widget needs buildView run here, or the cell would stay empty.
			mQuestionWidget.buildView(prompt);
		}
		// Added without layout parameters, so the cell's defaults apply.
		addView((View) mQuestionWidget);
	}

	/**
	 * The single question: text (with a red asterisk when required), help text, hint image or
	 * action button, and the widget.
	 */
	public void buildView(FormEntryPrompt prompt) {
		setFormEntryPrompt(prompt);
		// Attached to this view, so findViewById finds the layout's text views; calling buildView
		// a second time would add another copy.
		LayoutInflater.from(getContext()).inflate(R.layout.question_widget, this, true);
		TextView tv = (TextView) findViewById(R.id.question_text);
		String s = reformatString(prompt.getLongText());
		if (prompt.isRequired()) {
			// HTML markup that fromHtml below turns into a red asterisk, so "Name" becomes "Name"
			// followed by a red *.
			s += " <font color=\"red\">*</font>";
		}
		tv.setText(CommonUtils.getInstance().fromHtml(s));
		tv = (TextView) findViewById(R.id.help_text);
		s = reformatString(prompt.getHelpText());
		// Help text that is only whitespace counts as none and hides the line.
		if (s.trim().equals("")) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setText(CommonUtils.getInstance().fromHtml(s));
		}
		String hint = prompt.getHintLink();
		// A non-negative action or a non-blank hint link adds the hint view, which sits above the
		// widget because it is added first.
		if (prompt.getAction() >= 0 || (hint != null && !hint.trim().equals(""))) {
			mHintView = new HintImageView(getContext(), prompt);
			addView(mHintView);
		}
		mQuestionWidget = WidgetFactory.createWidgetFromPrompt(prompt, getContext(), mInstancePath);
		// a lookup question gets its table, its filters and the questions it fills, as LookupWidget takes them
		if (mQuestionWidget instanceof AutoCompleteWithBarcodeWidget && !prompt.isUseCheckList()
				&& CommonUtils.getInstance().isValidLookup(getContext(), prompt.getLookup())) {
			Lookup lu = prompt.getLookup();
			// The field list string is parsed into a hashtable, from which the tree elements to be
			// filled are also derived.
			Hashtable<String, String> fields = LookupUtils.getInstance().getFieldListHash(lu.fieldList);
			((AutoCompleteWithBarcodeWidget) mQuestionWidget).setPopulateCSVData(lu.lookupTable, lu.lookupField, fields,
					LookupUtils.getInstance().getPopulateTreeElements(fields));
		}
		mLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Added last, so it always sits below the texts and the hint view.
		addView((View) mQuestionWidget, mLayout);
	}

	public void setActionOnClickListener(View.OnClickListener listener) {
		// Does nothing unless buildView added a hint view, so call it after buildView.
		if (mHintView != null) {
			mHintView.setActionOnClickListener(listener);
		}
	}

	/**
	 * Display cleanup of prompt text: never null, line breaks as HTML breaks.
	 */
	protected String reformatString(String s) {
		if (s == null) {
			return "";
		}
		// "\r\n" is replaced first, so "a\r\nb" becomes "a<br/>b" rather than two breaks.
		return s.replace("\r\n", "<br/>").replace("\n", "<br/>");
	}

	public void setFormEntryPrompt(FormEntryPrompt prompt) {
		mPrompt = prompt;
		mFormIndex = prompt.getIndex();
	}

	public FormEntryPrompt getFormEntryPrompt() {
		return mPrompt;
	}

	public FormIndex getFormIndex() {
		return mFormIndex;
	}

	public IQuestionWidget getWidgetClass() {
		return mQuestionWidget;
	}

	public IAnswerData getAnswer() {
		return mQuestionWidget.getAnswer();
	}

	public void clearAnswer() {
		mQuestionWidget.clearAnswer();
	}

	public void setFocus(Context context) {
		mQuestionWidget.setFocus(context);
	}

	/**
	 * A result from a capture activity; NFC reads go to their widget by its own type.
	 */
	public void setBinaryData(Object answer, String formId) {
		// Other widget types ignore the result.
		if (mQuestionWidget instanceof IBinaryWidget) {
			((IBinaryWidget) mQuestionWidget).setBinaryData(answer, formId);
		} else if (mQuestionWidget instanceof NFCWidget) {
			((NFCWidget) mQuestionWidget).setBinaryData(answer, formId);
		}
	}

	/**
	 * True when the widget takes typed input and may be edited.
	 */
	public boolean isNeededSoftkey() {
		boolean typed = mQuestionWidget instanceof StringWidget || mQuestionWidget instanceof LookupWidget
				|| mQuestionWidget instanceof AutoCompleteWithBarcodeWidget || mQuestionWidget instanceof EmailReportWidget;
		// A null prompt or a read-only question gives false even for a typed widget.
		return typed && mPrompt != null && !mPrompt.isReadOnly();
	}
}
