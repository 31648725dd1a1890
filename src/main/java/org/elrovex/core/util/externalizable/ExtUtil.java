/*
 * Static helpers that readExternal and writeExternal methods use to read and write fields in the
 * same order. write picks the format from the value's runtime class. read instead takes the class
 * from the caller, creates an empty object through PrototypeFactory and fills it from the stream.
 * Wrapped values go through the overload that takes an ExternalizableWrapper. Numbers, booleans
 * and decimals carry no class tag, so the reader must call the matching read method at the same
 * position.
 */
package org.elrovex.core.util.externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Reads and writes values in the engine's stream format: Externalizable objects and strings
 * (their UTF-8 byte count, then the bytes); numbers are written as 8-byte longs.
 */
public final class ExtUtil {

	private ExtUtil() {
	}

	/**
	 * Any other type, null included, is rejected with IllegalArgumentException rather than
	 * written.
	 */
	public static void write(DataOutputStream out, Object o) throws IOException {
		if (o instanceof Externalizable) {
			((Externalizable) o).writeExternal(out);
		} else if (o instanceof String) {
			writeString(out, (String) o);
		} else {
			throw new IllegalArgumentException("Can't write " + (o == null ? "null" : o.getClass().getName()));
		}
	}

	/**
	 * The class must have a public no-arg constructor, or getInstance throws
	 * DeserializationException.
	 */
	public static Object read(DataInputStream in, Class type, PrototypeFactory pf) throws IOException, DeserializationException {
		if (Externalizable.class.isAssignableFrom(type)) {
			Externalizable e = (Externalizable) PrototypeFactory.getInstance(type);
			e.readExternal(in, pf);
			return e;
		} else if (type == String.class) {
			return readString(in);
		}
		throw new DeserializationException("Can't read " + type.getName());
	}

	public static Object read(DataInputStream in, ExternalizableWrapper ew, PrototypeFactory pf) throws IOException, DeserializationException {
		// The wrapper is filled in place and its val returned, so one wrapper can read several
		// values in turn, as ExtWrapList does per element.
		ew.readExternal(in, pf);
		return ew.val;
	}

	public static void writeNumeric(DataOutputStream out, long val) throws IOException {
		out.writeLong(val);
	}

	public static long readNumeric(DataInputStream in) throws IOException {
		return in.readLong();
	}

	public static int readInt(DataInputStream in) throws IOException {
		// Narrows the 8-byte long by cast; a count written from an int comes back unchanged.
		return (int) readNumeric(in);
	}

	public static void writeBool(DataOutputStream out, boolean val) throws IOException {
		out.writeBoolean(val);
	}

	public static boolean readBool(DataInputStream in) throws IOException {
		return in.readBoolean();
	}

	public static void writeDecimal(DataOutputStream out, double val) throws IOException {
		out.writeDouble(val);
	}

	public static double readDecimal(DataInputStream in) throws IOException {
		return in.readDouble();
	}

	public static void writeString(DataOutputStream out, String val) throws IOException {
		// The prefix counts bytes, not characters: "héllo" has 5 characters but is written as the
		// length 6, then 6 bytes.
		byte[] bytes = val.getBytes("UTF-8");
		writeNumeric(out, bytes.length);
		out.write(bytes);
	}

	public static String readString(DataInputStream in) throws IOException {
		byte[] bytes = new byte[readInt(in)];
		// readFully reads exactly the prefixed count, or throws EOFException if the stream ends
		// first.
		in.readFully(bytes);
		return new String(bytes, "UTF-8");
	}

	/**
	 * nullIfEmpty and emptyIfNull map "" and null onto each other.
	 */
	public static String nullIfEmpty(String s) {
		return (s == null || s.length() == 0) ? null : s;
	}

	public static String emptyIfNull(String s) {
		return s == null ? "" : s;
	}
}
