package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/**
 * Stand-in for the ZXing barcode scanner app's CaptureActivity (no camera here): it decodes the
 * barcode in what the camera "sees", the image file at CAMERA_VIEW, with com.google.zxing:core and
 * returns its text as the "SCAN_RESULT" extra; without an image or a barcode it returns
 * RESULT_CANCELED.
 */
public class CaptureActivity extends Activity {

	public static final String CAMERA_VIEW = "/sdcard/barcode.png";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calling-intent options such as SCAN_FORMATS are ignored here.
		Bitmap bmp = BitmapFactory.decodeFile(CAMERA_VIEW);
		setResult(RESULT_CANCELED);
		if (bmp != null) {
			int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
			bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
			try {
				String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
						new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels)))).getText();
				// Only SCAN_RESULT is set, while ZXing's scanner also returns SCAN_RESULT_FORMAT.
				setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
			} catch (Exception e) {
				// no barcode in the image
			}
		}
		finish();
	}
}
