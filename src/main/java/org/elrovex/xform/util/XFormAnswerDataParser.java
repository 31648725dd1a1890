/*
 * Converts the raw text of a form instance value into a typed answer object, choosing the type by
 * a data type code and returning null when there is nothing to convert or a number does not parse.
 * It is a stateless utility with one static entry point: the text is trimmed, and then a single
 * switch branch builds the answer for that type.
 */
package org.elrovex.xform.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.EmailReportData;
import org.elrovex.core.model.data.GeoPointData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.utils.DateUtils;

/**
 * Turns the text of an instance node, as written in XML, into the answer type of its data type.
 */
public final class XFormAnswerDataParser {

	/**
	 * Private, so the class is only used through its static method.
	 */
	private XFormAnswerDataParser() {
	}

	/** The typed answer, or null for null, empty or unparsable text. */
	public static IAnswerData getAnswerData(String text, int dataType) {
		if (text == null) {
			return null;
		}
		// Whitespace-only text counts as empty, so "  " gives null just as "" does.
		String trimmed = text.trim();
		if (trimmed.length() == 0) {
			return null;
		}
		try {
			switch (dataType) {
			case Constants.DATATYPE_INTEGER:
				// Parsed as a long, so "12" gives 12, while "1.5" or "abc" throws
				// NumberFormatException and becomes null below.
				return new LongData(Long.parseLong(trimmed));
			case Constants.DATATYPE_DECIMAL:
				return new BigDecimalData(new BigDecimal(trimmed));
			case Constants.DATATYPE_DATE:
				Date d = DateUtils.parseDate(trimmed);
				return d == null ? null : new DateData(d);
			case Constants.DATATYPE_TIME:
				Date t = DateUtils.parseTime(trimmed);
				return t == null ? null : new TimeData(t);
			case Constants.DATATYPE_DATE_TIME:
				Date dt = DateUtils.parseDateTime(trimmed);
				return dt == null ? null : new DateTimeData(dt);
			case Constants.DATATYPE_CHOICE:
				return new SelectOneData(new Selection(trimmed));
			case Constants.DATATYPE_CHOICE_LIST:
				Vector<Selection> sels = new Vector<Selection>();
				// Splits on whitespace, so "a b  c" gives three selections in order; duplicates
				// are kept.
				StringTokenizer st = new StringTokenizer(trimmed);
				while (st.hasMoreTokens()) {
					sels.addElement(new Selection(st.nextToken()));
				}
				return new SelectMultiData(sels);
			case Constants.DATATYPE_GEOPOINT:
				StringTokenizer parts = new StringTokenizer(trimmed);
				if (parts.countTokens() < 2) {
					return null;
				}
				// Slots that get no token stay 0.0 and tokens past the fourth are ignored, so "1.5
				// 2.5" gives {1.5, 2.5, 0, 0}.
				double[] gp = new double[4];
				for (int i = 0; i < 4 && parts.hasMoreTokens(); i++) {
					gp[i] = Double.parseDouble(parts.nextToken());
				}
				return new GeoPointData(gp);
			case Constants.DATATYPE_EMAIL_REPORT:
				// This branch and the default keep the untrimmed text.
				return new EmailReportData(text);
			default:
				return new StringData(text);
			}
		} catch (NumberFormatException e) {
			// Covers every numeric parse above, including the geopoint tokens.
			return null;
		}
	}
}
