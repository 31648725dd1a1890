/*
 * Lookup answer shown as an auto-complete table cell. The constructor registers the prompt, builds
 * LookupWidget's view and restyles mAutoTextView as a bordered cell. It also hides the barcode
 * button, the fill-destination container and the NFC button. Gaining focus opens the drop-down,
 * and losing focus or picking an item notifies the listener. setAnswer resets the text,
 * selectedValue and mOriginalValue, then reapplies the populate settings, the item listener and
 * the drop-down row layout.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.adapters.DBLookupAdapter;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public class TableLookupWidget extends LookupWidget implements IFormViewQuestionWidget {

    QuestionView questionView;
    /**
     * Must be non-null: focus loss, item clicks and the NFC button all call it without a check.
     */
    QuestionView.OnQuestionViewChangeListener mListener;

    private final static String TAG = "TableLookupWidget";

    public TableLookupWidget(Context context) {
        super(context);
    }

    public TableLookupWidget(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public TableLookupWidget(Context context, boolean bNumericInput) {
        super(context, bNumericInput);
    }

    public TableLookupWidget(Context context, boolean bNumericInput,
                             FormEntryPrompt prompt,
                             QuestionView qv,
                             final QuestionView.OnQuestionViewChangeListener listener) {
        super(context, bNumericInput);
        questionView = qv;
        questionView.setFormEntryPrompt(prompt);

        super.buildView(prompt);

        mListener = listener;

        // Check-list, display-only and read-only prompts get no search icon; only editable lookups
        // show it on the right.
        if (prompt.isUseCheckList() || prompt.isUseDispOnly() || prompt.isReadOnly()) {

        } else {
            mAutoTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.table_ico_search, 0);

        }

        mAutoTextView.setBackgroundDrawable(getContext().getResources().getDrawable(
                R.drawable.tablet_table_edit_text_cell_border));
        mAutoTextView.setTextAppearance(getContext(),
                R.style.table_edit_text_appearance);

        int padding = (int) context.getResources().getDimension(
                R.dimen.table_edit_text_padding);

        mAutoTextView.setPadding(padding, padding, padding, padding);

        // Assumes LinearLayout params on the field, or the cast throws; zero margins let the
        // border fill the cell.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mAutoTextView.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);

        mAutoTextView.setLayoutParams(lp);
        // Changes only the row layout of an adapter that is already attached; setAnswer repeats
        // this after setPopulateCSVData.
        DBLookupAdapter adapter =(DBLookupAdapter) mAutoTextView.getAdapter();
        if(adapter!=null){
            adapter.setDropDrowResId(R.layout.table_lookup_dropdown_item);
        }

        mAutoTextView.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i(TAG, "onFocusChange v:" + v + ": focus:" + hasFocus);
                if (!hasFocus) {
                    mListener.onEditTextChanged(questionView);
                } else {
                    // Posted so the drop-down opens on a later pass of the UI thread, after the
                    // focus change returns.
                    mAutoTextView.post(new Runnable() {

                        @Override
                        public void run() {
                            mAutoTextView.showDropDown();

                        }
                    });
                }
            }
        });

        mAutoTextView.setOnItemClickListener(mOnItemClickListener);

        mBarcodeButton.setVisibility(View.GONE);
        findViewById(R.id.no_fill_destination_cont).setVisibility(View.GONE);

        Button bt = (Button) findViewById(R.id.auto_complete_nfc_btn);

        // The handler is wired, but the button is hidden just below.
        bt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick v:" + v);
                mListener.onButtonClicked(questionView);
            }
        });
        bt.setVisibility(View.GONE);

    }

    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Each row is a Cursor; getColumnIndex returns -1 when there is no "_id" column, and
            // getInt then fails.
            Cursor cursor = (Cursor) parent.getItemAtPosition(position);

            // The field's text at click time is taken as the selection.
            selectedValue = mAutoTextView.getText().toString();
            cursorId = cursor
                    .getInt(cursor.getColumnIndex("_id"));
            Log.i(TAG, "onItemClick, selected item: " + parent.getItemAtPosition(position));
            mListener.onEditTextChanged(questionView);
            // Set after the listener runs, so during that callback mOriginalValue still holds the
            // previous text.
            mOriginalValue = mAutoTextView.getText().toString();
        }
    };

    @Override
    public void setAnswer(FormEntryPrompt prompt) {
        // A null answer becomes the empty string in the field and in both tracked values, keeping
        // them equal to the shown text.
        String s = prompt.getAnswerText();
        if (s != null) {
            mAutoTextView.setText(s);
            selectedValue = s;
            mOriginalValue = s;

        } else {
            mAutoTextView.setText("");
            selectedValue = "";
            mOriginalValue = "";
        }

        // The item listener is attached again after the populate step, together with the row
        // layout.
        super.setPopulateCSVData();
        mAutoTextView.setOnItemClickListener(mOnItemClickListener);
        DBLookupAdapter adapter =(DBLookupAdapter) mAutoTextView.getAdapter();
        if(adapter!=null){
            adapter.setDropDrowResId(R.layout.table_lookup_dropdown_item);
        }
    }

    @Override
    public QuestionView getQuesionView() {
        return questionView;
    }

    /**
     * Returns the widget itself unconditionally, not the inner field, even when nothing inside has
     * focus.
     */
    @Override
    public View findFocus() {
        Log.i(TAG, "findFocus return this");
        return this;
    }

}
