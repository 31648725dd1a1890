/*
 * Checked exception whose message says where the XPath text failed to parse.
 */
package org.elrovex.xpath;

/**
 * An XPath expression could not be parsed.
 */
public class XPathSyntaxException extends Exception {
	public XPathSyntaxException(String message) {
		super(message);
	}
}
