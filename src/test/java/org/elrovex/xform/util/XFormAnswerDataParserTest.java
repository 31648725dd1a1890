/*
 * XFormAnswerDataParser turns a saved record's text into a typed answer per data type, and
 * XFormSerializingVisitor.answerText must write it back unchanged. Missing, blank or malformed
 * text must give null instead.
 */
package org.elrovex.xform.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.Vector;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.EmailReportData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.model.xform.XFormSerializingVisitor;
import org.junit.Test;

public class XFormAnswerDataParserTest {

	/** Each type reads the text a saved record holds, and writes it back the same. */
	@Test
	public void readsAndWritesStoredTextPerType() {
		// Parallel arrays of text, type and expected class; a null class skips the class check, as
		// for the geopoint.
		String[] texts = { "red", "a b  c", "1.5 -2.25 10.0 5.0", "x@y.z$$Hello", "42", "2012-05-17", "plain" };
		int[] types = { Constants.DATATYPE_CHOICE, Constants.DATATYPE_CHOICE_LIST, Constants.DATATYPE_GEOPOINT,
				Constants.DATATYPE_EMAIL_REPORT, Constants.DATATYPE_INTEGER, Constants.DATATYPE_DATE, Constants.DATATYPE_TEXT };
		Class[] classes = { SelectOneData.class, SelectMultiData.class, null, EmailReportData.class, LongData.class,
				DateData.class, StringData.class };
		for (int i = 0; i < texts.length; i++) {
			IAnswerData data = XFormAnswerDataParser.getAnswerData(texts[i], types[i]);
			if (classes[i] != null) {
				assertEquals(classes[i], data.getClass());
			}
			// Written back, select-multiple values are joined by single spaces, so the double
			// space collapses.
			assertEquals(texts[i].replace("  ", " "), XFormSerializingVisitor.answerText(data));
		}
		// With bare type codes the values have their own shapes: selections in order, four
		// doubles, a Long from text whose spaces are trimmed, and a Date.
		Vector<Selection> sels = (Vector<Selection>)XFormAnswerDataParser.getAnswerData("a b", 8).getValue();
		assertEquals("b", sels.elementAt(1).getValue());
		assertArrayEquals(new double[] { 1.5, -2.25, 10, 5 },
				(double[])XFormAnswerDataParser.getAnswerData("1.5 -2.25 10 5", 10).getValue(), 0);
		assertEquals(new Long(42), XFormAnswerDataParser.getAnswerData(" 42 ", 2).getValue());
		assertTrue(XFormAnswerDataParser.getAnswerData("2012-05-17", 4).getValue() instanceof Date);
	}

	@Test
	public void givesNullForNoOrBadText() {
		// Null or blank text gives null, and so does text that doesn't fit its type: trailing
		// letters on a number, a non-date, or a lone number.
		assertNull(XFormAnswerDataParser.getAnswerData(null, 1));
		assertNull(XFormAnswerDataParser.getAnswerData("  ", 1));
		assertNull(XFormAnswerDataParser.getAnswerData("4x", 2));
		assertNull(XFormAnswerDataParser.getAnswerData("not a date", 4));
		assertNull(XFormAnswerDataParser.getAnswerData("12", 10));
	}
}
