/*
 * Lets a form question be answered with a date and, unless built date-only, a time of day. It uses
 * a date picker, a time picker with seconds, a text line that mirrors the chosen value, and Now
 * and Clear buttons. buildView must run first: it sets enablement and 24-hour mode from the
 * prompt, creates the date listener, loads any stored answer into the pickers and wires the
 * buttons. The text line doubles as the answered flag: while it shows the empty placeholder
 * getAnswer returns null, otherwise getAnswer rebuilds a Date from both pickers. Picker listeners
 * and the Now button rewrite the text from the pickers through setTextValue.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.views.TimePickerAdvanced;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;

public class DateTimeWidget extends LinearLayout implements IQuestionWidget {
    
    /**
     * Offset between the deprecated Date year field, which counts from 1900, and the calendar year
     * the date picker uses; e.g. picker year 2024 becomes Date year 124 and back again.
     */
    private static final int YEARSHIFT = 1900;
    /**
     * Placeholder shown when there is no answer; getAnswer and state restore compare the text
     * against it, so it must never equal a formatted value. The date-only constructor shortens it
     * along with the format.
     */
    private String EMPTY_STRING = "__/__/____ __:__:__";
    private String DATE_FORMAT_STRING = "MM/dd/yyyy HH:mm:ss";
    /**
     * Used only when a time is shown and the time picker is in 12-hour view; aa adds the AM/PM
     * marker.
     */
    private String DATE_FORMAT_STRING_12H = "MM/dd/yyyy hh:mm:ss aa";
    private boolean bAutoStamp;
    private boolean bDateOnly = false;
    
    private TimePickerAdvanced mTimePicker;
    private TextView mTextValue;
    private DatePicker mDatePicker;
    private Button mNowButton;
    private Button mClearButton;
    
    private DatePicker.OnDateChangedListener mDateListener;

    public DateTimeWidget(Context context) {
        super(context);
        LayoutInflater mInflater =
            (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.date_time_widget, this, true);
        mTimePicker = (TimePickerAdvanced) findViewById(R.id.timePicker);
        mDatePicker = (DatePicker) findViewById(R.id.datePicker);
        mNowButton = (Button) findViewById(R.id.now_button);
        mClearButton = (Button) findViewById(R.id.clear_button);
        mTextValue = (TextView) findViewById(R.id.date_time_value);
    }
    
    /**
     * When bNoTime is true the time picker is hidden and the placeholder and format drop the time
     * part, but the picker still exists and getAnswer still copies its hour, minute and second
     * into the Date.
     */
    public DateTimeWidget(Context context, boolean bNoTime) {
        super(context);
        LayoutInflater mInflater =
            (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.date_time_widget, this, true);
        mTimePicker = (TimePickerAdvanced) findViewById(R.id.timePicker);
        mDatePicker = (DatePicker) findViewById(R.id.datePicker);
        mNowButton = (Button) findViewById(R.id.now_button);
        mClearButton = (Button) findViewById(R.id.clear_button);
        mTextValue = (TextView) findViewById(R.id.date_time_value);
        
        bDateOnly = bNoTime;
        if (bDateOnly) {
            mTimePicker.setVisibility(View.GONE);
            EMPTY_STRING = "__/__/____";
            DATE_FORMAT_STRING = "MM/dd/yyyy";
        }
    }


    /**
     * Resets both pickers to the current moment rather than blanking them and shows the
     * placeholder, so getAnswer returns null afterwards; the Now button then calls
     * setTextValue(true) to show that moment. mDateListener is whatever buildView last created, or
     * null before it.
     */
    public void clearAnswer() {
    	// clear date picker
		Calendar d = new GregorianCalendar();
		mDatePicker.init(d.get(Calendar.YEAR),d.get(Calendar.MONTH),d.get(Calendar.DAY_OF_MONTH),mDateListener);
    	
        mTimePicker.setCurrentHour(d.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(d.get(Calendar.MINUTE));
        mTimePicker.setCurrentSecond(d.get(Calendar.SECOND));
        
        setTextValue(false);
    }
    
    /**
     * With true, formats the pickers' current date and time into the text line; with false, shows
     * the placeholder, which marks the question as unanswered.
     */
    public void setTextValue(boolean bSetDate)
    {
    	if (bSetDate) {
    		// Build text value
    		Date d = new Date (mDatePicker.getYear() - YEARSHIFT, mDatePicker.getMonth(),
                mDatePicker.getDayOfMonth());
    		// The Date built above starts at midnight of the picked day, with zero-based months in
    		// both picker and Date; the time fields are then copied from the time picker.
    		d.setMinutes(mTimePicker.getCurrentMinute());
    		d.setHours(mTimePicker.getCurrentHour());
    		d.setSeconds(mTimePicker.getCurrentSecond());

    		String format = DATE_FORMAT_STRING;
        
    		// The 12-hour pattern is chosen when a time is shown and the time picker is not in 24-hour view.
    		if (!bDateOnly && !mTimePicker.is24HourView()) {
    			format = DATE_FORMAT_STRING_12H;
    		}
    		SimpleDateFormat df = new SimpleDateFormat(format);
    		String temp = df.format(d.getTime());
        
    		mTextValue.setText(temp);
    	} else {
    		// Build default text value
    		mTextValue.setText(EMPTY_STRING); 
    	}
    }
    /**
     * Hides the holder of the text line and buttons when the layout has one; findViewById returns
     * null otherwise.
     */
    public void hideValueAndButtons(){
        LinearLayout ll = (LinearLayout) findViewById(R.id.text_button_holder);
        if(ll != null){
            ll.setVisibility(View.GONE);
        }
    }
    
    /**
     * Holds prompt.isAutoStamp() as of the last buildView, and false before that.
     */
    public boolean isAutoStamp(){
    	return this.bAutoStamp;
    }

    /**
     * Decide which format do create the Date object in.
     */
    public IAnswerData getAnswer() {
        IAnswerData data = null;

    	mDatePicker.clearFocus();
    	mTimePicker.clearFocus();
        // If it's blank
        if (mTextValue.getText().toString().equals(EMPTY_STRING)) {
            return data;
        } else {
        	mDatePicker.clearFocus();
        	// The Date is rebuilt from the pickers, not parsed from the text; e.g. picker year
        	// 2024, month 2, day 5 with 14:30:00 gives 5 March 2024 14:30:00.
        	Date d = new Date (mDatePicker.getYear() - YEARSHIFT, mDatePicker.getMonth(),
               mDatePicker.getDayOfMonth());
            
        	mTimePicker.clearFocus();
            d.setHours(mTimePicker.getCurrentHour());
            d.setMinutes(mTimePicker.getCurrentMinute());
            d.setSeconds(mTimePicker.getCurrentSecond());

            // Date-only widgets answer with DateData, others with DateTimeData; both wrap the same
            // Date including its time fields.
            if (bDateOnly) {
            	data = new DateData(d);
            } else {
            	data = new DateTimeData(d);
            }
            return data;
        }
    }


    /**
     * Must run before the other methods rely on the listener: it sets up the pickers from the
     * prompt, installs listeners and buttons, and loads the stored answer or the current moment.
     */
    public void buildView(FormEntryPrompt prompt) {
    	// Shared with the date listener below, which uses it as the fallback date for read-only
    	// prompts and as a scratch calendar for month lengths, changing its fields as it goes.
    	Calendar mCurrentTime = new GregorianCalendar();
    	
    	if (!prompt.isReadOnly()) {
    		mDatePicker.setFocusable(true);
    		mDatePicker.setEnabled(true);
    		
    		mTimePicker.setFocusable(true);
    		mTimePicker.setEnabled(true);
    	} else {
    		mDatePicker.setFocusable(false);
    		mDatePicker.setEnabled(false);
    		
    		mTimePicker.setFocusable(false);
    		mTimePicker.setEnabled(false);
    	}

    	mTimePicker.setIs24HourView(prompt.isMilitaryTime());

        // Every date change refreshes the text first. The check below acts only when the picker's
        // current fields differ from the reported ones; a read-only prompt snaps back to the
        // stored answer or to mCurrentTime, an editable one clamps the day to the month's length.
        mDateListener = new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker dp, int year, int monthOfYear, int dayOfMonth) {
            	setTextValue(true);
            	
            	if (dp.getYear() != year || dp.getMonth() != monthOfYear || dp.getDayOfMonth() != dayOfMonth) {
            		 if (prompt.isReadOnly()) {
                		if(prompt.getAnswerValue() != null) {
                			Date d = (Date) prompt.getAnswerValue().getValue();
                			dp.updateDate(d.getYear() + YEARSHIFT, d.getMonth(), d.getDate());
                		}
                		else {
                			dp.updateDate(mCurrentTime.get(Calendar.YEAR),
                					mCurrentTime.get(Calendar.MONTH), mCurrentTime.get(Calendar.DATE));
                		}
            		} else {
            			// make sure we have the right date
        				mCurrentTime.set(year,monthOfYear,1);
        				// Setting day 1 first avoids a rollover while the month is set, so
        				// getActualMaximum gives that month's length; e.g. year 2023, month 1
        				// (February) gives 28, so a day of 31 becomes 28.
        				int max = mCurrentTime.getActualMaximum(Calendar.DATE);
        				
        				if (dayOfMonth>max) {
        					dp.updateDate(year, monthOfYear, max);
        				} else {
        					dp.updateDate(year, monthOfYear, dayOfMonth);
        				}
            		}
            	}
            }
        };

    	// Every time change refreshes the text line, so touching the time picker also marks the
    	// question answered.
    	mTimePicker.setOnTimeChangedListener( new TimePickerAdvanced.OnTimeChangedListener() {
			public void onTimeChanged(TimePickerAdvanced view, int hourOfDay, int minute, int second) {
				setTextValue(true);
			}
    	});

        // A StringData answer holds no Date, so the current moment is shown instead; any other
        // answer value is cast to Date. With a stored answer the text shows it; without one the
        // pickers show now but the placeholder stays, leaving the question unanswered.
        try {
            prompt.getAnswerText();
            Date d = null;
            if (prompt.getAnswerValue() != null) {
            	if (prompt.getAnswerValue() instanceof StringData) {
            		d = new Date();
            	} else {
                	d = (Date) prompt.getAnswerValue().getValue();
            	}
            	
				// init installs mDateListener together with the date so later picker changes reach
				// it.
				mDatePicker.init(d.getYear() + YEARSHIFT, d.getMonth(), d.getDate(),mDateListener);
                mTimePicker.setCurrentHour(d.getHours());
                mTimePicker.setCurrentMinute(d.getMinutes());
                mTimePicker.setCurrentSecond(d.getSeconds());
                setTextValue(true);
            } else {
            	d = new Date();

            	mDatePicker.init(d.getYear() + YEARSHIFT, d.getMonth(), d.getDate(),mDateListener);
                mTimePicker.setCurrentHour(d.getHours());
                mTimePicker.setCurrentMinute(d.getMinutes());
                mTimePicker.setCurrentSecond(d.getSeconds());
                setTextValue(false);
            }
        } catch (Exception e) {
        	// Any failure while loading, such as a value that is not a Date, leaves the question
        	// showing as unanswered.
        	e.printStackTrace();
        	setTextValue(false);
        }
        mNowButton.setEnabled(!prompt.isReadOnly());
        mNowButton.setOnClickListener(new OnClickListener() {


            // clearAnswer resets the pickers to now and the text is then filled in, answering with
            // the current moment.
            public void onClick(View v) {
            	clearAnswer();
            	setTextValue(true);
            }
        });

        mClearButton.setEnabled(!prompt.isReadOnly() ? true : false);
        mClearButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// Only the text is reset; the pickers keep their values, but getAnswer returns
            	// null while the placeholder shows.
            	setTextValue(false);
            }
        });
        this.bAutoStamp = prompt.isAutoStamp();
    }


    /**
     * Hides the soft keyboard for this widget's window instead of focusing a field.
     */
    public void setFocus(Context context) {
        InputMethodManager inputManager =
            (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    public void refresh(){
    	
    }
    /**
     * The text is read before the superclass restores child view state; if it held the placeholder
     * beforehand, the placeholder is set again afterwards, so restored text cannot make an
     * unanswered question look answered.
     */
    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        String stringTextValue = mTextValue.getText().toString();
        super.dispatchRestoreInstanceState(container);
        if(stringTextValue.equals(EMPTY_STRING))
            setTextValue(false);
    }
}
