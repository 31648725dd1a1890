/*
 * Holds a select-one answer as a single Selection and writes it to the externalizable stream as
 * just the choice's XML value, so reading builds a fresh Selection from that string.
 */
package org.elrovex.core.model.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * The answer of a select-one question: one Selection.
 */
public class SelectOneData implements IAnswerData {
	/**
	 * Null until setValue or readExternal fills it; getDisplayText and writeExternal read through
	 * it.
	 */
	Selection s;

	public SelectOneData() {
	}

	public SelectOneData(Selection s) {
		setValue(s);
	}

	public IAnswerData clone() {
		// Builds a new Selection from the XML value, so the clone never shares a Selection object
		// with this answer.
		return new SelectOneData(new Selection(s.xmlValue));
	}

	public void setValue(Object o) {
		if (o == null) {
			throw new NullPointerException("Attempt to set an IAnswerData class to null.");
		}
		s = (Selection) o;
	}

	public Object getValue() {
		return s;
	}

	public String getDisplayText() {
		return s.getValue();
	}

	public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
		s = new Selection(ExtUtil.readString(in));
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		ExtUtil.writeString(out, s.getValue());
	}
}
