/*
 * Turns a decimal question into an editable table cell. The form-aware constructor builds the
 * DecimalWidget view from the prompt, links it to a QuestionView, styles it as a right-aligned
 * bordered cell, and fills in the current answer. When the cell loses focus, the supplied listener
 * is told through onEditTextChanged with the QuestionView, which identifies the question that
 * changed. The two plain constructors do none of this wiring and leave questionView null.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.math.BigDecimal;
import java.text.NumberFormat;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public class TableDecimalWidget extends DecimalWidget implements
		IFormViewQuestionWidget {
	private static final String TAG = "TableDecimalWidget";

	QuestionView questionView;

	public TableDecimalWidget(Context context) {
		super(context);
	}

	public TableDecimalWidget(Context context, AttributeSet attrs,
			int defaultStyle) {
		super(context, attrs, defaultStyle);
	}

	public TableDecimalWidget(Context context, FormEntryPrompt prompt,
			QuestionView qv,
			final QuestionView.OnQuestionViewChangeListener listener) {
		super(context);
		// The view is built from the prompt first; the styling below and setAnswer at the end are
		// applied on top of it.
		super.buildView(prompt);

		questionView = qv;
		questionView.setFormEntryPrompt(prompt);

		setBackgroundDrawable(getContext().getResources().getDrawable(
				R.drawable.tablet_table_edit_text_cell_border));
		setTextAppearance(getContext(), R.style.table_edit_text_appearance);
		setGravity(Gravity.RIGHT);

		// getDimension returns pixels as a float, and the cast truncates, e.g. 7.5 becomes 7.
		int padding = (int) context.getResources().getDimension(
				R.dimen.table_edit_text_padding);
		setPadding(padding, padding, padding, padding);

		setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.i(TAG, "onFocusChange v:" + v + ": focus:" + hasFocus);
				if (!hasFocus) {
					// report the edited value once the cell loses focus
					listener.onEditTextChanged(questionView);
				}
			}

		});

		setAnswer(prompt);
	}

	@Override
	public QuestionView getQuesionView() {
		return questionView;
	}

	@Override
	public void setAnswer(FormEntryPrompt prompt) {
		// The answer value must hold a BigDecimal, or the cast throws ClassCastException. With no
		// answer, d stays null and the cell is emptied.
		BigDecimal d = null;
		if (prompt.getAnswerValue() != null) {
			d = (BigDecimal) prompt.getAnswerValue().getValue();
		}

		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(4);
		nf.setGroupingUsed(false);

		if (d != null) {
			Log.i(TAG, "setAnswer Number Format = "
					+ CommonUtils.getInstance().decimalFormatText(d));
			// When the currency flag is set, mSymbol is prefixed to the text from
			// decimalFormatText.
			if (prompt.isUseCurrencySymbol()) {
				setText(mSymbol
						+ CommonUtils.getInstance().decimalFormatText(d));
			} else
				setText(CommonUtils.getInstance().decimalFormatText(d));
		} else {
			setText("");
		}
	}

	@Override
	public void cleanUp() {
	}

}
