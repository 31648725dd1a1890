/*
 * Converts between Date and the text forms the form uses: ISO-8601 for stored answers,
 * month/day/year for lookup data, and display patterns for the app. All of it goes through
 * DateFields, which holds one date's parts in one time zone. getFields splits a Date in the
 * default zone and getDate rebuilds one, while the parsers fill fields step by step and call check
 * before building. split is the tokenizer every parser shares.
 */
package org.elrovex.core.model.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * Dates as the instance stores them (ISO-8601: yyyy-MM-dd, HH:mm:ss.SSS+hh:mm and
 * yyyy-MM-ddTHH:mm:ss.SSS+hh:mm), and as the app shows them. Parsers give null for text they
 * can't read; text without a zone is local time.
 */
public final class DateUtils {
	public static final int FORMAT_ISO8601 = 1;

	/** The parts of a date and time in one time zone; month and day count from 1. */
	public static class DateFields {
		public int year = 1970;
		public int month = 1;
		public int day = 1;
		public int hour;
		public int minute;
		public int second;
		public int secTicks;

		public DateFields() {
		}

		/**
		 * Month length comes from the calendar, so 2023-02-29 fails and 2024-02-29 passes; every
		 * other part is range-checked.
		 */
		public boolean check() {
			Calendar cd = Calendar.getInstance();
			cd.clear();
			cd.set(year, month - 1, 1);
			return year > 0 && month >= 1 && month <= 12 && day >= 1 && day <= cd.getActualMaximum(Calendar.DAY_OF_MONTH)
					&& hour >= 0 && hour < 24 && minute >= 0 && minute < 60 && second >= 0 && second < 60
					&& secTicks >= 0 && secTicks < 1000;
		}
	}

	private DateUtils() {
	}

	public static DateFields getFields(Date d) {
		Calendar cd = Calendar.getInstance();
		cd.setTime(d);
		DateFields f = new DateFields();
		f.year = cd.get(Calendar.YEAR);
		f.month = cd.get(Calendar.MONTH) + 1;
		f.day = cd.get(Calendar.DAY_OF_MONTH);
		f.hour = cd.get(Calendar.HOUR_OF_DAY);
		f.minute = cd.get(Calendar.MINUTE);
		f.second = cd.get(Calendar.SECOND);
		f.secTicks = cd.get(Calendar.MILLISECOND);
		return f;
	}

	public static Date getDate(DateFields f) {
		return getDate(f, TimeZone.getDefault());
	}

	private static Date getDate(DateFields f, TimeZone tz) {
		Calendar cd = Calendar.getInstance(tz);
		// clear() runs first so no field of the current instant carries into the result.
		cd.clear();
		cd.set(f.year, f.month - 1, f.day, f.hour, f.minute, f.second);
		cd.set(Calendar.MILLISECOND, f.secTicks);
		return cd.getTime();
	}

	public static String formatDate(Date d, int format) {
		DateFields f = getFields(d);
		return f.year + "-" + pad(f.month, 2) + "-" + pad(f.day, 2);
	}

	public static String formatTime(Date d, int format) {
		DateFields f = getFields(d);
		// getOffset gives milliseconds for that instant, daylight saving included; dividing by
		// 60000 gives minutes, e.g. -300 prints as -05:00.
		int offset = TimeZone.getDefault().getOffset(d.getTime()) / 60000;
		return pad(f.hour, 2) + ":" + pad(f.minute, 2) + ":" + pad(f.second, 2) + "." + pad(f.secTicks, 3)
				+ (offset < 0 ? "-" : "+") + pad(Math.abs(offset) / 60, 2) + ":" + pad(Math.abs(offset) % 60, 2);
	}

	public static String formatDateTime(Date d, int format) {
		return formatDate(d, format) + "T" + formatTime(d, format);
	}

	/**
	 * Pads with zeros on the left up to len digits and leaves longer numbers as they are, e.g.
	 * pad(7, 3) is "007".
	 */
	private static String pad(int n, int len) {
		String s = String.valueOf(n);
		while (s.length() < len) {
			s = "0" + s;
		}
		return s;
	}

	public static Date parseDate(String str) {
		DateFields f = new DateFields();
		return parseDate(str, f) ? getDate(f) : null;
	}

	public static Date parseTime(String str) {
		return parseTime(str, new DateFields());
	}

	/** A date-time, a date alone (at midnight) or a time alone (on 1970-01-01). */
	public static Date parseDateTime(String str) {
		int i = str.indexOf('T');
		if (i == -1) {
			// Without a T, a colon marks the text as a time; otherwise it is read as a date.
			return str.indexOf(':') == -1 ? parseDate(str) : parseTime(str);
		}
		DateFields f = new DateFields();
		// The same fields take the date first and then the time, so the time parser builds the
		// full date-time in the zone the text names, or in the default zone.
		return parseDate(str.substring(0, i), f) ? parseTime(str.substring(i + 1), f) : null;
	}

	private static boolean parseDate(String str, DateFields f) {
		// Needs exactly three numbers separated by dashes; e.g. 2024-3-5 is accepted.
		Vector pieces = split(str.trim(), "-", false);
		if (pieces.size() != 3) {
			return false;
		}
		try {
			f.year = Integer.parseInt((String) pieces.elementAt(0));
			f.month = Integer.parseInt((String) pieces.elementAt(1));
			f.day = Integer.parseInt((String) pieces.elementAt(2));
		} catch (NumberFormatException e) {
			return false;
		}
		return f.check();
	}

	/** HH:mm[:ss[.SSS]] with an optional zone: Z, +hh, +hh:mm or +hhmm. */
	private static Date parseTime(String str, DateFields f) {
		str = str.trim();
		TimeZone tz = TimeZone.getDefault();
		int z = str.length();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// The first Z, + or - starts the zone; the time digits contain none, so the date part
			// must already be cut off.
			if (c == 'Z' || c == '+' || c == '-') {
				z = i;
				break;
			}
		}
		if (z < str.length()) {
			String zone = str.substring(z);
			if (!zone.equals("Z")) {
				String hhmm = zone.substring(1).replace(":", "");
				if (!hhmm.matches("\\d\\d(\\d\\d)?")) {
					return null;
				}
				// Normalizes the zone for TimeZone's GMT id, e.g. "+0530" to "+05:30" and "-03" to
				// "-03:00"; "Z" becomes plain GMT.
				zone = zone.charAt(0) + hhmm.substring(0, 2) + ":" + (hhmm.length() == 4 ? hhmm.substring(2) : "00");
			}
			tz = TimeZone.getTimeZone("GMT" + (zone.equals("Z") ? "" : zone));
		}
		Vector pieces = split(str.substring(0, z), ":", false);
		if (pieces.size() != 2 && pieces.size() != 3) {
			return null;
		}
		try {
			f.hour = Integer.parseInt((String) pieces.elementAt(0));
			f.minute = Integer.parseInt((String) pieces.elementAt(1));
			if (pieces.size() == 3) {
				double fsec = Double.parseDouble((String) pieces.elementAt(2));
				// Seconds may carry a fraction: "30.25" gives second 30 and secTicks 250.
				f.second = (int) fsec;
				f.secTicks = (int) Math.round(1000 * (fsec - f.second));
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return f.check() ? getDate(f, tz) : null;
	}

	/**
	 * Display-style text, as lookup tables hold it: M/d/yyyy (or yy), optionally followed by
	 * H:m[:s] [AM|PM]; a time alone is on today's date.
	 */
	public static Date parseDateTimeN(String str) {
		str = str.trim();
		// Starts from today's date at midnight, so text without a date keeps today's date.
		DateFields f = getFields(new Date());
		f.hour = f.minute = f.second = f.secTicks = 0;
		String timeStr = str;
		if (str.indexOf('/') != -1) {
			int i = str.indexOf(' ');
			Vector pieces = split(i == -1 ? str : str.substring(0, i), "/", false);
			// Text after the first space is the time part; without a '/', the whole string is read
			// as a time.
			timeStr = i == -1 ? null : str.substring(i + 1).trim();
			if (pieces.size() != 3) {
				return null;
			}
			try {
				f.month = Integer.parseInt((String) pieces.elementAt(0));
				f.day = Integer.parseInt((String) pieces.elementAt(1));
				f.year = Integer.parseInt((String) pieces.elementAt(2));
			} catch (NumberFormatException e) {
				return null;
			}
			if (f.year < 100) {
				// Two-digit years fall in 2000-2099, e.g. "3/4/24" becomes 2024-03-04.
				f.year += 2000;
			}
		}
		if (timeStr != null) {
			String upper = timeStr.toUpperCase();
			boolean pm = upper.endsWith("PM");
			boolean am = upper.endsWith("AM");
			Vector pieces = split((pm || am) ? timeStr.substring(0, timeStr.length() - 2).trim() : timeStr, ":", false);
			if (pieces.size() != 2 && pieces.size() != 3) {
				return null;
			}
			try {
				// With AM or PM the hour is taken modulo 12, so 12 AM is 0, 12 PM is 12 and 1 PM
				// is 13; without them it is taken modulo 24.
				f.hour = Integer.parseInt((String) pieces.elementAt(0)) % ((pm || am) ? 12 : 24) + (pm ? 12 : 0);
				f.minute = Integer.parseInt((String) pieces.elementAt(1));
				f.second = pieces.size() == 3 ? Integer.parseInt((String) pieces.elementAt(2)) : 0;
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return f.check() ? getDate(f) : null;
	}

	/**
	 * The answer of a date, time or date-time question (or a calculation's text holding one) as
	 * the app shows it: MM/dd/yy, and HH:mm:ss (military time) or hh:mm:ss AM/PM. Text that is no
	 * date is given back as it is; null when unanswered.
	 */
	public static String formatDateTime(FormEntryPrompt prompt) {
		IAnswerData data = prompt.getAnswerValue();
		if (data == null) {
			return null;
		}
		// The answer's class decides the kind of value; other answers, such as calculation text,
		// fall back to the question's data type.
		int type = data instanceof DateData ? Constants.DATATYPE_DATE : data instanceof TimeData ? Constants.DATATYPE_TIME
				: data instanceof DateTimeData ? Constants.DATATYPE_DATE_TIME : prompt.getDataType();
		Date d;
		if (data.getValue() instanceof Date) {
			d = (Date) data.getValue();
		} else {
			String text = data.getDisplayText();
			d = type == Constants.DATATYPE_DATE ? parseDate(text) : type == Constants.DATATYPE_TIME ? parseTime(text) : parseDateTime(text);
			if (d == null) {
				return text;
			}
		}
		String time = prompt.isMilitaryTime() ? "HH:mm:ss" : "hh:mm:ss aa";
		String pattern = type == Constants.DATATYPE_DATE ? "MM/dd/yy" : type == Constants.DATATYPE_TIME ? time : "MM/dd/yy " + time;
		// SimpleDateFormat uses the default locale and zone; e.g. 13:05 shows as 01:05:00 PM
		// unless military time is on.
		return new SimpleDateFormat(pattern).format(d);
	}

	/** Hours (as date differences give them) as H:mm, e.g. 1.5 as "1:30". */
	public static String formatHourAsHM(BigDecimal hours) {
		// Hours become whole minutes with halves rounded away from zero, e.g. 1.5 gives 90 and
		// -0.25 gives -15, which prints as "-0:15".
		long minutes = hours.multiply(BigDecimal.valueOf(60)).setScale(0, RoundingMode.HALF_UP).longValue();
		return (minutes < 0 ? "-" : "") + Math.abs(minutes) / 60 + ":" + pad((int) (Math.abs(minutes) % 60), 2);
	}

	/** The pieces of s between delimiters; with combineMultipleDelims, empty pieces are dropped. */
	public static Vector split(String s, String delim, boolean combineMultipleDelims) {
		Vector pieces = new Vector();
		int start = 0;
		while (true) {
			int i = s.indexOf(delim, start);
			String piece = i == -1 ? s.substring(start) : s.substring(start, i);
			// With combineMultipleDelims false every piece is kept: "a--b" splits into a, an empty
			// piece and b, and "" gives one empty piece.
			if (!combineMultipleDelims || piece.length() > 0) {
				pieces.addElement(piece);
			}
			if (i == -1) {
				break;
			}
			start = i + delim.length();
		}
		return pieces;
	}
}
