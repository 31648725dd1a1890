/*
 * Each check writes an object with ExtUtil into a byte array and reads it back. written serializes
 * and reopens the bytes as input. roundTrip reads them with a wrapper that mirrors how the object
 * was wrapped for writing, and every read is given the one shared PrototypeFactory.
 */
package org.elrovex.core.util.externalizable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Vector;

import org.elrovex.core.model.condition.Condition;
import org.elrovex.core.model.condition.Lookup;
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
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.xform.parse.XFormParser;
import org.elrovex.xpath.XPathConditional;
import org.junit.Test;

/** Answers, lookups and conditions come back from the stream as they were written. */
public class ExtUtilTest {
	private PrototypeFactory pf = new PrototypeFactory();

	private DataInputStream written(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ExtUtil.write(new DataOutputStream(bytes), o);
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	/**
	 * The reader is shaped like the writer's wrapper minus the value: a list of tagged items is
	 * read with a list around an empty tagged wrapper.
	 */
	private Object roundTrip(Object o, ExternalizableWrapper reader) throws Exception {
		return ExtUtil.read(written(o), reader, pf);
	}

	@Test
	public void answersRoundTripInATaggedList() throws Exception {
		Date d = new Date(1337245567890L);
		Vector<Selection> sels = new Vector<Selection>();
		sels.addElement(new Selection("a"));
		sels.addElement(new Selection("b c"));
		// One of each answer kind, with a non-ASCII string, a negative number and a trailing null
		// that the tagged list must keep.
		IAnswerData[] answers = { new StringData("x \u00e9 y"), new LongData(-5), new DateData(d), new TimeData(d),
				new DateTimeData(d), new GeoPointData(new double[] { 1.5, -2, 3, 4 }), new SelectOneData(new Selection("a")),
				new SelectMultiData(sels), new EmailReportData("to@x.y$$hi"), null };
		Vector<IAnswerData> v = new Vector<IAnswerData>();
		for (int i = 0; i < answers.length; i++) {
			v.addElement(answers[i]);
		}
		// Tagging lets one list hold mixed answer classes, each read back as its own class.
		Vector read = (Vector) roundTrip(new ExtWrapList(v, new ExtWrapTagged()), new ExtWrapList(new ExtWrapTagged()));
		assertEquals(answers.length, read.size());
		// Stops before the null, which is checked last; answers compare by class and display text.
		for (int i = 0; i < answers.length - 1; i++) {
			assertEquals(answers[i].getClass(), read.elementAt(i).getClass());
			assertEquals(answers[i].getDisplayText(), ((IAnswerData) read.elementAt(i)).getDisplayText());
		}
		// The date-time keeps its instant to the millisecond, and the multiple selection keeps
		// both its items.
		assertEquals(d, ((IAnswerData) read.elementAt(4)).getValue());
		assertEquals(2, ((Vector) ((IAnswerData) read.elementAt(7)).getValue()).size());
		assertNull(read.elementAt(answers.length - 1));
	}

	@Test
	public void lookupsAndConditionsKeepTheirExpressions() throws Exception {
		// Paths, predicates, an attribute, a negative literal, functions and both boolean
		// operators must all survive for the condition to compare equal.
		XPathConditional cond = new XPathConditional("Region = /data/region and x[2]/@y > -1.5 * count(../z[. != 'a']) or f(1)");
		Lookup lookup = new Lookup("stores", "Name", "/data/a=A", null, "", cond);
		Lookup read = (Lookup) ExtUtil.read(written(lookup), Lookup.class, pf);
		assertEquals("stores", read.lookupTable);
		assertEquals("/data/a=A", read.fieldList);
		// The aisle fields come back null and the condition's message as empty text.
		assertNull(read.aisleColumn);
		assertNull(read.aisleValue);
		assertEquals(cond, read.lookupCond.constraint);
		assertEquals("", read.lookupCond.constraintMsg);
		// A lookup without a condition reads back with a null lookupCond.
		assertNull(((Lookup) ExtUtil.read(written(new Lookup()), Lookup.class, pf)).lookupCond);

		TreeReference target = XFormParser.pathRef("/data/grp/q");
		Condition c = new Condition(cond, Condition.ACTION_ENABLE, Condition.ACTION_DISABLE, target);
		c.addTarget(target);
		// Written tagged, so the reader learns the Condition class from the stream.
		Condition rc = (Condition) roundTrip(new ExtWrapTagged(c), new ExtWrapTagged());
		assertEquals(cond, rc.expr);
		assertEquals(target, rc.contextRef);
		assertEquals(c.targets, rc.targets);
		assertEquals(Condition.ACTION_DISABLE, rc.falseAction);
	}
}
