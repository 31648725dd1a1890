/*
 * Builds a time picker from an inflated layout of three number wheels and an AM/PM button, and
 * converts between the wheels and a 24-hour hour. In the 12-hour view the hour wheel runs 1 to 12
 * and mIsAm picks the half of the day. In the 24-hour view it runs 0 to 23 and the button is
 * hidden. Any wheel change or button press reports the full 24-hour time to the one registered
 * listener. The setters change the wheels through NumberPicker.setValue, which does not notify.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.renvorio.doforms.android.R;

/**
 * A time picker with seconds: hour, minute and second wheels, and an AM/PM button in the 12-hour
 * view.
 */
public class TimePickerAdvanced extends LinearLayout {

	public interface OnTimeChangedListener {
		void onTimeChanged(TimePickerAdvanced view, int hourOfDay, int minute, int second);
	}

	private NumberPicker mHour;
	private NumberPicker mMinute;
	private NumberPicker mSecond;
	private Button mAmPm;
	/**
	 * Starts false, so a new picker shows the 12-hour view until setIs24HourView is called.
	 */
	private boolean mIs24HourView = false;
	/**
	 * Only read in the 12-hour view; in the 24-hour view it can be stale, and it is recomputed
	 * whenever setCurrentHour runs in the 12-hour view.
	 */
	private boolean mIsAm = true;
	private OnTimeChangedListener mListener;

	public TimePickerAdvanced(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.time_picker_advanced, this, true);
		mHour = (NumberPicker) findViewById(R.id.hour);
		mMinute = (NumberPicker) findViewById(R.id.minute);
		mSecond = (NumberPicker) findViewById(R.id.second);
		mAmPm = (Button) findViewById(R.id.amPm);
		mMinute.setMinValue(0);
		mMinute.setMaxValue(59);
		mSecond.setMinValue(0);
		mSecond.setMaxValue(59);
		NumberPicker.OnValueChangeListener changed = new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				onTimeChanged();
			}
		};
		mHour.setOnValueChangedListener(changed);
		mMinute.setOnValueChangedListener(changed);
		mSecond.setOnValueChangedListener(changed);
		mAmPm.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Toggling changes only the half of the day: with 3 on the wheel, getCurrentHour
				// goes from 3 to 15.
				mIsAm = !mIsAm;
				updateAmPm();
				onTimeChanged();
			}
		});
		// Sets the hour wheel to 1 to 12 for the default 12-hour view and shows the button; the
		// minute and second ranges were set above.
		updateHourRange();
	}

	private void onTimeChanged() {
		if (mListener != null) {
			mListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute(), getCurrentSecond());
		}
	}

	private void updateAmPm() {
		mAmPm.setText(mIsAm ? "AM" : "PM");
		mAmPm.setVisibility(mIs24HourView ? View.GONE : View.VISIBLE);
	}

	private void updateHourRange() {
		if (mIs24HourView) {
			mHour.setMinValue(0);
			mHour.setMaxValue(23);
		} else {
			mHour.setMinValue(1);
			mHour.setMaxValue(12);
		}
		updateAmPm();
	}

	public void setOnTimeChangedListener(OnTimeChangedListener listener) {
		mListener = listener;
	}

	public Integer getCurrentHour() {
		int h = mHour.getValue();
		if (mIs24HourView) {
			return h;
		}
		// 12 on the wheel means the start of its half: 12 AM gives 0, 12 PM gives 12, and 3 PM
		// gives 3 + 12 = 15.
		return (h % 12) + (mIsAm ? 0 : 12);
	}

	public void setCurrentHour(Integer hour) {
		if (!mIs24HourView) {
			// Converts a 0 to 23 hour for the 1 to 12 wheel: 0 becomes 12 AM, 12 becomes 12 PM,
			// and 13 becomes 1 PM.
			mIsAm = hour < 12;
			hour = hour % 12 == 0 ? 12 : hour % 12;
		}
		mHour.setValue(hour);
		updateAmPm();
	}

	public Integer getCurrentMinute() {
		return mMinute.getValue();
	}

	public void setCurrentMinute(Integer minute) {
		mMinute.setValue(minute);
	}

	public Integer getCurrentSecond() {
		return mSecond.getValue();
	}

	public void setCurrentSecond(Integer second) {
		mSecond.setValue(second);
	}

	public boolean is24HourView() {
		return mIs24HourView;
	}

	/**
	 * Switches the view, keeping the time.
	 */
	public void setIs24HourView(Boolean is24HourView) {
		// The hour is read before the flag and the wheel range change, because afterwards the
		// wheel value would be decoded by the new view's rules and may already be clamped to the
		// new range.
		int hour = getCurrentHour();
		mIs24HourView = is24HourView;
		updateHourRange();
		setCurrentHour(hour);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The children are disabled one by one, because disabling a layout does not disable the
		// views inside it.
		super.setEnabled(enabled);
		mHour.setEnabled(enabled);
		mMinute.setEnabled(enabled);
		mSecond.setEnabled(enabled);
		mAmPm.setEnabled(enabled);
	}
}
