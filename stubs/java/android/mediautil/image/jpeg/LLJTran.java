package android.mediautil.image.jpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the mediautil library's lossless JPEG transformer. It reads the file and its EXIF
 * tags; transform turns or flips the image through a Bitmap and encodes it again (so not
 * losslessly), and save writes the image out.
 */
public class LLJTran {

	/** Operations 1-7: flip horizontally, flip vertically, transpose, rotate 270, 90, 180, transverse. */
	public static final int ROT_270 = 4, ROT_90 = 5, ROT_180 = 6;
	private static final int[] DEGREES = { 0, 0, 180, 90, 270, 90, 180, 270 };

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
		if (op == 0) {
			return;
		}
		Bitmap source = BitmapFactory.decodeByteArray(image, 0, image.length);
		Matrix matrix = new Matrix();
		matrix.setRotate(DEGREES[op]);
		if (op < ROT_270 || op == 7) {
			matrix.postScale(-1, 1);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true)
				.compress(Bitmap.CompressFormat.JPEG, 100, out);
		image = out.toByteArray();
	}

	public void save(OutputStream os, int options) throws IOException {
		// Options are ignored; after transform the bytes come from Bitmap.compress, which writes
		// no EXIF block, so the tags are lost, whereas mediautil's save options can keep them.
		os.write(image);
	}

	public void freeMemory() {
		image = null;
	}
}
