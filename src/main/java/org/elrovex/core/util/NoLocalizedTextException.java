package org.elrovex.core.util;

/**
 * Thrown by the Localizer; unchecked, callers catch it where they have a fallback text.
 */
public class NoLocalizedTextException extends RuntimeException {
	public NoLocalizedTextException(String message) {
		super(message);
	}
}
