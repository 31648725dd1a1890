package org.elrovex.core.util.externalizable;

/**
 * Writes or reads a value that is not written as it is: a nullable value, a tagged value of any
 * class, a list. Made with the value to write, or with the type to read; read leaves the value in
 * val.
 */
public abstract class ExternalizableWrapper implements Externalizable {
	public Object val;

	/** A wrapper of the same kind around another value, for writing. */
	public abstract ExternalizableWrapper clone(Object val);
}
