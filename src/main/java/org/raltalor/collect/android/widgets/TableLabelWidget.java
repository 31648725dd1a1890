/*
 * Read-only label cell for a table. It inflates its layout, registers the prompt on the
 * QuestionView and shows the prompt's long text and help text as HTML, hiding each view whose text
 * is blank. It holds no answer, so the answer, focus and cleanup methods do nothing and getAnswer
 * returns null.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonUtils;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public class TableLabelWidget extends LinearLayout implements IQuestionWidget, IFormViewQuestionWidget {

    TextView questionText;
    TextView hintText;
    QuestionView questionView;

    private static final String TAG = "TableLabelWidget";

    public TableLabelWidget(Context context,
                            FormEntryPrompt prompt,
                            final QuestionView questionView,
                            final QuestionView.OnQuestionViewChangeListener listener) {
        super(context);

        LayoutInflater li = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.table_label_widget, this, true);

        setBackgroundDrawable(context.getResources().getDrawable(
                R.drawable.tablet_table_edit_text_cell_border));

        int padding = (int) context.getResources().getDimension(
                R.dimen.table_edit_text_padding);

        setPadding(padding, padding, padding, padding);

        setGravity(Gravity.CENTER);

        this.questionView = questionView;

        this.questionView.setFormEntryPrompt(prompt);

        questionText = (TextView) findViewById(R.id.label_question_text);
        // This plain text is replaced by the HTML version below when non-blank; both the long text
        // and the help text must be non-null, since they are trimmed.
        questionText.setText(prompt.getLongText());

        String s = prompt.getLongText();
        if (!s.trim().equals("")) {
            questionText.setText(CommonUtils.getInstance().fromHtml(s));
        } else {
            // GONE rather than INVISIBLE, so an empty label takes no space in the cell.
            questionText.setVisibility(View.GONE);
        }

        hintText = (TextView) findViewById(R.id.label_help_text);
        String sHintText = prompt.getHelpText();
        if (!sHintText.trim().equals("")) {
            hintText.setText(CommonUtils.getInstance().fromHtml(sHintText));
        } else {
            hintText.setVisibility(View.GONE);
        }
    }

    @Override
    public void clearAnswer() {

    }

    @Override
    public QuestionView getQuesionView() {
        return questionView;
    }

    /**
     * These constructors skip inflation, so questionText and hintText stay null and questionView
     * is never set.
     */
    public TableLabelWidget(Context context) {
        super(context);
    }

    public TableLabelWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TableLabelWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    @Override
    public void buildView(FormEntryPrompt prompt) {
    }

    @Override
    public IAnswerData getAnswer() {
        // A label contributes no answer data.
        return null;
    }

    @Override
    public void setAnswer(FormEntryPrompt prompt) {
    }

    @Override
    public void setFocus(Context context) {
    }

    @Override
    public void cleanUp() {
    }

    /**
     * Null for widgets made by the shorter constructors.
     */
    public TextView getQuestionText() {
        return questionText;
    }
}
