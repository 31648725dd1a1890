package android.mediautil.image.jpeg;

import android.media.ExifInterface;

/**
 * Stand-in for the mediautil library's Exif: the EXIF tags of a JPEG, read through Android's
 * ExifInterface. Only the orientation tag (274) is served.
 */
public class Exif extends AbstractImageInfo<LLJTran> {

	/**
	 * The LLJTran operation that turns an image of each EXIF orientation (1-8) upright: none, flip
	 * horizontally, rotate 180, flip vertically, transpose, rotate 90, transverse, rotate 270.
	 */
	public static final int[] opToCorrectOrientation = { 0, 0, 1, 6, 2, 3, 5, 7, 4 };

	private ExifInterface exif;

	Exif(ExifInterface exif) {
		this.exif = exif;
	}

	public Entry getTagValue(int tag, boolean main) {
		if (tag != 274 || exif.getAttribute(ExifInterface.TAG_ORIENTATION) == null) {
			return null;
		}
		return new Entry(new Object[] { Integer.valueOf(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) });
	}
}
