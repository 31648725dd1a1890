/*
 * Holds a select-multiple answer as a Vector of Selections and serializes it as a count followed
 * by each selection's value string. clone and readExternal both build new Selections from strings,
 * while setValue and getValue share the caller's Vector.
 */
package org.elrovex.core.model.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * The answer of a select-multiple question: a Vector of Selections, shown as the values joined by
 * spaces (the form of the instance XML). getValue gives the live Vector.
 */
public class SelectMultiData implements IAnswerData {
	/**
	 * Null until setValue or readExternal runs.
	 */
	Vector<Selection> vs;

	public SelectMultiData() {
	}

	public SelectMultiData(Vector<Selection> vs) {
		setValue(vs);
	}

	public IAnswerData clone() {
		Vector<Selection> v = new Vector<Selection>();
		for (int i = 0; i < vs.size(); i++) {
			// Each Selection is rebuilt from its xmlValue, so the clone shares no Selection
			// objects with this answer.
			v.addElement(new Selection(vs.elementAt(i).xmlValue));
		}
		return new SelectMultiData(v);
	}

	public void setValue(Object o) {
		if (o == null) {
			throw new NullPointerException("Attempt to set an IAnswerData class to null.");
		}
		// Stores the caller's Vector itself, so later changes to it change this answer.
		vs = (Vector<Selection>) o;
	}

	public Object getValue() {
		return vs;
	}

	public String getDisplayText() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < vs.size(); i++) {
			// No separator comes before the first value, e.g. values a and c give "a c"; an empty
			// Vector gives "".
			sb.append(i == 0 ? "" : " ").append(vs.elementAt(i).getValue());
		}
		return sb.toString();
	}

	public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
		// Count first, then that many strings, matching writeExternal.
		int n = ExtUtil.readInt(in);
		vs = new Vector<Selection>();
		for (int i = 0; i < n; i++) {
			vs.addElement(new Selection(ExtUtil.readString(in)));
		}
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		ExtUtil.writeNumeric(out, vs.size());
		for (int i = 0; i < vs.size(); i++) {
			ExtUtil.writeString(out, vs.elementAt(i).getValue());
		}
	}
}
