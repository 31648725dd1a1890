package org.elrovex.core.util;

/**
 * Thrown by the Localizer; unchecked, callers catch it where they have a fallback text.
 */
public class UnregisteredLocaleException extends RuntimeException {
	public UnregisteredLocaleException(String message) {
		super(message);
	}
}
