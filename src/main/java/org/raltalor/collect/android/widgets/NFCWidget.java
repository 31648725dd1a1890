/*
 * Form question view for reading an NFC tag value: buildView creates an action button and a text
 * field in code, the button starts an NFC activity for a result, and setBinaryData writes the
 * returned value into the field. The field's trimmed text is the answer. Both views exist only
 * after buildView, so clearAnswer, getAnswer, setBinaryData and the getters need it to have run
 * first.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.NFCActivity;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;

public class NFCWidget extends LinearLayout implements IQuestionWidget
{
    private EditText mStringAnswer;
    private Button mActionButton;
   
    public NFCWidget(Context context)
    {
        super(context);
    }


    @Override
    public void clearAnswer() {
        mStringAnswer.setText(null);
        mActionButton.setText(getContext().getString(R.string.get_nfc));
    }
    
    @Override
    public IAnswerData getAnswer() {
        // Trimmed before the check, so whitespace-only text gives no answer.
        String s = mStringAnswer.getText().toString().trim();
        if (s == null || s.equals(""))
            return null;
        else
            return new StringData(s);
    }

	@Override
	public void buildView(FormEntryPrompt prompt) {
		
		this.setOrientation(LinearLayout.VERTICAL);
		
		NfcAdapter mAdapter;
		 
		 mAdapter = NfcAdapter.getDefaultAdapter(getContext());

	     mActionButton = new Button(getContext());
	     
	     mActionButton.setText(getContext().getString(R.string.get_nfc));
	     mActionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,
	                23.0F);
	     mActionButton.setPadding(20, 20, 20, 20);
		 	     
	     // getDefaultAdapter returns null when the device has no NFC, so the button is disabled in
	     // that case.
	     if (mAdapter != null)
	     {
	    	 mActionButton.setEnabled(!prompt.isReadOnly());
	     }
	     else
	     {
		     mActionButton.setEnabled(false);
	     }
	     
	     
	     
	     mActionButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_button));
	     mActionButton.setTypeface(null, Typeface.BOLD);
	     LayoutParams mLayout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);  // Set Layout
	     mLayout.setMargins(10, 35, 10, 0);
	     mActionButton.setLayoutParams(mLayout);
	     mActionButton.setTextColor(getResources().getColorStateList(R.drawable.button_text_color));		
	     
	     // Starts the NFC activity with request code 9, so the result comes back to the hosting
	     // activity's onActivityResult; a long error toast shows if it cannot be started.
	     mActionButton.setOnClickListener(new android.view.View.OnClickListener() {			

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(getContext(), NFCActivity.class);
				try {
					((Activity)getContext()).startActivityForResult(i, 9);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getContext(),  R.string.error_nfc_scan, Toast.LENGTH_LONG).show();
				}
				
			}
		});	
	     
	     mStringAnswer = new EditText(getContext());
	     mStringAnswer.setTextSize(TypedValue.COMPLEX_UNIT_SP,
	                23.0F);
	     mStringAnswer.setGravity(Gravity.CENTER);
	     
	     LayoutParams mLayout2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);  // Set Layout
	     mLayout2.setMargins(10, 25, 10, 0);
	     mLayout2.gravity = Gravity.CENTER_HORIZONTAL;

	        
	     mStringAnswer.setLayoutParams(mLayout2);
        
        mStringAnswer.setHorizontallyScrolling(false);
        mStringAnswer.setSingleLine(false);
		
        // A read-only question still shows its saved answer but cannot be focused or tapped.
        if (prompt.isReadOnly())
        {
    	    mStringAnswer.setBackgroundDrawable(null);
    		mStringAnswer.setFocusable(false);
    		mStringAnswer.setClickable(false);
        }
		
        String s = prompt.getAnswerText();
        if (s != null)
        {
            mStringAnswer.setText(s);
        }
        
        addView(mActionButton);
        addView(mStringAnswer);
 
	}
	
	/**
	 * A null answer empties the field; clearing focus leaves the new value unfocused.
	 */
	public void setBinaryData(Object answer, String formId) {
			
		mStringAnswer.setText((String)answer);
		mStringAnswer.clearFocus();
	}
	
	/**
	 * Does nothing, so this question never takes focus or opens the keyboard itself.
	 */
	@Override
	public void setFocus(Context context) {
	}
	
	/**
	 * False for read-only questions, whose field is made non-focusable in buildView.
	 */
	public boolean isManualFocusable(){
		return mStringAnswer.isFocusable();
	}

	public EditText getEditText(){
		return mStringAnswer;
	}
	
	public Button getCaptureButton(){
		return mActionButton;
	}
	
}
