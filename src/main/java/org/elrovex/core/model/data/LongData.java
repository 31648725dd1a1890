/*
 * Holds an integer answer as a long, accepts any Number, and serializes it as a numeric value.
 */
package org.elrovex.core.model.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * An integer answer
 */
public class LongData implements IAnswerData {
	long n;

	public LongData() {
	}

	public LongData(long n) {
		this.n = n;
	}

	public IAnswerData clone() {
		return new LongData(n);
	}

	public void setValue(Object o) {
		if (o == null) {
			throw new NullPointerException("Attempt to set an IAnswerData class to null.");
		}
		// Any Number is accepted and truncated by longValue, e.g. a Double 2.9 becomes 2.
		n = ((Number) o).longValue();
	}

	public Object getValue() {
		// A new Long on each call; the stored value is the primitive n.
		return new Long(n);
	}

	public String getDisplayText() {
		return String.valueOf(n);
	}

	public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
		// Reads the value writeExternal wrote; a LongData made with no argument holds 0 until it
		// is set.
		n = ExtUtil.readNumeric(in);
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		ExtUtil.writeNumeric(out, n);
	}
}
