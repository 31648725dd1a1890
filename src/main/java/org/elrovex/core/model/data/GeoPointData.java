/*
 * Holds a location answer as four doubles, copying arrays in and out, and serializes the four
 * values in order.
 */
package org.elrovex.core.model.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * A location answer: latitude, longitude, altitude and accuracy, shown as "lat lon alt acc".
 */
public class GeoPointData implements IAnswerData {
	/**
	 * Always length 4, in the order latitude, longitude, altitude, accuracy.
	 */
	double[] gp = new double[4];

	public GeoPointData() {
	}

	public GeoPointData(double[] gp) {
		setValue(gp);
	}

	public IAnswerData clone() {
		// setValue copies gp into the clone's own array.
		return new GeoPointData(gp);
	}

	public void setValue(Object o) {
		if (o == null) {
			throw new NullPointerException("Attempt to set an IAnswerData class to null.");
		}
		double[] v = (double[]) o;
		for (int i = 0; i < 4; i++) {
			// Shorter input is padded with 0 and extra entries are dropped, e.g. {1.5, 2.5} stores
			// 1.5, 2.5, 0, 0.
			gp[i] = i < v.length ? v[i] : 0;
		}
	}

	public Object getValue() {
		// A copy, so callers may change the returned array without affecting this answer.
		return gp.clone();
	}

	public String getDisplayText() {
		return gp[0] + " " + gp[1] + " " + gp[2] + " " + gp[3];
	}

	public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
		for (int i = 0; i < 4; i++) {
			// Reads exactly four decimals, in the order writeExternal wrote them.
			gp[i] = ExtUtil.readDecimal(in);
		}
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		for (int i = 0; i < 4; i++) {
			ExtUtil.writeDecimal(out, gp[i]);
		}
	}
}
