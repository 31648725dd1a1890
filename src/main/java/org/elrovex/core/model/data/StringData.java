/*
 * Holds a text answer as a plain String, which is both the value and the display text and is
 * written to and read from the stream as one string.
 */
package org.elrovex.core.model.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * A text answer
 */
public class StringData implements IAnswerData {
	String s;

	public StringData() {
	}

	public StringData(String s) {
		setValue(s);
	}

	public IAnswerData clone() {
		return new StringData(s);
	}

	public void setValue(Object o) {
		if (o == null) {
			throw new NullPointerException("Attempt to set an IAnswerData class to null.");
		}
		// A value that is not a String fails here with ClassCastException; null was already
		// rejected above.
		s = (String) o;
	}

	public Object getValue() {
		return s;
	}

	public String getDisplayText() {
		return s;
	}

	public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
		s = ExtUtil.readString(in);
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		ExtUtil.writeString(out, s);
	}
}
