/*
 * Holds a calendar-day answer and shows it in ISO 8601 date form.
 */
package org.elrovex.core.model.data;

import java.util.Date;

import org.elrovex.core.model.utils.DateUtils;

/**
 * A date answer (a calendar day). getValue gives a copy, so callers may change it.
 */
public class DateData extends DateBasedData {

	public DateData() {
	}

	public DateData(Date d) {
		setValue(d);
	}

	public IAnswerData clone() {
		// Passing d directly is fine because the constructor copies it through setValue.
		return new DateData(d);
	}

	public String getDisplayText() {
		return DateUtils.formatDate(d, DateUtils.FORMAT_ISO8601);
	}
}
