/*
 * Builds one small form from a string, sets values through FormDef and reads the resolved nodes
 * back. The checks are that calculations run again and keep their bound type, and that the
 * relevance, read-only and required conditions on a group and its child follow the values. Each
 * test initializes the form before setting anything.
 */
package org.elrovex.core.model.condition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.elrovex.xpath.XPathTest.date;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.xform.parse.XFormParser;
import org.junit.Test;

/** Conditions and calculations fire when the nodes they read change, and store typed results. */
public class ConditionTest {
	/**
	 * Worked figures from the tests below: 17 May plus 48 gives 19 May and 08:15 plus 1.5 gives
	 * 09:45, so these sums count hours. An x of 7 gives a half of 3.
	 */
	private static final String FORM = "<h:html xmlns:h='h'><h:head><model><instance><data>"
			+ "<d1/><d2/><t1/><t2/><x/><half/><lock/><grp><g1/></grp></data></instance>"
			+ "<bind nodeset='/data/d1' type='date'/><bind nodeset='/data/d2' type='date' calculate='/data/d1 + 48'/>"
			+ "<bind nodeset='/data/t1' type='time'/><bind nodeset='/data/t2' type='time' calculate='/data/t1 + 1.5'/>"
			+ "<bind nodeset='/data/x' type='int'/><bind nodeset='/data/half' type='int' calculate='/data/x div 2'/>"
			+ "<bind nodeset='/data/lock' type='int'/>"
			+ "<bind nodeset='/data/grp' relevant='/data/x != 0' readonly='/data/lock = 1'/>"
			+ "<bind nodeset='/data/grp/g1' required='/data/x &gt; 5'/>"
			+ "</model></h:head><h:body/></h:html>";

	/**
	 * JUnit makes a new instance for each test, so each test parses its own form and shares no
	 * values.
	 */
	private FormDef fd = XFormParser.getFormDef(FORM.getBytes());

	private TreeElement node(String path) {
		return fd.getInstance().resolveReference(XFormParser.pathRef(path));
	}

	private void set(String path, IAnswerData value) {
		fd.setValue(value, XFormParser.pathRef(path));
	}

	@Test
	public void calculationsStoreTheResultByTheNodeType() {
		fd.initialize(true);
		assertNull(node("/data/half").getValue());
		set("/data/d1", new DateData(date(2012, 5, 17, 0, 0)));
		assertTrue(node("/data/d2").getValue() instanceof DateData);
		assertEquals("2012-05-19", node("/data/d2").getValue().getDisplayText());
		set("/data/t1", new TimeData(date(1970, 1, 1, 8, 15)));
		assertTrue(node("/data/t2").getValue() instanceof TimeData);
		assertEquals(date(1970, 1, 1, 9, 45), node("/data/t2").getValue().getValue());
		set("/data/x", new LongData(7));
		// 7 div 2 is 3.5, stored as Long 3 because half is bound as int.
		assertEquals(new Long(3), node("/data/half").getValue().getValue());
		set("/data/d1", null);
		// Clearing d1 clears its calculation too, rather than leaving the old date.
		assertNull(node("/data/d2").getValue());
	}

	@Test
	public void conditionsSetRelevanceReadonlyAndRequired() {
		fd.initialize(true);
		TreeElement grp = node("/data/grp");
		TreeElement g1 = node("/data/grp/g1");
		// While x is empty, the group counts as relevant.
		assertTrue(g1.isRelevant());
		assertFalse(g1.required);
		set("/data/x", new LongData(7));
		assertTrue(g1.required);
		set("/data/x", new LongData(0));
		// An x of 0 makes the group irrelevant and its child follows; 0 > 5 also fails, so
		// required is off.
		assertFalse(grp.isRelevant());
		assertFalse(g1.isRelevant());
		assertFalse(g1.required);
		// The child is still enabled because lock is unset.
		assertTrue(g1.isEnabled());
		set("/data/lock", new LongData(1));
		// A lock of 1 makes the group read-only, and its child with it.
		assertFalse(grp.isEnabled());
		assertFalse(g1.isEnabled());
		set("/data/lock", new LongData(2));
		// Any other lock value enables them again.
		assertTrue(g1.isEnabled());
	}
}
