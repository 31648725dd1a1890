package org.elrovex.core.util.externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A Vector: its size, then each element, written as it is or through an element wrapper (e.g.
 * ExtWrapTagged for elements of several classes).
 */
public class ExtWrapList extends ExternalizableWrapper {
	public Class type;
	public ExternalizableWrapper wrapper;

	/** For writing elements that are read back by their class. */
	public ExtWrapList(Vector val) {
		this.val = val;
	}

	/** For writing each element through a wrapper of this kind. */
	public ExtWrapList(Vector val, ExternalizableWrapper wrapper) {
		this.val = val;
		this.wrapper = wrapper;
	}

	/** For reading elements of this class. */
	public ExtWrapList(Class type) {
		this.type = type;
	}

	/** For reading elements through this wrapper. */
	public ExtWrapList(ExternalizableWrapper wrapper) {
		this.wrapper = wrapper;
	}

	public ExternalizableWrapper clone(Object val) {
		return new ExtWrapList((Vector) val, wrapper);
	}

	public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
		int size = ExtUtil.readInt(in);
		Vector v = new Vector(size);
		for (int i = 0; i < size; i++) {
			v.addElement(wrapper != null ? ExtUtil.read(in, wrapper, pf) : ExtUtil.read(in, type, pf));
		}
		val = v;
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		Vector v = (Vector) val;
		ExtUtil.writeNumeric(out, v.size());
		for (int i = 0; i < v.size(); i++) {
			Object o = v.elementAt(i);
			ExtUtil.write(out, wrapper != null ? wrapper.clone(o) : o);
		}
	}
}
