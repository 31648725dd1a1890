/*
 * Function-call node, plus the static conversions every other node uses to turn values into
 * Boolean, Double, String or Date. eval dispatches on name: count and sum read a node set straight
 * from their path argument, and every other function first evaluates all its arguments in order
 * and then works on those values. Comparison, negation and path nodes call toBoolean, toNumeric,
 * toString and toDate, so changing one of them changes how every operator treats that type.
 */
package org.elrovex.xpath.expr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Pattern;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.DateTime;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapList;
import org.elrovex.core.util.externalizable.ExtWrapTagged;
import org.elrovex.core.util.externalizable.PrototypeFactory;
import org.elrovex.xpath.XPathTypeMismatchException;

/**
 * A function call, and the conversions between XPath values. Functions: true, false, boolean,
 * not, number, string, int, round, floor, ceiling, sum, count, concat, string-length, substr,
 * contains, starts-with, selected, count-selected, if, coalesce, regex, today, now, date,
 * format-date, boolean-from-string.
 */
public class XPathFuncExpr extends XPathExpression {
	/**
	 * Milliseconds in one day (24 × 60 × 60 × 1000); the day counts in toNumeric and toDate are
	 * built on it.
	 */
	private static final long DAY_IN_MS = 86400000L;

	public String name;
	public XPathExpression[] args;

	public XPathFuncExpr() {
	}

	public XPathFuncExpr(String name, XPathExpression[] args) {
		this.name = name;
		this.args = args;
	}

	public Object eval(FormInstance model, EvaluationContext evalContext) {
		// count and sum take the path node itself, not its value, because eval on a path gives
		// only the first node's value.
		if (name.equals("count") || name.equals("sum")) {
			if (!(args[0] instanceof XPathPathExpr)) {
				throw new XPathTypeMismatchException(name + "() needs a path");
			}
			Vector<TreeReference> nodes = ((XPathPathExpr) args[0]).evalNodeset(model, evalContext);
			if (name.equals("count")) {
				// The number of matching nodes; 0 when nothing matches.
				return new Double(nodes.size());
			}
			double sum = 0;
			for (int i = 0; i < nodes.size(); i++) {
				// Each node's answer goes through getValue and toNumeric; an empty answer becomes
				// "" and so NaN, and one NaN makes the whole sum NaN. With no matching nodes the
				// sum stays 0.
				sum += toNumeric(XPathPathExpr.getValue(model.resolveReference(nodes.elementAt(i)).getValue())).doubleValue();
			}
			return new Double(sum);
		}
		// Every argument is evaluated before the name is looked at, so "if" and "coalesce"
		// evaluate both branches, and a failing argument fails the call even where its value would
		// not be used.
		Object[] v = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			v[i] = args[i].eval(model, evalContext);
		}
		if (name.equals("true") || name.equals("false")) {
			// true() and false() ignore any arguments they are given.
			return new Boolean(name.equals("true"));
		} else if (name.equals("boolean")) {
			return toBoolean(v[0]);
		} else if (name.equals("not")) {
			return new Boolean(!toBoolean(v[0]).booleanValue());
		} else if (name.equals("number")) {
			return toNumeric(v[0]);
		} else if (name.equals("string")) {
			return toString(v[0]);
		} else if (name.equals("int")) {
			double d = toNumeric(v[0]).doubleValue();
			// Truncates toward zero: 2.7 gives 2 and -2.7 gives -2, unlike floor, which gives -3.
			return new Double(d < 0 ? Math.ceil(d) : Math.floor(d));
		} else if (name.equals("round")) {
			double d = toNumeric(v[0]).doubleValue();
			// The optional second argument is the number of decimal places, truncated to an int;
			// negative values round to tens, hundreds and so on.
			int digits = v.length > 1 ? toNumeric(v[1]).intValue() : 0;
			// BigDecimal.valueOf throws on NaN or infinity, so those pass through unrounded. It
			// works from the shortest decimal text of the double, so round(1.005, 2) gives 1.01,
			// and HALF_UP sends halves away from zero: round(2.5) gives 3 and round(-2.5) gives
			// -3.
			return (Double.isNaN(d) || Double.isInfinite(d)) ? new Double(d)
					: new Double(BigDecimal.valueOf(d).setScale(digits, RoundingMode.HALF_UP).doubleValue());
		} else if (name.equals("floor")) {
			return new Double(Math.floor(toNumeric(v[0]).doubleValue()));
		} else if (name.equals("ceiling")) {
			return new Double(Math.ceil(toNumeric(v[0]).doubleValue()));
		} else if (name.equals("concat")) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < v.length; i++) {
				sb.append(toString(v[i]));
			}
			return sb.toString();
		} else if (name.equals("string-length")) {
			return new Double(toString(v[0]).length());
		} else if (name.equals("substr")) {
			String s = toString(v[0]);
			// Positions count from 0 and the end is exclusive; start is clamped to 0..length and
			// end to start..length, so substr("hello", 1, 3) gives "el", and bounds past either
			// end give a shorter or empty text instead of an exception. Without a third argument
			// the text runs to its end.
			int start = Math.max(0, Math.min(s.length(), toNumeric(v[1]).intValue()));
			int end = v.length > 2 ? Math.max(start, Math.min(s.length(), toNumeric(v[2]).intValue())) : s.length();
			return s.substring(start, end);
		} else if (name.equals("contains")) {
			// True also when the second text is empty, since indexOf("") is 0.
			return new Boolean(toString(v[0]).indexOf(toString(v[1])) != -1);
		} else if (name.equals("starts-with")) {
			return new Boolean(toString(v[0]).startsWith(toString(v[1])));
		} else if (name.equals("selected")) {
			// The first argument is split on spaces and the second, trimmed, must equal one of the
			// pieces: "a b" with "b" holds, while "ab" with "b" does not.
			return new Boolean(DateUtils.split(toString(v[0]), " ", true).contains(toString(v[1]).trim()));
		} else if (name.equals("count-selected")) {
			// Counts the pieces DateUtils.split returns for the space-separated text.
			return new Double(DateUtils.split(toString(v[0]), " ", true).size());
		} else if (name.equals("if")) {
			// Returns the chosen, already evaluated value unchanged, so its type passes through to
			// the caller.
			return toBoolean(v[0]).booleanValue() ? v[1] : v[2];
		} else if (name.equals("coalesce")) {
			// A first value whose text is empty, such as an unanswered path, yields the second;
			// otherwise the first value is returned with its own type.
			return toString(v[0]).length() > 0 ? v[0] : v[1];
		} else if (name.equals("regex")) {
			// The first argument is the text and the second the pattern; find() succeeds on a
			// match anywhere, so anchors are needed to test the whole text. The pattern is
			// compiled on every call, and bad pattern syntax raises PatternSyntaxException.
			return new Boolean(Pattern.compile(toString(v[1])).matcher(toString(v[0])).find());
		} else if (name.equals("today")) {
			// Formats now as an ISO-8601 date and parses it back, which yields today's date
			// without a time of day, unlike now().
			return toDate(DateUtils.formatDate(new Date(), DateUtils.FORMAT_ISO8601));
		} else if (name.equals("now")) {
			// A DateTime, so toNumeric keeps the time of day as a fraction and toString prints the
			// time.
			return new DateTime(System.currentTimeMillis());
		} else if (name.equals("date")) {
			return toDate(v[0]);
		} else if (name.equals("format-date")) {
			// When toDate yields null, formatDate returns "".
			return formatDate(toDate(v[0]), toString(v[1]));
		} else if (name.equals("boolean-from-string")) {
			// Only the exact texts "true" and "1" give true; "TRUE" or " 1" give false.
			return new Boolean(toString(v[0]).equals("true") || toString(v[0]).equals("1"));
		}
		// Reached for any name none of the branches above matches.
		throw new XPathTypeMismatchException("unknown function " + name + "()");
	}

	/** Boolean: a non-zero number, a non-empty text, any date. */
	public static Boolean toBoolean(Object o) {
		// NaN counts as false along with 0; an answer object is first turned into its XPath value
		// by XPathPathExpr.getValue. null and any other object give false, except a Date, which is
		// always true.
		if (o instanceof Boolean) {
			return (Boolean) o;
		} else if (o instanceof Double) {
			double d = ((Double) o).doubleValue();
			return new Boolean(d != 0 && !Double.isNaN(d));
		} else if (o instanceof String) {
			return new Boolean(((String) o).length() > 0);
		} else if (o instanceof IAnswerData) {
			return toBoolean(XPathPathExpr.getValue((IAnswerData) o));
		}
		return new Boolean(o instanceof Date);
	}

	/**
	 * A number, NaN when there is none. A date counts days since 1970-01-01 in local time (whole
	 * days; a DateTime keeps its time of day as a fraction).
	 */
	public static Double toNumeric(Object o) {
		// true gives 1 and false 0; any Number is widened to a double.
		if (o instanceof Boolean) {
			return new Double(((Boolean) o).booleanValue() ? 1 : 0);
		} else if (o instanceof Number) {
			return new Double(((Number) o).doubleValue());
		} else if (o instanceof String) {
			String s = ((String) o).trim();
			// Only plain decimals parse after trimming: "12", "-3.25", "12." and ".5" do, while
			// "+1", "1e3", "1,5" and "" give NaN instead of an exception.
			return s.matches("-?(\\d+(\\.\\d*)?|\\.\\d+)") ? Double.valueOf(s) : new Double(Double.NaN);
		} else if (o instanceof Date) {
			long t = ((Date) o).getTime();
			// The default time zone's offset at that instant moves the UTC milliseconds to local
			// time before dividing by a day; e.g. t = 0 with an offset of +3,600,000 ms gives
			// 0.0417 days, floored to 0 for a plain Date and kept as 0.0417 for a DateTime.
			double days = (t + TimeZone.getDefault().getOffset(t)) / (double) DAY_IN_MS;
			return new Double(o instanceof DateTime ? days : Math.floor(days));
		} else if (o instanceof IAnswerData) {
			return toNumeric(XPathPathExpr.getValue((IAnswerData) o));
		}
		// null and any other object give NaN.
		return new Double(Double.NaN);
	}

	/** Text: whole numbers without ".0", dates in ISO-8601, answers as their text. */
	public static String toString(Object o) {
		if (o instanceof Double) {
			double d = ((Double) o).doubleValue();
			// BigDecimal can't hold NaN or infinity, so these print as Java prints doubles: "NaN",
			// "Infinity", "-Infinity".
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				return String.valueOf(d);
			}
			// Strips trailing zeros and prints without an exponent: 3.0 gives "3", 2.50 gives
			// "2.5", and 100.0 gives "100" rather than "1E+2".
			return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
		} else if (o instanceof Date) {
			Date d = (Date) o;
			DateUtils.DateFields f = DateUtils.getFields(d);
			// A plain Date at local midnight prints as a date only; a DateTime, or any time other
			// than midnight, prints with its time.
			boolean midnight = f.hour == 0 && f.minute == 0 && f.second == 0 && f.secTicks == 0;
			return (midnight && !(d instanceof DateTime)) ? DateUtils.formatDate(d, DateUtils.FORMAT_ISO8601)
					: DateUtils.formatDateTime(d, DateUtils.FORMAT_ISO8601);
		} else if (o instanceof IAnswerData) {
			// Answers print as their display text directly, without passing through getValue.
			return ((IAnswerData) o).getDisplayText();
		}
		// null gives "", so a missing value compares as empty text.
		return o == null ? "" : o.toString();
	}

	/** A date: a number of days since 1970-01-01, or ISO-8601 text; null when it is none. */
	public static Date toDate(Object o) {
		if (o instanceof Date) {
			// A Date or DateTime comes back as the same object.
			return (Date) o;
		} else if (o instanceof Double && !((Double) o).isNaN()) {
			// The date built from new DateFields is the base; the day count is added to it plus
			// half a day, and the time fields are then cleared, so an offset of a few hours
			// between the base and local midnight still lands on the intended day. longValue
			// truncates toward zero: 2.9 counts as 2 days.
			DateUtils.DateFields f = new DateUtils.DateFields();
			Date d = DateUtils.getDate(f);
			f = DateUtils.getFields(new Date(d.getTime() + ((Double) o).longValue() * DAY_IN_MS + DAY_IN_MS / 2));
			f.hour = f.minute = f.second = f.secTicks = 0;
			return DateUtils.getDate(f);
		} else if (o instanceof String) {
			// Text goes to DateUtils.parseDateTime, which decides the forms it accepts.
			return DateUtils.parseDateTime((String) o);
		} else if (o instanceof IAnswerData) {
			return toDate(XPathPathExpr.getValue((IAnswerData) o));
		}
		// Booleans, NaN and null give null; formatDate checks for that.
		return null;
	}

	/** format-date: %Y year, %y two-digit year, %m month, %d day, %H hour, %M minute, %S second. */
	private static String formatDate(Date d, String format) {
		// A missing date formats as empty text instead of failing.
		if (d == null) {
			return "";
		}
		DateUtils.DateFields f = DateUtils.getFields(d);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < format.length(); i++) {
			char c = format.charAt(i);
			// Ordinary characters, and a '%' that is the last character, are copied unchanged.
			if (c != '%' || i + 1 == format.length()) {
				sb.append(c);
				continue;
			}
			char k = format.charAt(++i);
			// Maps the key after '%' to a date field; any other key gives -1.
			int n = k == 'Y' ? f.year : k == 'y' ? f.year % 100 : k == 'm' ? f.month : k == 'd' ? f.day
					: k == 'H' ? f.hour : k == 'M' ? f.minute : k == 'S' ? f.second : -1;
			if (n < 0) {
				// Unknown keys are copied with their '%', so "%q" stays "%q".
				sb.append('%').append(k);
			} else {
				// Values below 10 get a leading zero except for %Y: day 5 gives "05", and %y of a
				// year ending in 07 gives "07".
				sb.append(n < 10 && k != 'Y' ? "0" + n : String.valueOf(n));
			}
		}
		return sb.toString();
	}

	public void getTriggers(Vector<TreeReference> v) {
		// Collects the paths read by every argument, in argument order; for count and sum this is
		// the path argument's own reference.
		for (int i = 0; i < args.length; i++) {
			args[i].getTriggers(v);
		}
	}

	public boolean equals(Object o) {
		// Equal only when the name, the argument count and each argument, in order, all match.
		if (!(o instanceof XPathFuncExpr) || !name.equals(((XPathFuncExpr) o).name) || args.length != ((XPathFuncExpr) o).args.length) {
			return false;
		}
		for (int i = 0; i < args.length; i++) {
			if (!args[i].equals(((XPathFuncExpr) o).args[i])) {
				return false;
			}
		}
		return true;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("{func-expr:" + name);
		for (int i = 0; i < args.length; i++) {
			sb.append(",").append(args[i]);
		}
		return sb.append("}").toString();
	}

	public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
		name = ExtUtil.readString(in);
		// Arguments are read as a list of tagged objects, the same shape writeExternal writes, and
		// copied into a fresh array.
		Vector v = (Vector) ExtUtil.read(in, new ExtWrapList(new ExtWrapTagged()), pf);
		args = new XPathExpression[v.size()];
		v.copyInto(args);
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		// The name comes first, then the argument list, the order readExternal expects.
		ExtUtil.writeString(out, name);
		Vector v = new Vector();
		for (int i = 0; i < args.length; i++) {
			v.addElement(args[i]);
		}
		ExtUtil.write(out, new ExtWrapList(v, new ExtWrapTagged()));
	}
}
