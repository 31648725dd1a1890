/*
 * Wraps one chosen option by its XML value; the SelectChoice constructor copies only the choice's
 * value.
 */
package org.elrovex.core.model.data.helper;

import org.elrovex.core.model.SelectChoice;

/**
 * One selected choice of a select question, by its XML value.
 */
public class Selection {
	public String xmlValue;

	public Selection(String xmlValue) {
		this.xmlValue = xmlValue;
	}

	public Selection(SelectChoice choice) {
		this(choice.getValue());
	}

	public String getValue() {
		return xmlValue;
	}
}
