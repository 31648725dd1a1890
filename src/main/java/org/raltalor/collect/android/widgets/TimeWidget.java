/*
 * Shows a time-of-day question as a picker with a text readout and Now and Clear buttons, and
 * turns the chosen hours, minutes and seconds into a TimeData answer. buildView must run first,
 * since it loads any stored answer into the picker and registers the listeners. The readout text
 * also records whether the question is answered: while it shows EMPTY_STRING, getAnswer returns
 * null. Any picker change or a press of Now replaces the placeholder with the formatted time.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.views.TimePickerAdvanced;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.form.api.FormEntryPrompt;

public class TimeWidget extends LinearLayout implements IQuestionWidget {
	private TimePickerAdvanced mTimePicker;
	private TextView mTextValue;
	private Button mNowButton;
	private Button mClearButton;
	/**
	 * Holds the answer's Date, created in buildView or lazily in getAnswer; only its hour, minute
	 * and second are ever set, so its date part is the day it was created.
	 */
	private Date currentAnswer = null;
	/**
	 * Placeholder for "no answer"; getAnswer and dispatchRestoreInstanceState compare the readout
	 * against it by value.
	 */
	private static String EMPTY_STRING = "__:__:__";

	public TimeWidget(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.time_widget, this, true);

        mTimePicker = (TimePickerAdvanced) this.findViewById(R.id.timePicker2);
		mNowButton = (Button) this.findViewById(R.id.now_button2);
		mClearButton = (Button) this.findViewById(R.id.clear_button);

		mTextValue = (TextView) this.findViewById(R.id.date_time_value);

	}

	// Resets the picker to the current time and shows the empty placeholder.
	@Override
	public void clearAnswer() {
		Calendar cs = new GregorianCalendar();
            mTimePicker.setCurrentHour(cs.get(Calendar.HOUR_OF_DAY));
            mTimePicker.setCurrentMinute(cs.get(Calendar.MINUTE));
            mTimePicker.setCurrentSecond(cs.get(Calendar.SECOND));
		// With the placeholder showing, getAnswer returns null even though the picker now holds
		// the current time.
		setTextValue(false);
	}


    /**
     * With true, puts the picker's time on today's date and formats it into the readout; with
     * false, shows the placeholder. For example, 14:05:09 renders as 14:05:09 in 24-hour view, and
     * as 02:05:09 followed by the locale's PM marker in 12-hour view.
     */
    public void setTextValue(boolean bSetDate){
        if(bSetDate == true) {
            Date d = new Date();
            d.setMinutes(mTimePicker.getCurrentMinute());
            d.setHours(mTimePicker.getCurrentHour());
            d.setSeconds(mTimePicker.getCurrentSecond());

            String format = "HH:mm:ss";
            if (!mTimePicker.is24HourView()) {
                format = "hh:mm:ss aa";
            }
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            final String answerStr = sdf.format(d.getTime());
            mTextValue.setText(answerStr);
        }else{
            mTextValue.setText(EMPTY_STRING);
        }

    }

    public void hideValueAndButtons(){
        LinearLayout root = (LinearLayout) this.findViewById(R.id.text_button_holder);
        if(root != null){
            root.setVisibility(GONE);
        }
    }


    @Override
    public IAnswerData getAnswer() {
        mTimePicker.clearFocus();
        IAnswerData answer = null;
        if (mTextValue.getText().toString().equals(EMPTY_STRING))
            answer = null;
        else {
            mTimePicker.clearFocus();
            // Reusing the Date from buildView keeps its date part; only the time fields are
            // replaced below.
            if (currentAnswer == null) {
                currentAnswer = new Date();
            }

            currentAnswer.setMinutes(mTimePicker.getCurrentMinute());
            currentAnswer.setHours(mTimePicker.getCurrentHour());
            currentAnswer.setSeconds(mTimePicker.getCurrentSecond());

            answer = new TimeData(currentAnswer);
        }
        return answer;
    }



	@Override
	public void buildView(FormEntryPrompt prompt) {

		if (!prompt.isReadOnly()) {
			mTimePicker.setFocusable(true);
			mTimePicker.setEnabled(true);
		} else {
			mTimePicker.setFocusable(false);
			mTimePicker.setEnabled(false);
		}
		mTimePicker.setIs24HourView(prompt.isMilitaryTime());
		if (prompt.getAnswerValue() != null) {
			// A string answer cannot be read as a Date, so the picker falls back to the current
			// time, which is then shown as answered.
			if (prompt.getAnswerValue() instanceof StringData) {
				currentAnswer = new Date();
			} else {
	    		// Only the time fields are copied onto today's date; the stored answer's own day
	    		// is dropped.
	    		Date answer = (Date) prompt.getAnswerValue().getValue();
	    		this.currentAnswer = new Date();
				this.currentAnswer.setMinutes(answer.getMinutes());
				this.currentAnswer.setHours(answer.getHours());
				this.currentAnswer.setSeconds(answer.getSeconds());
			}
				mTimePicker.setCurrentMinute(currentAnswer.getMinutes());
            	mTimePicker.setCurrentHour(currentAnswer.getHours());
				mTimePicker.setCurrentSecond(currentAnswer.getSeconds());
            setTextValue(true);
		} else {
            setTextValue(false);
		}
            // Registered after the initial values are set; from here on any picker change marks
            // the question as answered.
            mTimePicker.setOnTimeChangedListener(new TimePickerAdvanced.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePickerAdvanced view, int hourOfDay, int minute, int second) {
                    setTextValue(true);
                }
            });

		mNowButton.setEnabled(!prompt.isReadOnly());
		mNowButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// clearAnswer resets the picker to now and shows the placeholder, then the readout
				// is filled, so Now answers with the current time.
				clearAnswer();
                setTextValue(true);
			}
		});


		mClearButton.setEnabled(!prompt.isReadOnly());
		mClearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // Only the placeholder is restored; the picker keeps its values, and they return
                // to the readout on the next picker change.
                setTextValue(false);
			}
		});
	}

	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		// The readout is captured before the child views restore their saved state, so nothing the
		// restore writes into them can turn an unanswered question into an answered one.
		String originalText = mTextValue.getText().toString();
		super.dispatchRestoreInstanceState(container);
		if ( originalText.equals(EMPTY_STRING) ) {
            setTextValue(false);
		}
	}

	@Override
	public void setFocus(Context context) {
		// Hide the soft keyboard if it's showing.
		InputMethodManager inputManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	public void refresh() {
	}
}
