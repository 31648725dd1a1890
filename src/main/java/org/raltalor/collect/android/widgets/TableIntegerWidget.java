/*
 * Integer answer as an editable table cell. It builds the IntegerWidget view from the prompt,
 * restyles it as a bordered, right-aligned cell and registers the prompt on its QuestionView.
 * Leaving the field tells the listener to read the edit, and setAnswer shows the stored value,
 * optionally prefixed with the currency symbol.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.renvorio.doforms.android.R;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public class TableIntegerWidget extends IntegerWidget implements
        IFormViewQuestionWidget {
    private final static String TAG = "TableIntegerWidget";

    /**
     * Null when the widget is made by the two shorter constructors, so getQuesionView then returns
     * null.
     */
    QuestionView questionView;

    public TableIntegerWidget(Context context) {
        super(context);
    }

    public TableIntegerWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TableIntegerWidget(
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

        setGravity(Gravity.RIGHT);

        int padding = (int) context.getResources().getDimension(
                R.dimen.table_edit_text_padding);

        setPadding(padding, padding, padding, padding);

        // Only focus loss notifies the listener, which must not be null or this throws.
        setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i(TAG, "onFocusChange v:" + v + ": focus:" + hasFocus);
                if (!hasFocus) {
                    listener.onEditTextChanged(TableIntegerWidget.this.questionView);
                }
            }
        });

        setAnswer(prompt);
    }

    @Override
    public QuestionView getQuesionView() {
        return questionView;
    }

    /**
     * The answer value is cast to Long, so it must hold a long. For example, 1500 shows as "1500",
     * or as mSymbol followed by "1500" when the prompt uses a currency symbol. No answer empties
     * the field.
     */
    @Override
    public void setAnswer(FormEntryPrompt prompt) {

        Long data = null;
        if (prompt.getAnswerValue() != null) {
            data = (Long) prompt.getAnswerValue().getValue();
        }
        if (data != null) {
            if (prompt.isUseCurrencySymbol()) {
                setText(mSymbol + data.toString());
            } else {
                setText(data.toString());
            }
        } else {
            setText("");
        }
    }

    /**
     * No resources to release.
     */
    @Override
    public void cleanUp() {

    }
}
