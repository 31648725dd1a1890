/*
 * Unchecked, so evaluation methods can throw it without declaring it; it carries only a message.
 */
package org.elrovex.xpath;

/**
 * An XPath expression could not be evaluated: an unknown function, or an argument of the wrong
 * kind.
 */
public class XPathTypeMismatchException extends RuntimeException {
	public XPathTypeMismatchException(String message) {
		super(message);
	}
}
