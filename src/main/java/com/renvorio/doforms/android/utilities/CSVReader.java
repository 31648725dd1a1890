/*
 * Adds nothing to opencsv's reader; the one-argument constructor keeps opencsv's default separator
 * and quote character.
 */
package com.renvorio.doforms.android.utilities;

import java.io.Reader;

/**
 * Reads comma-separated rows, quoted values unquoted: opencsv's reader under the name the app uses.
 */
public class CSVReader extends au.com.bytecode.opencsv.CSVReader {

	public CSVReader(Reader reader) {
		super(reader);
	}
}
