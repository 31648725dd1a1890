/*
 * Holds a date-and-time answer and shows it in ISO 8601 date-time form.
 */
package org.elrovex.core.model.data;

import java.util.Date;

import org.elrovex.core.model.utils.DateUtils;

/**
 * A date and time answer. getValue gives a copy, so callers may change it.
 */
public class DateTimeData extends DateBasedData {

	public DateTimeData() {
	}

	public DateTimeData(Date d) {
		setValue(d);
	}

	public IAnswerData clone() {
		// The new answer's constructor copies d through setValue, so the clone shares no Date with
		// this one.
		return new DateTimeData(d);
	}

	public String getDisplayText() {
		return DateUtils.formatDateTime(d, DateUtils.FORMAT_ISO8601);
	}
}
