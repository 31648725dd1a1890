package org.elrovex.core.util.externalizable;

/**
 * A stream could not be read back into objects: an unknown class or a broken stream.
 */
public class DeserializationException extends Exception {
	public DeserializationException(String message) {
		super(message);
	}
}
