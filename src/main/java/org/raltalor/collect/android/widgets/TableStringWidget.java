/*
 * Free-text answer as an editable table cell. It builds the StringWidget view from the prompt,
 * restyles it as a bordered cell, registers the prompt on the QuestionView and tells the listener
 * to read the edit when focus leaves. setAnswer shows the text and, for a non-blank answer on a
 * currency prompt, draws the prompt's currency symbol on the left.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.views.CurrencyDrawable;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public class TableStringWidget extends StringWidget implements IFormViewQuestionWidget {

    /**
     * Stays null for the AttributeSet constructors, whose getQuesionView then returns null.
     */
    QuestionView questionView;

    public TableStringWidget(
            Context context,
            FormEntryPrompt prompt,
            final QuestionView questionView,
            final QuestionView.OnQuestionViewChangeListener listener) {

        super(context);

        super.buildView(prompt);

        this.questionView = questionView;

        this.questionView.setFormEntryPrompt(prompt);

        setBackgroundDrawable(getContext().getResources().getDrawable(
                R.drawable.tablet_table_edit_text_cell_border));

        setTextAppearance(getContext(), R.style.table_edit_text_appearance);
        int padding = (int) context.getResources().getDimension(
                R.dimen.table_edit_text_padding);

        setPadding(padding, padding, padding, padding);

        // Only focus loss notifies the listener, which must not be null.
        setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i(TAG, "onFocusChange v:" + v + ": focus:" + hasFocus);
                if (!hasFocus) {
                    listener.onEditTextChanged(TableStringWidget.this.questionView);
                }
            }
        });
    }

    @Override
    public QuestionView getQuesionView() {
        return questionView;
    }

    public TableStringWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TableStringWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private static final String TAG = "TableStringWidget";

    @Override
    public void setAnswer(FormEntryPrompt prompt) {
        String s = prompt.getAnswerText();
        if (s != null) {
            setText(s);

            if (prompt.isUseCurrencySymbol()) {
                if (s != null && !s.trim().equals("")) {

                    String symbol = prompt.getCurrencySymbol();

                    // Built from the current text size and default text color, so the symbol
                    // matches the restyled text.
                    CurrencyDrawable drawable = new CurrencyDrawable(symbol,
                            getTextSize(), getTextColors().getDefaultColor(),
                            getContext());

                    this.setCompoundDrawablesWithIntrinsicBounds(drawable,
                            null, null, null);
                }
            }
        } else {
            // A null answer clears both the text and any symbol drawable.
            setText("");
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * No resources to release.
     */
    @Override
    public void cleanUp() {

    }
}
