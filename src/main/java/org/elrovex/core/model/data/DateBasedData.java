/*
 * Stores a Date for the date, time and date-time answers, copying it on the way in and on the way
 * out, and serializes it as its millisecond time.
 */
package org.elrovex.core.model.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * What the date, time and date-time answers share: a Date, kept as a copy and given as a copy, so
 * callers may change it. They differ only in how they show it.
 */
abstract class DateBasedData implements IAnswerData {
	/**
	 * Null until setValue or readExternal runs, so getValue, getDisplayText and writeExternal need
	 * one of them first.
	 */
	Date d;

	public abstract IAnswerData clone();

	public void setValue(Object o) {
		if (o == null) {
			throw new NullPointerException("Attempt to set an IAnswerData class to null.");
		}
		// Copying here keeps later changes to the caller's Date from reaching this answer; an
		// argument that is not a Date fails the cast.
		d = new Date(((Date) o).getTime());
	}

	public Object getValue() {
		return new Date(d.getTime());
	}

	public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
		// The millisecond value is read back exactly as written, so a round trip keeps the same
		// instant.
		d = new Date(ExtUtil.readNumeric(in));
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		ExtUtil.writeNumeric(out, d.getTime());
	}
}
