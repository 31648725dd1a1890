/*
 * A barcode question: a scan button above an editable text field that holds the answer. buildView
 * must run first, because it creates both child views that clearAnswer, getAnswer, setBinaryData
 * and the getters use. The button starts the capture activity through the hosting Activity, and
 * the scanned text comes back to this widget through setBinaryData. When the camera is not ready,
 * the field shows "no media" and the button is left out.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonUtils;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;

public class BarcodeWidget extends LinearLayout implements IQuestionWidget, IBinaryWidget {
	
	/**
	 * Holds the answer, which comes from typing, a restored answer or setBinaryData.
	 */
	private EditText mStringAnswer;
	private Button mActionButton;
    
	public BarcodeWidget(Context context) {
		super(context);
	}
	
	@Override
	public void clearAnswer() {
    	mStringAnswer.setText(null);
    	// Restores the button label as well as emptying the field.
    	this.mActionButton.setText(getContext().getString(R.string.get_barcode));
	}
	
	@Override
	public IAnswerData getAnswer() {
		// The text is trimmed, and empty text means no answer, so whitespace is never saved.
		String s = mStringAnswer.getText().toString().trim();
    	
    	if (s == null || s.equals("")) {
        	return null;
        } else
        	return new StringData(s);
	}

    @Override
    public void buildView(FormEntryPrompt prompt) {
    	this.setOrientation(LinearLayout.VERTICAL);

		mActionButton = new Button(getContext());
		mActionButton.setText(getContext().getString(R.string.get_barcode));
		mActionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		mActionButton.setPadding(20, 20, 20, 20);
		// Read-only prompts get a disabled button so no scan can start.
		mActionButton.setEnabled(!prompt.isReadOnly());
		mActionButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.blue_button));
		mActionButton.setTypeface(null, Typeface.BOLD);
		
		// Full width with 10px side margins and a 35px gap above the button.
		LayoutParams mLayout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    	mLayout.setMargins(10, 35, 10, 0);
    	
    	mActionButton.setLayoutParams(mLayout);
    	mActionButton.setTextColor(this.getResources().getColorStateList(R.drawable.button_text_color));
    	mActionButton.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(getContext(), CaptureActivity.class);

					// The context must be an Activity for this cast; the result is delivered to
					// that Activity, not to this view. Only a missing activity is caught, and it
					// is reported with a toast.
					try {
						((Activity) getContext()).startActivityForResult(i, 2);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getContext(), getContext().getString(R.string.barcode_scanner_error), Toast.LENGTH_SHORT).show();
					}
					
				}
    		
    	});

        mStringAnswer = new EditText(getContext());
        mStringAnswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        mStringAnswer.setGravity(Gravity.CENTER);
        
        mLayout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    	mLayout.setMargins(10, 25, 10, 0);
    	mLayout.gravity = Gravity.CENTER_HORIZONTAL;
    	
    	mStringAnswer.setLayoutParams(mLayout);
        
		if (prompt.isNumberInput()) {
        	// Numeric prompts accept digits and a sign but no decimal point.
        	mStringAnswer.setKeyListener(new DigitsKeyListener(true, false) {
    			public int getInputType() {
    				return 4099; 
    			}
        	});
        } else {
        	// Other prompts take free text with sentence capitalisation.
        	mStringAnswer.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, false));
        }
        
        mStringAnswer.setHorizontallyScrolling(false);
        mStringAnswer.setSingleLine(false);
        
        // if it's read only
        if (prompt.isReadOnly()) {
        	// Read-only fields lose their background and cannot be focused or clicked, so they
        	// display as plain text.
        	mStringAnswer.setBackgroundDrawable(null);
        	mStringAnswer.setFocusable(false);
        	mStringAnswer.setClickable(false);
        } 
        
        // if question has been answered, fill it in
        String s = prompt.getAnswerText();
        if (s != null) {
        	mStringAnswer.setText(s);
        }
        
        // Without a ready camera and no saved answer, the field shows "no media", and getAnswer
        // then returns that text as the answer.
        boolean bMediaReady = CommonUtils.getInstance().isCameraReady(getContext());
        if(!bMediaReady) {
        	if (s == null) {
        		mStringAnswer.setText("no media");
        	}
        	s = "no media";
        }
        
        // Traced through: if the camera is ready, the button is added; if not, s was just set to
        // "no media", so the test fails. The button therefore appears exactly when the camera is
        // ready.
        if (bMediaReady || (s == null || (!s.equals("media error") && !s.equals("no media"))))
        	addView(mActionButton);
        
        addView(mStringAnswer);
    }

    
	@Override
	public void setBinaryData(Object answer, String id) {
		// The answer is expected to be a String and replaces whatever the field held.
		mStringAnswer.setText((String) answer);
	}

	@Override
	public void setFocus(Context context) {
        // Always hides the keyboard; scanning, not typing, is the expected input.
        InputMethodManager inputManager =
                        (InputMethodManager) context.getSystemService(
                        			Context.INPUT_METHOD_SERVICE);	
        inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }
    
    public boolean isManualFocusable(){
    	// False for read-only prompts, because buildView made the field non-focusable.
    	return this.mStringAnswer.isFocusable();
    }

    public EditText getEditText(){
    	return this.mStringAnswer;
    }
    
    public Button getCaptureButton(){
    	return this.mActionButton;
    }
}
