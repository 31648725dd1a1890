/*
 * Manages one image answer, stored as a file name inside the record's folder. buildView checks
 * that the saved file still exists, then adds the buttons and preview. Capture and select go
 * through startAction, which marks the host's intent with the action. The result path reaches
 * setBinaryData, which brings the file into the folder, deletes the replaced one, records the
 * action and clears the cached thumbnail. The static helpers read bounds and EXIF rotation before
 * decoding, so large images are sampled down rather than loaded whole.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.SketchActivity;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.views.HintImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * The image question: takes a picture into the record's folder and shows its thumbnail. Its static
 * helpers read an image file's size and orientation and decode it scaled, for the sketch pad and the
 * media downloads.
 */
public class ImageWidget extends LinearLayout implements IQuestionWidget, IBinaryWidget {

	/**
	 * Request codes of the image actions; capture's is mRequestCode (1 for images).
	 */
	public static final int SELECT_IMAGE = 3;
	public static final int ANNOTATE_IMAGE = 4;
	/**
	 * Serves twice: as the intent extra naming the pending action, and as the file name of the
	 * folder's map from media name to action.
	 */
	public static final String LAST_ACTION = "ImageWidgetLastAction";
	public static final String IMAGE_BACKUP_EXT = "_backup";
	/**
	 * Pixel width of cached thumbnails; narrower images keep their size.
	 */
	private static final int THUMBNAIL_WIDTH = 200;

	protected String mInstanceFolder;
	protected String mInstancePath;
	protected String mBinaryName;
	protected Uri mExternalUri;
	protected String mCaptureIntent;
	protected int mRequestCode;
	protected int mCaptureText;
	protected int mReplaceText;
	protected int mSketchText;
	protected FormEntryPrompt mFormEntryPrompt;
	protected Button mSketchButton;
	protected TextView mDisplayText;
	protected ImageView mImageView;
	protected Activity app;
	private Button mCaptureButton;
	private Button mChooseButton;

	public ImageWidget(Context context, String instancePath) {
		super(context);
		// The context must be an Activity, since results and the screen width are taken through
		// it.
		app = (Activity) context;
		mInstancePath = instancePath;
		// Keeps the trailing slash, so "/sd/rec/rec.xml" gives "/sd/rec/"; a path without a slash
		// gives an empty folder.
		mInstanceFolder = instancePath.substring(0, instancePath.lastIndexOf("/") + 1);
		mCaptureIntent = MediaStore.ACTION_IMAGE_CAPTURE;
		mRequestCode = 1;
		mCaptureText = R.string.capture_image;
		mReplaceText = R.string.replace_image;
		mSketchText = R.string.sketch;
	}

	/**
	 * Buttons are disabled on read-only prompts, so mFormEntryPrompt must be set before the first
	 * call.
	 */
	private Button addButton(int text, OnClickListener l) {
		Button b = new Button(getContext());
		b.setText(getContext().getString(text));
		b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
		b.setEnabled(!mFormEntryPrompt.isReadOnly());
		b.setOnClickListener(l);
		addView(b);
		return b;
	}

	/**
	 * Capture (or replace), choose when the form allows it, annotate once there is an image, and
	 * the preview.
	 */
	public void buildView(FormEntryPrompt prompt) {
		setOrientation(LinearLayout.VERTICAL);
		mFormEntryPrompt = prompt;
		mBinaryName = prompt.getAnswerText();
		// A name whose file is gone counts as no answer, so the capture label shows and annotating
		// is hidden.
		if (mBinaryName != null && !new File(mInstanceFolder + "/" + mBinaryName).exists()) {
			mBinaryName = null;
		}
		mCaptureButton = addButton(mBinaryName == null ? mCaptureText : mReplaceText, new OnClickListener() {
			public void onClick(View v) {
				captureImage();
			}
		});
		if (prompt.isAllowImgSel()) {
			mChooseButton = addButton(R.string.choose_image, new OnClickListener() {
				public void onClick(View v) {
					selectImage();
				}
			});
		}
		mSketchButton = addButton(mSketchText, new OnClickListener() {
			public void onClick(View v) {
				sketch(mInstanceFolder + "/" + mBinaryName);
			}
		});
		mDisplayText = new TextView(getContext());
		addView(mDisplayText);
		mImageView = new ImageView(getContext());
		mImageView.setAdjustViewBounds(true);
		addView(mImageView);
		showImage();
	}

	private void showImage() {
		mSketchButton.setVisibility(mBinaryName == null ? View.GONE : View.VISIBLE);
		mCaptureButton.setText(getContext().getString(mBinaryName == null ? mCaptureText : mReplaceText));
		mDisplayText.setText(getContext().getString(mBinaryName == null ? R.string.no_capture : R.string.one_capture));
		// The old preview is released before the new file is decoded, so two full images are not
		// held at once.
		cleanUp();
		if (mBinaryName != null) {
			Bitmap bmp = CommonUtils.getInstance().decodeFile(mInstanceFolder + "/" + mBinaryName);
			Bitmap scaled = scaleToWidth(bmp);
			// scaleToWidth may return its input, so the original is recycled only when a separate
			// scaled copy replaced it.
			if (bmp != null && scaled != bmp) {
				bmp.recycle();
			}
			mImageView.setImageBitmap(scaled);
		}
	}

	/**
	 * Takes a picture into the record's folder.
	 */
	protected void captureImage() {
		Intent i = new Intent(mCaptureIntent);
		// The camera writes to tmp.jpg in the folder, and setBinaryData later renames it to a
		// fresh media name.
		i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mInstanceFolder + "/" + "tmp.jpg")));
		startAction(i, mRequestCode, "CAPTURE");
	}

	/**
	 * Picks an existing image.
	 */
	protected void selectImage() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("image/*");
		startAction(i, SELECT_IMAGE, "SELECT");
	}

	/**
	 * Draws on the image in the sketch pad.
	 */
	protected void sketch(String path) {
		Intent i = new Intent(getContext(), SketchActivity.class);
		i.putExtra("instancepath", path);
		i.putExtra(SketchActivity.SKETCH_TYPE, SketchActivity.SKETCH_TYPE_IMAGE);
		app.startActivityForResult(i, ANNOTATE_IMAGE);
	}

	private void startAction(Intent i, int requestCode, String action) {
		// The action rides on the host's intent until the result arrives, where setBinaryData
		// reads it back.
		app.getIntent().putExtra(LAST_ACTION, action);
		try {
			app.startActivityForResult(i, requestCode);
		} catch (android.content.ActivityNotFoundException e) {
			Toast.makeText(getContext(), getContext().getString(R.string.external_program_not_exist), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The last action (CAPTURE or SELECT) that produced the file, from the folder's record of them.
	 */
	@SuppressWarnings("unchecked")
	protected String getLastAction(String fileName) {
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(new File(mInstanceFolder, LAST_ACTION)));
			try {
				return ((HashMap<String, String>) ois.readObject()).get(fileName);
			} finally {
				ois.close();
			}
		} catch (Exception e) {
			// A missing or unreadable map file, or a wrong type inside it, yields null.
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private void setLastAction(String fileName, String action) {
		// Reads, updates and rewrites the whole map; a missing file starts an empty one, and any
		// error is printed and swallowed.
		HashMap<String, String> actions = new HashMap<String, String>();
		File f = new File(mInstanceFolder, LAST_ACTION);
		try {
			if (f.exists()) {
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
				actions = (HashMap<String, String>) ois.readObject();
				ois.close();
			}
			actions.put(fileName, action);
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f));
			oos.writeObject(actions);
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The bitmap fitted to the screen width, or the same bitmap when it is narrower.
	 */
	protected Bitmap scaleToWidth(Bitmap bmp) {
		if (bmp == null) {
			return null;
		}
		// Fits within the screen width less 20 pixels: on a 720-pixel screen a 1600x1200 image
		// becomes 700x525. A screen of 20 pixels or fewer leaves it unscaled.
		int width = app.getWindowManager().getDefaultDisplay().getWidth() - 20;
		if (width <= 0 || bmp.getWidth() <= width) {
			return bmp;
		}
		return Bitmap.createScaledBitmap(bmp, width, Math.max(1, bmp.getHeight() * width / bmp.getWidth()), true);
	}

	/**
	 * Takes the new file (a captured, picked or annotated image) into the record's folder under a
	 * new media name: the camera's tmp.jpg is moved, a picked image copied. A file over the media
	 * limit is refused.
	 */
	public void setBinaryData(Object answer, String formId) {
		File src = new File((String) answer);
		if (!src.exists()) {
			return;
		}
		// Missing files and files over MEDIA_LIMIT leave the current answer untouched.
		if (src.length() > CommonConsts.MEDIA_LIMIT) {
			Toast.makeText(getContext(), getContext().getString(R.string.media_limit_msg), Toast.LENGTH_LONG).show();
			return;
		}
		String path = src.getAbsolutePath();
		// The trailing slash stops a sibling folder that shares the prefix from counting as
		// inside.
		boolean inFolder = path.startsWith(new File(mInstanceFolder).getAbsolutePath() + "/");
		// A file already in the folder keeps its name, except the camera's tmp.jpg; anything else
		// gets a new media name.
		if (!inFolder || path.endsWith("/tmp.jpg")) {
			path = CommonUtils.getInstance().getNewMediaName(getContext(), "image", mInstancePath, src.getName(), formId);
			// Inside the folder the file is moved, otherwise it is copied; when both fail the
			// answer stays as it was.
			if (!(inFolder && src.renameTo(new File(path))) && !FileUtils.copyFile(src, new File(path))) {
				return;
			}
		}
		// Runs before mBinaryName changes, so the old name is still known; re-annotating the same
		// file keeps it.
		deleteReplaced(mBinaryName, path.substring(path.lastIndexOf('/') + 1));
		mBinaryName = path.substring(path.lastIndexOf('/') + 1);
		String action = app.getIntent().getStringExtra(LAST_ACTION);
		if (action != null) {
			setLastAction(mBinaryName, action);
		}
		// Drops any cached thumbnail for the path, so the next request rebuilds it from the new
		// pixels.
		clearImageThumbnail(getContext(), path);
		showImage();
	}

	/**
	 * Deletes the old answer's file, and the sketch pad's backup of it, once the new one replaces
	 * it: the uploader sends every media file of the record's folder.
	 */
	protected void deleteReplaced(String old, String name) {
		// Example: replacing a.jpg with b.jpg deletes a.jpg and a_backup.jpg.
		if (old != null && !old.equals(name)) {
			new File(mInstanceFolder, old).delete();
			new File(mInstanceFolder, getBackupImageName(old)).delete();
		}
	}

	public IAnswerData getAnswer() {
		return mBinaryName == null ? null : new StringData(mBinaryName);
	}

	public void clearAnswer() {
		mBinaryName = null;
		showImage();
	}

	public void setFocus(Context context) {
	}

	/**
	 * Frees the preview.
	 */
	public void cleanUp() {
		// Guarded because cleanUp may run before buildView has made the preview.
		if (mImageView != null) {
			mImageView.setImageBitmap(null);
		}
	}

	private static File thumbnailFile(String path) {
		// Hashing the full path maps each image path to one cache file, so setImageThumbnail,
		// getImageThumbnail and clearImageThumbnail all meet at the same file.
		return new File(GlobalConstants.CACHE_PATH + "thumbnails/" + HintImageView.getMd5Hash(path) + ".jpg");
	}

	/**
	 * A small copy of the image at the path, or null when it can't be read.
	 */
	public static Bitmap createThumbnail(String path) {
		BitmapInfo info = getBitmapInfo(path);
		// BitmapFactory reports -1 when the header can't be read, so a non-positive width means
		// the file is unreadable.
		if (info.width <= 0) {
			return null;
		}
		Bitmap bmp = createScaleBitmap(info, THUMBNAIL_WIDTH, 0);
		return bmp == null ? null : rotateBitmap(bmp, info.rotation);
	}

	public static void setImageThumbnail(Context context, Bitmap bmp, String path) {
		File f = thumbnailFile(path);
		// A null bitmap, or a cache folder that can't be made, writes nothing.
		if (bmp == null || !FileUtils.createFolder(f.getParent())) {
			return;
		}
		try {
			FileOutputStream fos = new FileOutputStream(f);
			// Only wider bitmaps are scaled, so 800x600 is stored as 200x150, as JPEG at quality
			// 90; errors are printed and ignored.
			Bitmap small = bmp.getWidth() > THUMBNAIL_WIDTH
					? Bitmap.createScaledBitmap(bmp, THUMBNAIL_WIDTH, Math.max(1, bmp.getHeight() * THUMBNAIL_WIDTH / bmp.getWidth()), true) : bmp;
			small.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Bitmap getImageThumbnail(Context context, String path) {
		File f = thumbnailFile(path);
		return f.exists() ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
	}

	public static void clearImageThumbnail(Context context, String path) {
		thumbnailFile(path).delete();
	}

	/**
	 * "dir/a.jpg" gives "dir/a_backup.jpg"; the sketch pad draws on the backup.
	 */
	public static String getBackupImageName(String path) {
		int dot = path.lastIndexOf('.');
		// A name without a dot gets the suffix at the end: "a" gives "a_backup".
		return dot < 0 ? path + IMAGE_BACKUP_EXT : path.substring(0, dot) + IMAGE_BACKUP_EXT + path.substring(dot);
	}

	public static void createBackupImage(String path) {
		FileUtils.copyFile(new File(path), new File(getBackupImageName(path)));
	}


	/**
	 * Size and EXIF rotation (degrees) of an image file.
	 */
	public static class BitmapInfo {
		public String path;
		public int width;
		public int height;
		/**
		 * Stays 0 unless EXIF names a 90, 180 or 270 degree turn.
		 */
		public int rotation;
	}

	public static BitmapInfo getBitmapInfo(String path) {
		BitmapInfo info = new BitmapInfo();
		info.path = path;
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Bounds only: the header is read and no pixels are allocated.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		info.width = o.outWidth;
		info.height = o.outHeight;
		try {
			// Other orientations, such as mirrored ones, and EXIF read errors leave rotation at 0.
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
		// Doubling stops once another halving would fall below the target. For example, 4000x3000
		// aimed at 200x150 reaches sample 16 (250x187), since 32 would give only 125 wide. A
		// non-positive target decodes at full size.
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
		// Also covers an unreadable header, which is then decoded plainly and may give null.
		if (info.width <= width || info.width <= 0) {
			return BitmapFactory.decodeFile(info.path);
		}
		if (height <= 0) {
			// Long arithmetic keeps height times width from overflowing int; 4000x3000 scaled to
			// width 200 gives 150.
			height = Math.max(1, (int) ((long) info.height * width / info.width));
		}
		Bitmap approximate = createApproximateBitmap(info, width, height);
		if (approximate == null) {
			return null;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(approximate, width, height, true);
		// The sampled intermediate is freed once a distinct scaled copy exists.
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
		// Returns a new bitmap without recycling the input, so the caller still owns it.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}
}
