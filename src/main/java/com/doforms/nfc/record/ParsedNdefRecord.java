/*
 * A plain holder for the string NdefMessageParser decodes from one record.
 */
package com.doforms.nfc.record;

/**
 * One record of an NFC tag's message, as text.
 */
public class ParsedNdefRecord {
	private String text;

	public ParsedNdefRecord(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
