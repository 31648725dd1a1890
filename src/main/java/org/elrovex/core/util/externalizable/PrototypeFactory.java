package org.elrovex.core.util.externalizable;

/**
 * Creates the empty objects a reader fills. A tagged object's tag is its class name.
 */
public class PrototypeFactory {

	public Class getClass(String name) throws DeserializationException {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new DeserializationException("Unknown class " + name);
		}
	}

	public static Object getInstance(Class c) throws DeserializationException {
		try {
			return c.newInstance();
		} catch (Exception e) {
			throw new DeserializationException("Can't create " + c.getName() + ": " + e);
		}
	}
}
