/*
 * Keeps a time-of-day answer in DateBasedData's date field and shows it as ISO-8601 time with the
 * default zone's offset, through DateUtils.formatTime.
 */
package org.elrovex.core.model.data;

import java.util.Date;

import org.elrovex.core.model.utils.DateUtils;

/**
 * A time-of-day answer. getValue gives a copy, so callers may change it.
 */
public class TimeData extends DateBasedData {

	public TimeData() {
	}

	public TimeData(Date d) {
		setValue(d);
	}

	public IAnswerData clone() {
		return new TimeData(d);
	}

	public String getDisplayText() {
		return DateUtils.formatTime(d, DateUtils.FORMAT_ISO8601);
	}
}
