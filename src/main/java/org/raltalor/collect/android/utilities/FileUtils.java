/*
 * Stateless static helpers for storage checks, folder creation and deletion, copying, reading,
 * listing, hashing, sorting and naming files. Failures are logged and reported as false or null
 * rather than thrown, so callers must check the return value.
 */
package org.raltalor.collect.android.utilities;

import android.os.Environment;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.raltalor.collect.android.logic.GlobalConstants;

/**
 * Static helpers for the files and folders under GlobalConstants.APP_PATH.
 */
public class FileUtils {
	private static final String t = "FileUtils";

	/** The free space the app needs; callers tell the user "10 MB" when it is missing. */
	private static final long MIN_FREE_BYTES = 10L * 1024 * 1024;

	public static boolean isStorageAvailable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Whether the storage that holds APP_PATH has at least 10 MB free. Before the app folder
	 * exists, the nearest existing folder above it is measured.
	 */
	public static boolean isAvailableSDCardSize() {
		File f = new File(GlobalConstants.APP_PATH);
		while (f != null && !f.exists()) {
			f = f.getParentFile();
		}
		// MIN_FREE_BYTES is 10 × 1024 × 1024 = 10,485,760 bytes; if no folder up to the root
		// exists, f ends null and the answer is false.
		return f != null && f.getUsableSpace() >= MIN_FREE_BYTES;
	}

	/**
	 * True when the folder exists afterwards, made with its parents if it was missing.
	 */
	public static boolean createFolder(String path) {
		File dir = new File(path);
		// An existing folder short-circuits; mkdirs fails, for instance, when a plain file already
		// holds the path.
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * Deletes the folder with everything in it; true when it is gone afterwards.
	 */
	public static boolean deleteFolder(String path) {
		File f = new File(path);
		// Works on a plain file too, since listFiles gives null for it; a path that was already
		// missing gives true.
		deleteRecursive(f);
		return !f.exists();
	}

	private static void deleteRecursive(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		// A child that won't delete is only logged, so its folder also stays and deleteFolder
		// returns false.
		if (f.exists() && !f.delete()) {
			Log.w(t, "Failed to delete " + f.getPath());
		}
	}

	public static boolean deleteFile(String path) {
		// False when the path is missing or is a folder that isn't empty.
		return new File(path).delete();
	}

	public static boolean copyFile(File sourceFile, File destFile) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(sourceFile);
			out = new FileOutputStream(destFile);
			byte[] buf = new byte[8192];
			int len;
			// read returns -1 at end of file, which ends the loop; the 8192-byte buffer caps each
			// chunk.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			return true;
		} catch (IOException e) {
			Log.e(t, "Failed to copy " + sourceFile + " to " + destFile, e);
			return false;
		} finally {
			// Both streams are closed whichever way the copy ends; a failed close is only logged.
			close(in);
			close(out);
		}
	}

	/**
	 * The whole file, or null when it can't be read.
	 */
	public static byte[] getFileAsBytes(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// Sized from the length when the file is opened. The loop stops when the array is full
			// or at end of file, and a file that shrank meanwhile is trimmed: with 100 bytes
			// expected and 60 read, 60 bytes are returned.
			byte[] bytes = new byte[(int) file.length()];
			int offset = 0;
			int read;
			while (offset < bytes.length && (read = in.read(bytes, offset, bytes.length - offset)) >= 0) {
				offset += read;
			}
			return offset == bytes.length ? bytes : Arrays.copyOf(bytes, offset);
		} catch (IOException e) {
			Log.e(t, "Failed to read " + file, e);
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * The full paths of the files and folders directly in folder, or null when it isn't a folder.
	 */
	public static ArrayList<String> getFilesAsArrayList(String folder) {
		return list(folder, false);
	}

	/**
	 * The full paths of the folders directly in folder, or null when it isn't a folder.
	 */
	public static ArrayList<String> getFoldersAsArrayList(String folder) {
		return list(folder, true);
	}

	private static ArrayList<String> list(String folder, boolean foldersOnly) {
		File[] children = new File(folder).listFiles();
		if (children == null) {
			return null;
		}
		// For example, folder "/a/forms" and child "x.xml" give "/a/forms/x.xml"; a trailing slash
		// is not doubled.
		String prefix = folder.endsWith("/") ? folder : folder + "/";
		ArrayList<String> paths = new ArrayList<String>();
		for (File child : children) {
			if (!foldersOnly || child.isDirectory()) {
				paths.add(prefix + child.getName());
			}
		}
		return paths;
	}

	/**
	 * The hex MD5 of the file's content, or null when it can't be read.
	 */
	public static String getMd5Hash(File file) {
		InputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				md.update(buf, 0, len);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : md.digest()) {
				// Setting bit 8 keeps two hex digits per byte: 0x0a becomes "10a", and dropping
				// the first character leaves "0a".
				hex.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.e(t, "MD5 is missing", e);
			return null;
		} catch (IOException e) {
			Log.e(t, "Failed to hash " + file, e);
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * Sorts in place, the most recently modified first.
	 */
	public static void sortFilesDesc(File[] files) {
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				// Compares the sign of the long difference instead of casting it to int, which
				// could flip the sign for large gaps; equal times give 0.
				long d = b.lastModified() - a.lastModified();
				return d > 0 ? 1 : (d < 0 ? -1 : 0);
			}
		});
	}

	/**
	 * The name with each character that a file name can't hold replaced by "_".
	 */
	public static String validateFileName(String name) {
		// For example, "a/b:c?" becomes "a_b_c_"; control characters 0x00 to 0x1f are replaced as
		// well.
		return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
	}

	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				Log.w(t, "Failed to close", e);
			}
		}
	}
}
