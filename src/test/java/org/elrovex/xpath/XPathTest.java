/*
 * Before each test, setUp fills the parsed form's instance with three item repeats, an age,
 * answers of each date kind and a select-multiple. eval runs an expression raw with the form's
 * evaluation context narrowed to a context node, the data root unless one is given. text returns
 * the readable string. The tests cover paths, arithmetic on numbers and dates, typed comparisons,
 * functions, syntax errors, constraints judging a candidate value, and the triggers a calculation
 * depends on.
 */
package org.elrovex.xpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.Recalculate;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTime;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.xform.parse.XFormParser;
import org.junit.Before;
import org.junit.Test;

/** XPath against the instance of the sample form "general", with three items and some answers. */
public class XPathTest {
	private FormDef fd;
	private FormInstance inst;
	/**
	 * setUp sets values on data's nodes directly.
	 */
	private TreeElement data;

	@Before
	public void setUp() throws Exception {
		fd = XFormParser.getFormDef(new FileInputStream("stubs/server/forms/general.xml"));
		inst = fd.getInstance();
		data = inst.getRoot();
		String[] names = { "pen", "ink", "pad" };
		for (int k = 0; k < 3; k++) {
			// Each item is a copy of the template with multiplicity k, counted from 0, while XPath
			// counts from 1: item[2] is ink, where k = 1.
			TreeElement item = data.getChild("item", TreeReference.INDEX_TEMPLATE).deepCopy(false);
			item.setMult(k);
			data.addChild(item);
			item.getChild("item_name", 0).setValue(new StringData(names[k]));
			item.getChild("qty", 0).setValue(new LongData(k + 1));
		}
		data.getChild("age", 0).setValue(new LongData(30));
		data.getChild("visit_date", 0).setValue(new DateData(date(2012, 5, 17, 0, 0)));
		data.getChild("visit_time", 0).setValue(new TimeData(date(1970, 1, 1, 8, 15)));
		data.getChild("visit_datetime", 0).setValue(new DateTimeData(date(2012, 5, 18, 6, 30)));
		Vector<Selection> fruits = new Vector<Selection>();
		fruits.addElement(new Selection("apple"));
		fruits.addElement(new Selection("cherry"));
		data.getChild("fruits", 0).setValue(new SelectMultiData(fruits));
	}

	/**
	 * Month is 1-based; clear() leaves seconds and milliseconds at zero.
	 */
	public static Date date(int y, int m, int d, int h, int min) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m - 1, d, h, min);
		return c.getTime();
	}

	/**
	 * Raw results: numbers come back as Double, booleans as Boolean and missing nodes as empty
	 * strings, as the assertions expect.
	 */
	private Object eval(String xpath, TreeReference context) throws XPathSyntaxException {
		return new XPathConditional(xpath).evalRaw(inst, new EvaluationContext(fd.exprEvalContext, context));
	}

	private Object eval(String xpath) throws XPathSyntaxException {
		return eval(xpath, data.getRef());
	}

	private String text(String xpath) throws XPathSyntaxException {
		return new XPathConditional(xpath).evalReadable(inst, new EvaluationContext(fd.exprEvalContext, data.getRef()));
	}

	@Test
	public void pathsSelectNodesAndValues() throws Exception {
		TreeReference total2 = data.getChild("item", 1).getChild("line_total", 0).getRef();
		// From the second item's line_total, both the relative and the absolute path resolve
		// within that item; from the root, the absolute path gives the first item's qty.
		assertEquals(2.0, eval("../qty", total2));
		assertEquals(2.0, eval("/data/item/qty", total2));
		assertEquals(1.0, eval("/data/item/qty"));
		assertEquals("ink", eval("/data/item[2]/item_name"));
		assertEquals("pad", eval("/data/item[qty > 2]/item_name"));
		// No match and a missing node both give an empty string.
		assertEquals("", eval("/data/item[qty > 5]/item_name"));
		assertEquals("", eval("/data/nothing"));
		assertEquals("general", eval("/data/@id"));
		assertEquals(30.0, eval("age"));
		assertEquals("red", eval("./color"));
		assertEquals(3.0, eval("count(/data/item)"));
		assertEquals(4.0, eval("count(/data/item[1]/*)"));
		assertEquals(6.0, eval("sum(/data/item/qty)"));
		// current() stays the first item's qty, value 1, while . inside the predicate is each
		// item, so two items exceed it.
		assertEquals(2.0, eval("count(/data/item[qty > current()/../qty])", data.getChild("item", 0).getChild("qty", 0).getRef()));
		Vector<TreeReference> nodes = new XPathConditional("/data/item[qty != 2]").evalNodeset(inst, fd.exprEvalContext);
		assertEquals(2, nodes.size());
		// The second match is the third item, multiplicity 2 internally, printed 1-based as
		// item[3].
		assertEquals(2, nodes.elementAt(1).getMultiplicity(1));
		assertEquals("/data[1]/item[3]", nodes.elementAt(1).toString());
	}

	@Test
	public void arithmeticBuildsArithExprs() throws Exception {
		// div and mod bind tighter, so 1 + 6 - 0.5 = 6.5; mod keeps the dividend's sign.
		assertEquals(6.5, eval("1 + 2 * 3 - 4 div 8"));
		assertEquals(-1.0, eval("-7 mod 3"));
		assertEquals(-9.0, eval("-(1 + 2) * 3"));
		assertEquals(6.0, eval("'2' * 3"));
		// Equals the double 0.3 exactly, whereas plain double addition gives 0.30000000000000004.
		assertEquals(0.3, eval("0.1 + 0.2"));
		assertEquals(360.0, eval("age * 12"));
		// The empty name adds as 0, yet multiplying it gives NaN; 1 div 0 is NaN rather than
		// infinity.
		assertEquals(5.0, eval("/data/name + 5"));
		assertTrue(((Double) eval("1 div 0")).isNaN());
		assertTrue(((Double) eval("/data/name * 5")).isNaN());
	}

	@Test
	public void dateArithmeticCountsHours() throws Exception {
		// Date minus date gives hours: 24 + 6.5 = 30.5 between the two.
		assertEquals(30.5, eval("/data/visit_datetime - /data/visit_date"));
		// A date plus 48 hours is a DateTime two days on.
		Object plus = eval("/data/visit_date + 48");
		assertTrue(plus instanceof DateTime);
		assertEquals(date(2012, 5, 19, 0, 0).getTime(), ((Date) plus).getTime());
		// 8:15 plus 1.5 hours is a TimeData at 9:45.
		Object time = eval("/data/visit_time + 1.5");
		assertTrue(time instanceof TimeData);
		Calendar c = Calendar.getInstance();
		c.setTime((Date) ((TimeData) time).getValue());
		assertEquals(9, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, c.get(Calendar.MINUTE));
		// the node keeps its own date, whatever the arithmetic did to the value it was given
		assertEquals(date(2012, 5, 17, 0, 0), data.getChild("visit_date", 0).getValue().getValue());
	}

	@Test
	public void dateDifferenceKeepsWholeDaysOverADaylightSavingChange() throws Exception {
		// The default zone is JVM-wide, so it is swapped for one with a daylight-saving change
		// between the dates and restored in finally; the 23-hour day still counts as 24.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			data.getChild("visit_date", 0).setValue(new DateData(date(2012, 3, 10, 0, 0)));
			assertEquals(48.0, eval("date('2012-03-12') - /data/visit_date"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void comparesByTheTypesOfItsOperands() throws Exception {
		// Relational operators compare strings as numbers, so '10' > '9' holds. A date equals its
		// ISO text and an empty node equals ''. Both or and and short-circuit, so an unknown
		// function on the skipped side is never called.
		String[] yes = { "/data/age > 18", "age >= 30 and age <= 30", "/data/color = 'red'", "'10' > '9'", "1 = true()",
				"/data/visit_date = '2012-05-17'", "/data/visit_date < today()", "/data/visit_datetime > /data/visit_date",
				"/data/name = ''", "'abc' != 'abd'", "2 = '2.0'", "selected(/data/fruits, 'cherry')", "not(/data/name)",
				"true() or nosuchfunction()", "true() and false() or true()" };
		for (int i = 0; i < yes.length; i++) {
			assertEquals(yes[i], Boolean.TRUE, eval(yes[i]));
		}
		// Comparing a number with non-numeric text is false, not an error.
		String[] no = { "/data/age < 18", "/data/age = 'abc'", "/data/visit_date = '2012-05-18'", "/data/name != ''",
				"selected(/data/fruits, 'app')", "boolean(/data/pet/pet_name)", "/data/age > /data/name",
				"false() and nosuchfunction()" };
		for (int i = 0; i < no.length; i++) {
			assertEquals(no[i], Boolean.FALSE, eval(no[i]));
		}
	}

	@Test
	public void functionsGiveTheirResults() throws Exception {
		// substr takes a 0-based start and an exclusive end; round(2.345, 2) rounds up, int
		// truncates toward zero, and floor rounds downward.
		String[][] cases = { { "concat('a', 1, true(), 2.50)", "a1true2.5" }, { "substr('abcdef', 1, 3)", "bc" },
				{ "substr('abc', 1)", "bc" }, { "string-length('abc')", "3" }, { "count-selected(/data/fruits)", "2" },
				{ "if(age > 18, 'adult', 'minor')", "adult" }, { "coalesce(/data/name, 'none')", "none" },
				{ "round(2.345, 2)", "2.35" }, { "round(2.5)", "3" }, { "int(-2.7)", "-2" }, { "floor(-2.5)", "-3" },
				{ "ceiling(2.1)", "3" }, { "regex('ab12', '[0-9]+')", "true" }, { "contains('abc', 'bc')", "true" },
				{ "starts-with('abc', 'b')", "false" }, { "boolean-from-string('1')", "true" }, { "number('x')", "NaN" },
				{ "number(' 12.50 ')", "12.5" }, { "string(1 div 4)", "0.25" }, { "date(0)", "1970-01-01" },
				{ "date('2012-05-17') + 0 = /data/visit_date", "true" }, { "format-date(/data/visit_datetime, '%d/%m/%y %H:%M')", "18/05/12 06:30" },
				{ "number(/data/visit_date) - number(date('2012-05-16'))", "1" }, { "/data/visit_date", "2012-05-17" },
				{ "string(today() = date(number(today())))", "true" } };
		for (int i = 0; i < cases.length; i++) {
			assertEquals(cases[i][0], cases[i][1], text(cases[i][0]));
		}
		// Parsing accepts an unknown function name; evaluating one throws
		// XPathTypeMismatchException naming it.
		assertTrue(eval("now()") instanceof DateTime);
		try {
			eval("nosuchfunction(1)");
			fail();
		} catch (XPathTypeMismatchException e) {
			assertTrue(e.getMessage().contains("nosuchfunction"));
		}
	}

	@Test
	public void rejectsBadSyntax() {
		// Dangling operators, a double slash, unclosed quotes, calls, parentheses and predicates,
		// a variable, a union, two adjacent values and a stray character all fail to parse.
		String[] bad = { "1 +", "/data//item", "'abc", "concat(1,", "$x", "a | b", "(1 + 2", "/data/item[1", "1 2", "#" };
		for (int i = 0; i < bad.length; i++) {
			try {
				XPathParseTool.parseXPath(bad[i]);
				fail(bad[i]);
			} catch (XPathSyntaxException e) {
				// expected
			}
		}
	}

	@Test
	public void constraintSeesTheCandidateAnswer() throws Exception {
		EvaluationContext ec = new EvaluationContext(fd.exprEvalContext, data.getChild("age", 0).getRef());
		// In a constraint, both . and the node's own path read the candidate value rather than the
		// stored 30: 150 fails the range, 99 passes, and /data/age = 99 holds.
		ec.isConstraint = true;
		ec.candidateValue = new LongData(150);
		XPathConditional c = new XPathConditional(". >= 0 and . <= 120");
		assertFalse(c.eval(inst, ec));
		ec.candidateValue = new LongData(99);
		assertTrue(c.eval(inst, ec));
		assertTrue(new XPathConditional("/data/age = 99").eval(inst, ec));
	}

	@Test
	public void triggersAreTheNodesReadContextualized() throws Exception {
		TreeReference total = XFormParser.pathRef("/data/item/line_total");
		// Triggers are the referenced nodes made absolute against the target: ../qty from
		// line_total becomes /data/item/qty, and count adds /data/item.
		Vector<TreeReference> t = new Recalculate(new XPathConditional("../qty * ../unit_price + count(/data/item[qty > 0])"), total).getTriggers();
		assertEquals("[/data/item/qty, /data/item/unit_price, /data/item]", t.toString());
		// contextualize takes the second item's multiplicities, printed 1-based as item[2].
		assertEquals("/data[1]/item[2]/qty", new XPathConditional("/data/item/qty").getTriggers().elementAt(0)
				.contextualize(data.getChild("item", 1).getRef()).toString());
	}
}
