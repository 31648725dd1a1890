/*
 * Writes a list of files into a new zip archive at a given path, one entry per file, copying each
 * in 8 KB chunks, and reports success as a boolean instead of throwing.
 */
package com.renvorio.doforms.android.utilities;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into a zip archive.
 */
public final class ZipFileUtils {
	private static final String t = "ZipFileUtils";

	private static ZipFileUtils inst = new ZipFileUtils();

	private ZipFileUtils() {
	}

	public static ZipFileUtils getInstance() {
		return inst;
	}

	/**
	 * Writes zipFilePath holding each of the files under its own name; false when that fails.
	 */
	public boolean zip(String[] filePaths, String zipFilePath) {
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(zipFilePath));
			// One buffer is reused for every file; read returns -1 at end of file, which ends the
			// loop.
			byte[] buf = new byte[8192];
			for (String path : filePaths) {
				File f = new File(path);
				out.putNextEntry(new ZipEntry(f.getName()));
				// A missing file throws here after its entry was opened; the outer finally still
				// closes the archive stream.
				InputStream in = new FileInputStream(f);
				try {
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				} finally {
					in.close();
				}
				out.closeEntry();
			}
			return true;
		} catch (IOException e) {
			Log.e(t, "Failed to zip into " + zipFilePath, e);
			return false;
		} finally {
			if (out != null) {
				try {
					// A failure while closing is only logged and leaves the returned value as it
					// was.
					out.close();
				} catch (IOException e) {
					Log.w(t, "Failed to close " + zipFilePath, e);
				}
			}
		}
	}
}
