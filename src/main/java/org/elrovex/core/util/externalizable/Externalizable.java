package org.elrovex.core.util.externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An object that writes itself to a stream and reads itself back. readExternal must read the
 * fields in exactly the order writeExternal writes them. Implementations need a public no-arg
 * constructor, so that a reader can create an empty object to fill.
 */
public interface Externalizable {
	public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException;

	public void writeExternal(DataOutputStream out) throws IOException;
}
