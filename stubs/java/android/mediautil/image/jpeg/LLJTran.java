package android.mediautil.image.jpeg;

import android.media.ExifInterface;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the mediautil library's lossless JPEG transformer. It reads the file and its EXIF
 * tags; transform serves only operation 0 (none, the one its caller uses), so save writes the
 * image back unchanged.
 */
public class LLJTran {

	private File file;
	private byte[] image;
	private AbstractImageInfo<?> info;

	public LLJTran(File file) {
		this.file = file;
	}

	/**
	 * Reads the header (stage 1) or the whole image (stage 3).
	 */
	public void read(int stage, boolean keep) throws IOException {
		if (info == null) {
			info = new Exif(new ExifInterface(file.getAbsolutePath()));
		}
		if (stage >= 3 && image == null) {
			image = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				in.readFully(image);
			} finally {
				in.close();
			}
		}
	}

	public AbstractImageInfo<?> getImageInfo() {
		return info;
	}

	public void transform(int op, int options) {
		if (op != 0) {
			throw new UnsupportedOperationException("transform " + op);
		}
	}

	public void save(OutputStream os, int options) throws IOException {
		os.write(image);
	}

	public void freeMemory() {
		image = null;
	}
}
