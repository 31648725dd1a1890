package org.elrovex.xform.parse;

/**
 * A form that cannot be read: bad XML, a missing model or instance, a bad expression, or a
 * circular dependency between calculations and conditions.
 */
public class XFormParseException extends RuntimeException {
	public XFormParseException(String message) {
		super(message);
	}
}
