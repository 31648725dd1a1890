package org.elrovex.core.util.externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A value that may be null: a flag, then the value.
 */
public class ExtWrapNullable extends ExternalizableWrapper {
	public Class type;

	/** For reading a value of this class. */
	public ExtWrapNullable(Class type) {
		this.type = type;
	}

	/** For writing. */
	public ExtWrapNullable(Object val) {
		this.val = val;
	}

	public ExternalizableWrapper clone(Object val) {
		return new ExtWrapNullable(val);
	}

	public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
		val = ExtUtil.readBool(in) ? ExtUtil.read(in, type, pf) : null;
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		ExtUtil.writeBool(out, val != null);
		if (val != null) {
			ExtUtil.write(out, val);
		}
	}
}
