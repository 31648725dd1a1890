/*
 * Turns each record of an NDEF message into a ParsedNdefRecord holding one string, keeping record
 * order. The decoding is picked by the record's TNF and type.
 */
package com.doforms.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.doforms.nfc.record.ParsedNdefRecord;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the records of an NFC tag's message as text: text records give their text, URI records
 * their address, and any other record its payload as UTF-8.
 */
public class NdefMessageParser {

	public static List<ParsedNdefRecord> parse(NdefMessage message) {
		List<ParsedNdefRecord> records = new ArrayList<ParsedNdefRecord>();
		for (NdefRecord r : message.getRecords()) {
			byte[] payload = r.getPayload();
			String text;
			// An empty text payload has no status byte, so it falls through to the URI or raw
			// branches.
			if (r.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(r.getType(), NdefRecord.RTD_TEXT) && payload.length > 0) {
				// status byte: bit 7 UTF-16, bits 0-5 the length of the language code that follows
				int langLength = payload[0] & 0x3f;
				Charset cs = Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16");
				// Example: status byte 0x02 gives UTF-8 and a two-byte language code such as "en",
				// so the text starts at index 3. A language length running past the payload makes
				// this constructor throw.
				text = new String(payload, 1 + langLength, payload.length - 1 - langLength, cs);
			} else if (r.toUri() != null) {
				text = r.toUri().toString();
			} else {
				text = new String(payload, Charset.forName("UTF-8"));
			}
			records.add(new ParsedNdefRecord(text));
		}
		return records;
	}
}
