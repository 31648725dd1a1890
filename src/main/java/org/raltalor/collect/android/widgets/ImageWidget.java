package org.raltalor.collect.android.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

/**
 * The image question: takes a picture into the record's folder and shows its thumbnail. Its static
 * helpers read an image file's size and orientation and decode it scaled, for the sketch pad and the
 * media downloads.
 */
public class ImageWidget {

	/**
	 * Size and EXIF rotation (degrees) of an image file.
	 */
	public static class BitmapInfo {
		public String path;
		public int width;
		public int height;
		public int rotation;
	}

	public static BitmapInfo getBitmapInfo(String path) {
		BitmapInfo info = new BitmapInfo();
		info.path = path;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		info.width = o.outWidth;
		info.height = o.outHeight;
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90: info.rotation = 90; break;
			case ExifInterface.ORIENTATION_ROTATE_180: info.rotation = 180; break;
			case ExifInterface.ORIENTATION_ROTATE_270: info.rotation = 270; break;
			}
		} catch (Exception e) {
			info.rotation = 0;
		}
		return info;
	}

	/**
	 * Decodes the image at about the given size: the largest power-of-two reduction that keeps it
	 * at least that large.
	 */
	public static Bitmap createApproximateBitmap(BitmapInfo info, int width, int height) {
		int sample = 1;
		while (width > 0 && height > 0 && info.width / (sample * 2) >= width && info.height / (sample * 2) >= height) {
			sample *= 2;
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inSampleSize = sample;
		return BitmapFactory.decodeFile(info.path, o);
	}

	/**
	 * Decodes the image scaled to the given width, keeping its proportions; a height of 0 follows
	 * the width. An image already narrower than the width keeps its size.
	 */
	public static Bitmap createScaleBitmap(BitmapInfo info, int width, int height) {
		if (info.width <= width || info.width <= 0) {
			return BitmapFactory.decodeFile(info.path);
		}
		if (height <= 0) {
			height = Math.max(1, (int) ((long) info.height * width / info.width));
		}
		Bitmap approximate = createApproximateBitmap(info, width, height);
		if (approximate == null) {
			return null;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(approximate, width, height, true);
		if (scaled != approximate) {
			approximate.recycle();
		}
		return scaled;
	}

	/**
	 * Returns the bitmap turned by the given degrees, or the same bitmap when there is nothing to turn.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
		if (rotation == 0) {
			return bitmap;
		}
		Matrix m = new Matrix();
		m.postRotate(rotation);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}
}
