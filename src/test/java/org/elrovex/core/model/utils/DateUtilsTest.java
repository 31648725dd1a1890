/*
 * Expected Dates come from the date helper in the default time zone, so most checks compare
 * instants rather than text. ISO text is tried with zone offsets and malformed input, and display
 * text with 12-hour clocks and short years. The last test loads the sample form and formats
 * answers to its date, time and date-time questions, each by its question's type.
 */
package org.elrovex.core.model.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xform.parse.XFormParser;
import org.junit.Test;

/** Dates parse from and format to the instance's ISO-8601 text and the app's display text. */
public class DateUtilsTest {

	/**
	 * Month is 1-based here, hence m - 1 for Calendar; clear() first drops the current moment that
	 * getInstance holds, so only the fields set below define the instant.
	 */
	private static Date date(int y, int m, int d, int h, int min, int s, int ms) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m - 1, d, h, min, s);
		c.set(Calendar.MILLISECOND, ms);
		return c.getTime();
	}

	@Test
	public void isoTextRoundTrips() {
		Date d = date(2012, 2, 29, 23, 5, 9, 42);
		assertEquals("2012-02-29", DateUtils.formatDate(d, DateUtils.FORMAT_ISO8601));
		String dt = DateUtils.formatDateTime(d, DateUtils.FORMAT_ISO8601);
		assertTrue(dt, dt.startsWith("2012-02-29T23:05:09.042"));
		assertEquals(d, DateUtils.parseDateTime(dt));
		// A bare time sits on 1 January 1970 local time, the day parseTime gives back, so the
		// round trip compares equal.
		Date t = date(1970, 1, 1, 23, 5, 9, 42);
		assertEquals(t, DateUtils.parseTime(DateUtils.formatTime(t, DateUtils.FORMAT_ISO8601)));
		assertEquals(date(2012, 2, 29, 0, 0, 0, 0), DateUtils.parseDate("2012-02-29"));
		// A bare date parses as midnight and a bare time as that time on the epoch day; .5 is half
		// a second, 500 ms.
		assertEquals(date(2012, 2, 29, 0, 0, 0, 0), DateUtils.parseDateTime("2012-02-29"));
		assertEquals(date(1970, 1, 1, 10, 20, 30, 500), DateUtils.parseDateTime("10:20:30.5"));
		assertEquals(date(1970, 1, 1, 10, 20, 0, 0), DateUtils.parseTime("10:20"));
	}

	@Test
	public void zonesShiftTheInstant() {
		long utc = 1337248800000L; // 2012-05-17T10:00:00Z
		assertEquals(utc, DateUtils.parseDateTime("2012-05-17T10:00:00Z").getTime());
		// Every offset form reaches the same instant: 12:00 at +02:00 and 05:30 at -04:30 are both
		// 10:00 UTC.
		assertEquals(utc, DateUtils.parseDateTime("2012-05-17T12:00:00.000+02:00").getTime());
		assertEquals(utc, DateUtils.parseDateTime("2012-05-17T05:30:00-0430").getTime());
		assertEquals(utc, DateUtils.parseDateTime("2012-05-17T11:00+01").getTime());
	}

	@Test
	public void badTextGivesNull() {
		// Each bad text gives null rather than an exception.
		String[] times = { "2012-05-17T10:00", "25:00", "10:61", "10", "ab:cd", "10:00+5", "" };
		for (int i = 0; i < times.length; i++) {
			assertNull(times[i], DateUtils.parseTime(times[i]));
		}
		String[] dates = { "2011-02-29", "2012-13-01", "2012-05", "May 5", "2012-05-17T" };
		for (int i = 0; i < dates.length; i++) {
			assertNull(dates[i], DateUtils.parseDateTime(dates[i]));
		}
		// check validates the day against the 1-based month and the year: day 29 of month 2 passes
		// in a leap year and fails in a common one.
		DateUtils.DateFields f = new DateUtils.DateFields();
		f.year = 2012;
		f.month = 2;
		f.day = 29;
		assertTrue(f.check());
		f.year = 2011;
		assertFalse(f.check());
	}

	@Test
	public void displayTextParsesAndFormats() throws Exception {
		// Display text is month/day/year with an optional 12-hour clock: 1:30 PM is 13:30, 12:30
		// am is 00:30, and year 12 reads as 2012.
		assertEquals(date(2012, 5, 17, 13, 30, 0, 0), DateUtils.parseDateTimeN("5/17/2012 1:30 PM"));
		assertEquals(date(2012, 5, 17, 0, 30, 5, 0), DateUtils.parseDateTimeN("05/17/12 12:30:05 am"));
		assertEquals(date(2012, 5, 17, 0, 0, 0, 0), DateUtils.parseDateTimeN("5/17/2012"));
		Calendar now = Calendar.getInstance();
		// A time alone lands on today's date, hence the expectation built from now.
		Date t = DateUtils.parseDateTimeN("13:45");
		assertEquals(date(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), 13, 45, 0, 0), t);
		assertNull(DateUtils.parseDateTimeN("17/5/2012"));
		assertNull(DateUtils.parseDateTimeN("5/17"));
		// split keeps empty pieces unless its flag is true, which drops them, those at the ends
		// included.
		assertEquals("[a, , b]", DateUtils.split("a::b", ":", false).toString());
		assertEquals("[a, b]", DateUtils.split(":a::b:", ":", true).toString());
		// Decimal hours become h:mm: 1.5 is 1:30, and 25.9999 rounds to 60 minutes, which carry
		// into 26:00.
		assertEquals("1:30", DateUtils.formatHourAsHM(new BigDecimal("1.5")));
		assertEquals("-0:15", DateUtils.formatHourAsHM(new BigDecimal("-0.25")));
		assertEquals("26:00", DateUtils.formatHourAsHM(new BigDecimal("25.9999")));

		FormDef fd = XFormParser.getFormDef(new FileInputStream("stubs/server/forms/general.xml"));
		FormEntryModel model = new FormEntryModel(fd);
		Date d = date(2012, 5, 17, 14, 5, 6, 0);
		// Formatting follows the question's data type: a date as MM/dd/yy, a time on a 24-hour
		// clock, a date-time on a 12-hour clock, so 14:05 shows as 02:05.
		assertEquals("05/17/12", DateUtils.formatDateTime(prompt(model, "visit_date", new DateData(d))));
		assertEquals("14:05:06", DateUtils.formatDateTime(prompt(model, "visit_time", new TimeData(d))));
		String dt = DateUtils.formatDateTime(prompt(model, "visit_datetime", new DateTimeData(d)));
		assertTrue(dt, dt.startsWith("05/17/12 02:05:06 "));
		// An unanswered question formats to null, not to empty text.
		assertNull(DateUtils.formatDateTime(prompt(model, "visit_date", null)));
	}

	/** The prompt of the question of this name, answered. */
	private static FormEntryPrompt prompt(FormEntryModel model, String name, org.elrovex.core.model.data.IAnswerData answer) {
		// Walks forward until the last step of an index's reference has the name; the loop has no
		// other exit, so the name must exist in the form.
		FormIndex fi = FormIndex.createBeginningOfFormIndex();
		do {
			fi = model.getForm().incrementIndex(fi);
		} while (!fi.getReference().getName(fi.getReference().size() - 1).equals(name));
		model.getForm().setValue(answer, fi.getReference());
		return model.getQuestionPrompt(fi);
	}
}
