package org.elrovex.core.util.externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A value whose class the reader doesn't know: its class name, then the value. Null is written
 * as an empty name.
 */
public class ExtWrapTagged extends ExternalizableWrapper {

	/** For reading. */
	public ExtWrapTagged() {
	}

	/** For writing. */
	public ExtWrapTagged(Object val) {
		this.val = val;
	}

	public ExternalizableWrapper clone(Object val) {
		return new ExtWrapTagged(val);
	}

	public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
		String tag = ExtUtil.readString(in);
		val = tag.length() == 0 ? null : ExtUtil.read(in, pf.getClass(tag), pf);
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		ExtUtil.writeString(out, val == null ? "" : val.getClass().getName());
		if (val != null) {
			ExtUtil.write(out, val);
		}
	}
}
