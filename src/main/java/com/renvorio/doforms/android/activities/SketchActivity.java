/*
 * Hosts a drawing surface on which the user sketches, signs or marks up an image, then writes the
 * result to a media file and returns that file's path to the caller under SKETCHING_RESULT.
 * onCreate reads the image path and sketch type from the launching intent, loads the folder's
 * "ImageWidgetLastAction" map, builds a Surface styled by type and wires Cancel, Clear and Done
 * buttons that all synchronize on one shared monitor. Drawn points survive recreation through
 * onRetainNonConfigurationInstance, and survive pausing through the points field filled in onPause
 * and replayed in onResume. Done runs saveToSD, which copies the source unchanged when nothing was
 * drawn or saves the surface bitmap otherwise, then re-keys the file's last-action entry under the
 * new name.
 */
package com.renvorio.doforms.android.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.sketch.Surface;
import com.renvorio.doforms.android.activities.sketch.style.StylesFactory;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;

import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.widgets.ImageWidget;

public class SketchActivity extends doFormsActivity {

	public static final String SKETCH_TYPE_DRAWING = "sketch_type_drawing";
	public static final String SKETCH_TYPE_IMAGE = "sketch_type_image";
	public static final String SKETCH_TYPE_SIGNATURE = "sketch_type_signature";
	/**
	 * Intent extra holding one of the three SKETCH_TYPE_* values; onCreate calls equals on it, so
	 * the extra must be present.
	 */
	public static final String SKETCH_TYPE = "sketch_type";
	/**
	 * Intent extra for the requested orientation, read only on screens that are not large.
	 */
	public static final String REQUEST_ORIENTATION = "request_orientation";
	/**
	 * Bundle key for the current path; it differs from the "instancepath" intent extra read in
	 * onCreate.
	 */
	public static final String KEY_INSTANCEPATH = "instance path";
	public static final String NO_NAME = "no_name.jpg";
	public static final String UNKNOWN_FORM_ID = "UNKNOWN_FORM_ID";
	/**
	 * Paths containing this or TMP_S_FILE are overwritten in place by SaveTask instead of getting
	 * a new media name.
	 */
	public static final String TMP_D_FILE = "D_Tmp.jpg";
	public static final String TMP_S_FILE = "S_Tmp.jpg";
	public static final String SKETCHING_RESULT = "sketching_result";


	/**
	 * Replaced by a fresh Surface on Clear and set to null by cleanUp, so code that runs after
	 * cleanUp must check it.
	 */
	private Surface surface;
	/**
	 * Starts as the intent path, is restored from saved state, and Clear switches it to the backup
	 * image name.
	 */
	private String bitmapPath = "";
	private String sketchType;
	private Bitmap bitmap = null;
	/**
	 * Monitor shared by the three click handlers so one handler's button disabling and work
	 * complete before another's body runs.
	 */
	private Object locked = new Object();
	/**
	 * Snapshot of the drawn points taken in onPause and saveToSD, replayed into the surface by
	 * onResume.
	 */
	private ArrayList<float[]> points;
	/**
	 * Maps a file name without its directory to an action string; stays null when the map file is
	 * missing or unreadable.
	 */
	private HashMap<String, String> lastActions;
	private ImageWidget.BitmapInfo bmInfo;

	private static final String TAG = "SketchActivity";

	@Override
	protected final void onCreate(Bundle savedInstanceState){
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null) {
			bitmapPath = intent.getStringExtra("instancepath");
			openLastActions(bitmapPath);
			bmInfo = ImageWidget.getBitmapInfo(bitmapPath);
			sketchType = intent.getStringExtra(SKETCH_TYPE);
			// changeSpecOrientation below sets the orientation again, so this intent value does
			// not last.
			if(!CommonUtils.getInstance().isLargeScreen(this))
				setRequestedOrientation(intent.getIntExtra(REQUEST_ORIENTATION, 4));

			CommonUtils.getInstance().setdoFormsContentView(this, R.layout.sketch_layout);
			if(sketchType.equals(SketchActivity.SKETCH_TYPE_SIGNATURE)) {
				CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.signature));
			} else {
				CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.sketch));
			}

		}

		changeSpecOrientation();

		// A restored path wins over the intent path, so a path switched by Clear survives
		// recreation.
		if (savedInstanceState != null){
			bitmapPath = savedInstanceState.getString(KEY_INSTANCEPATH);
		}
		surface = new Surface(this);
		surface.setBmInfo(bmInfo);
		// Image annotation and signature share style 4116, and annotation also draws in red;
		// drawing uses 4113. The Clear handler repeats this choice, so keep both in step.
		if (sketchType.equals(SKETCH_TYPE_IMAGE)) {
			surface.setStyle(StylesFactory.getStyle(4116));
			surface.setColor(Color.RED);
		} else if (sketchType.equals(SketchActivity.SKETCH_TYPE_SIGNATURE)){
			surface.setStyle(StylesFactory.getStyle(4116));
		} else {
			surface.setStyle(StylesFactory.getStyle(4113));
		}

		// This is the points list returned by onRetainNonConfigurationInstance before a
		// configuration change.
		Object data = getLastNonConfigurationInstance();
		//Get points when a sketch activity restart
		if (data != null) {
			Log.i(TAG, "surface.setDrawedPoints");
			surface.setDrawedPoints((ArrayList<float[]>)data);
		}
		FrameLayout flPreview = (FrameLayout) findViewById(R.id.preview);
		flPreview.addView(surface);

		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		// Cancel detaches and disables all three buttons so no later click runs, then finishes
		// without calling setResult, so the caller receives RESULT_CANCELED.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				synchronized(locked) {
					((Button)SketchActivity.this.findViewById(R.id.doneButton)).setOnClickListener(null);
					((Button)SketchActivity.this.findViewById(R.id.cancelButton)).setOnClickListener(null);
					((Button)SketchActivity.this.findViewById(R.id.clearButton)).setOnClickListener(null);
					((Button)SketchActivity.this.findViewById(R.id.doneButton)).setEnabled(false);
					((Button)SketchActivity.this.findViewById(R.id.cancelButton)).setEnabled(false);
					((Button)SketchActivity.this.findViewById(R.id.clearButton)).setEnabled(false);
					cleanUp();
					finish();
				}
			}
		});

		Button clearButton = (Button) findViewById(R.id.clearButton);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clear only disables the buttons and keeps their listeners; the delayed runnable
				// below enables them again.
				synchronized(locked) {
					((Button)SketchActivity.this.findViewById(R.id.doneButton)).setEnabled(false);
					((Button)SketchActivity.this.findViewById(R.id.cancelButton)).setEnabled(false);
					((Button)SketchActivity.this.findViewById(R.id.clearButton)).setEnabled(false);

					if(surface != null){

						// Stripping the backup extension first yields the same backup name whether
						// bitmapPath is the original file or already the backup.
						String savedImagePath = ImageWidget.getBackupImageName(SketchActivity.this.bitmapPath.replace(ImageWidget.IMAGE_BACKUP_EXT, ""));
												
						// Drawing and signature restart from a fresh blank bordered canvas sized
						// to the preview and written to the backup path; the returned bitmap is
						// recycled at once because only the file is needed.
						if(sketchType.equals(SketchActivity.SKETCH_TYPE_DRAWING) || 
								sketchType.equals(SketchActivity.SKETCH_TYPE_SIGNATURE)){
							
							//Clear canvas
							FrameLayout flPreview = (FrameLayout) SketchActivity.this.findViewById(R.id.preview);
							int width = flPreview.getWidth();
							int height = flPreview.getHeight();
							
							Bitmap bmp2 = createBlankBitmap(savedImagePath, width, height);
							if(bmp2 != null)
								bmp2.recycle();
							else
								Log.e(TAG, "clearButton onClick : cannot create blank image !");
						} else {
							
							// For annotation the backup is created only if missing, so an existing
							// backup is reused as the image to reload.
							File f = new File(savedImagePath);
							if(!f.exists()){
								ImageWidget.createBackupImage(SketchActivity.this.bitmapPath);
							}							
						}
						
						// From here on, loads and saves use the backup path, and bmInfo is
						// recomputed to match it.
						SketchActivity.this.bitmapPath = savedImagePath;
						bmInfo = ImageWidget.getBitmapInfo(bitmapPath);                        
						
						FrameLayout flPreview = (FrameLayout)SketchActivity.this.findViewById(R.id.preview);
						// The old surface is detached and released before the replacement is
						// added, so only one surface sits in the preview.
						flPreview.removeView(surface);
						cleanUp();
						surface = new Surface(SketchActivity.this);
						surface.setBmInfo(bmInfo);
						if (sketchType.equals(SKETCH_TYPE_IMAGE)){
							surface.setStyle(StylesFactory.getStyle(4116));
							surface.setColor(Color.RED);
						} else if (sketchType.equals(SketchActivity.SKETCH_TYPE_SIGNATURE)){
							surface.setStyle(StylesFactory.getStyle(4116));
						} else {
							surface.setStyle(StylesFactory.getStyle(4113));
						}
						flPreview.addView(surface);
					}
					// The buttons come back 500 ms later rather than at once, which keeps rapid
					// taps from starting another clear straight away.
					v.postDelayed(new Runnable() {
						@Override
						public void run() {
							((Button)SketchActivity.this.findViewById(R.id.doneButton)).setEnabled(true);
							((Button)SketchActivity.this.findViewById(R.id.cancelButton)).setEnabled(true);
							((Button)SketchActivity.this.findViewById(R.id.clearButton)).setEnabled(true);
						}
					}, 500);
				}
			}
		});

		Button doneButton = (Button) findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Done disables every button for good because saveToSD ends the activity.
				synchronized(locked) {
					((Button)SketchActivity.this.findViewById(R.id.doneButton)).setOnClickListener(null);
					((Button)SketchActivity.this.findViewById(R.id.cancelButton)).setOnClickListener(null);
					((Button)SketchActivity.this.findViewById(R.id.clearButton)).setOnClickListener(null);
					((Button)SketchActivity.this.findViewById(R.id.doneButton)).setEnabled(false);
					((Button)SketchActivity.this.findViewById(R.id.cancelButton)).setEnabled(false);
					((Button)SketchActivity.this.findViewById(R.id.clearButton)).setEnabled(false);
					String backupImageFile = ImageWidget.getBackupImageName(SketchActivity.this.bitmapPath.replace(ImageWidget.IMAGE_BACKUP_EXT, ""));
					File f = new File(backupImageFile);
					// Annotation needs a backup of the source before saving; drawing and signature
					// do not.
					if(!f.exists() && !sketchType.equals(SketchActivity.SKETCH_TYPE_DRAWING) && 
							!sketchType.equals(SketchActivity.SKETCH_TYPE_SIGNATURE)){
						ImageWidget.createBackupImage(SketchActivity.this.bitmapPath);
					}
					saveToSD(SketchActivity.this.bitmapPath);					
				}
			}
		});
	}
	
	/**
	 * Any read failure is only printed and leaves lastActions null, which makes saveToSD skip
	 * moving the entry.
	 */
	private void openLastActions(String instancePath){
		File folder = new File(instancePath).getParentFile();
		if (folder != null && folder.exists() && folder.isDirectory()){
			File fAction = new File(folder, "ImageWidgetLastAction");
			if (fAction.exists() && fAction.isFile()){
				ObjectInputStream ois;
				try {
					ois = openLastActionsStream(new FileInputStream(fAction));
					lastActions = (HashMap <String, String>)ois.readObject();
					ois.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (StreamCorruptedException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		} else {
			Log.w(TAG, "Invalid directory!");
		}
	}

	/**
	 * resolveClass rejects every class name except HashMap and String with InvalidClassException,
	 * an IOException that openLastActions catches.
	 */
	private static ObjectInputStream openLastActionsStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!HashMap.class.getName().equals(name) && !String.class.getName().equals(name)) {
					throw new InvalidClassException(name, "Unexpected class in last action data");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Can be called repeatedly; the finally block clears the bitmap field even if recycle throws.
	 */
	private void cleanUp() {
		if(surface != null) {
			surface.cleanUp();
		}
		surface = null;
		try {
			if (bitmap != null) {
				bitmap.recycle();
			}
		} finally {
			bitmap = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_INSTANCEPATH, bitmapPath);
	}

	/**
	 * Shows a toast and returns false unless external storage reports MEDIA_MOUNTED.
	 */
	private boolean isStorageAvailable() {
		boolean ok = false;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			ok = true;
		} else {
			Toast.makeText(
					this,
					R.string.sd_card_is_not_available,
					Toast.LENGTH_SHORT).show();
		}
		return ok;
	}

	/**
	 * Save sketch activity result to a new media file
	 * @param bitmapPath Selected image(*backup.jpg) or saved instance path(*.jpg)
	 */
	private void saveToSD(String bitmapPath) {
		if(isStorageAvailable()==false){
			return;
		}
		
		try {
			if (surface != null) {
				
				// The output is named after the original file; for paths without UNKNOWN_FORM_ID a
				// new media name is derived from it, otherwise the stripped path itself is
				// overwritten.
				String newFileName = bitmapPath.replace(ImageWidget.IMAGE_BACKUP_EXT, "");
				if(bitmapPath.contains(UNKNOWN_FORM_ID) == false)
					newFileName = CommonUtils.getInstance().getNewMediaName(newFileName);
				
				boolean saveOk = true;
				// The draw thread is stopped before the points and the bitmap are read from the
				// surface.
				surface.getDrawThread().stopDrawing();
				points = surface.getDrawedPoints();
								
				// With no strokes the source file is copied as is, so the result is the unedited
				// image; otherwise the surface bitmap is written.
				if (points == null || points.isEmpty()) {
					saveOk = FileUtils.copyFile(new File(bitmapPath), new File(newFileName));
				} else {
					bitmap = surface.getDrawThread().getBitmap();
					saveOk = saveBitmap(newFileName, bitmap);
				}
				
				// On failure a toast is shown and no result is set, so the caller sees
				// RESULT_CANCELED after finish.
				if (saveOk) {
					Intent i = new Intent();
					i.putExtra(SKETCHING_RESULT, newFileName);
					setResult(RESULT_OK, i);
				} else {
					Toast.makeText(this, getString(R.string.save_image_error),
							Toast.LENGTH_LONG).show();
				}
				
				cleanUp();
				
				//Move the last action of the edited file to the new file name
				if(saveOk &&  lastActions != null) {
					String keyFilePath = bitmapPath.replace(ImageWidget.IMAGE_BACKUP_EXT, "");
					String action = lastActions.remove(new File(keyFilePath).getName());
					Log.d(TAG, "Last Action : " + action);
					if(action != null){
						File f = new File(newFileName);
						lastActions.put(f.getName(), action);
						
						FileOutputStream fos;
						try {
							fos = new FileOutputStream(new File(f.getParentFile(), "ImageWidgetLastAction"));
							ObjectOutputStream oos = new ObjectOutputStream(fos);
							oos.writeObject(lastActions);
							oos.close();
							Log.d(TAG, "Save object successful!");
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.save_image_error),
					Toast.LENGTH_LONG).show();
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.save_error_out_of_memory),
					Toast.LENGTH_LONG).show();
		}	

		finish();
	}
	
	/**
	 * Save sketch activity result in the background
	 * @param bitmapPath Selected image(*backup.jpg)
	 */
	private void saveToSD2(String bitmapPath) {
		if(isStorageAvailable()==false){
			return;
		}
		
		try {
			if (surface != null) {
				bitmap = surface.drawBitmap2(bitmapPath);
				new SaveTask().execute();
			} else {
				finish();
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.save_error_out_of_memory),
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * FileNotFoundException is rethrown unchecked, so in saveToSD it reaches the catch that shows
	 * the save error toast.
	 */
	private boolean saveBitmap(String bitmapPath, Bitmap bitmap) {
		try {
			return surface.saveBitmap(bitmapPath, bitmap);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		Log.i(TAG, "onRetainNonConfigurationInstance");
		
		return surface != null ? surface.getDrawedPoints() : null;
	}
	/**
	 * Show border if it is for annotation
	 * @return
	 */
	public boolean isDrawBorder() {
		return sketchType.equals(SKETCH_TYPE_IMAGE);
	}

	/**
	 * Drawing: preview 1000x800 gives a 900x720 white JPEG with a thin translucent border.
	 * Signature uses a 10 px stroke: portrait 600x1000 gives 580x333 (height/3), landscape
	 * 1000x600 gives 980x580. Other types return null and write nothing.
	 */
	public Bitmap createBlankBitmap(String bitmapPath, int width, int height) {
		Bitmap savedBitmap = null;
		
		try {
			
			if(sketchType.equals(SketchActivity.SKETCH_TYPE_DRAWING)){
				int newWidth = (int)(width * 0.9);
				int newHeight = (int)(height * 0.9);
				savedBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
				savedBitmap.eraseColor(Color.WHITE);
				Paint paint = new Paint();
				paint.setColor(Color.BLACK);
				paint.setAlpha(100);
				paint.setAntiAlias(true);
				paint.setStrokeWidth(2);
				Canvas drawArea = new Canvas(savedBitmap);
				drawArea.drawLine(0, 0, newWidth, 0, paint);
				drawArea.drawLine(newWidth, 0, newWidth, newHeight, paint);
				drawArea.drawLine(newWidth, newHeight, 0, newHeight, paint);
				drawArea.drawLine(0, newHeight, 0, 0, paint);
				
				FileOutputStream fos = new FileOutputStream(bitmapPath);
				savedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos); 
				fos.close();
			} else if (sketchType.equals(SketchActivity.SKETCH_TYPE_SIGNATURE)) {				
				int strokeSize = 10;
				int newWidth = width - 2 * strokeSize;				
				int newHeight;

				if (width < height) {
					newHeight = height / 3;
				} else {
					newHeight = height - 2 * strokeSize;
				}

				savedBitmap = Bitmap.createBitmap(newWidth, newHeight,
						Bitmap.Config.ARGB_8888);
				savedBitmap.eraseColor(Color.WHITE);
				Paint paint = new Paint();
				paint.setColor(Color.BLACK);
				paint.setAntiAlias(true);
				paint.setStrokeWidth(strokeSize);

				Canvas drawArea = new Canvas(savedBitmap);
				drawArea.drawLine(0, 0, newWidth, 0, paint);
				drawArea.drawLine(newWidth, 0, newWidth, newHeight, paint);
				drawArea.drawLine(newWidth, newHeight, 0, newHeight, paint);
				drawArea.drawLine(0, newHeight, 0, 0, paint);

				FileOutputStream fos;
				fos = new FileOutputStream(bitmapPath);
				savedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.sketch_error_out_of_memory),
					Toast.LENGTH_LONG).show();
			finish();
		
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.sketch_error),
					Toast.LENGTH_LONG).show();
			finish();
		} 
		
		return savedBitmap;
	}

	public final Bitmap getSavedBitmapOld(int width, int height) {
		Bitmap savedBitmap = null;
		if(isStorageAvailable()==false){
			return null;
		}
		
		try {
			Log.i(TAG, "getSavedBitmap bitmapPath :" + bitmapPath);
			// Known-form paths are always decoded; only UNKNOWN_FORM_ID paths fall back to a blank
			// canvas when the file does not exist.
			if (bitmapPath.contains(UNKNOWN_FORM_ID)==false) {
				savedBitmap = CommonUtils.getInstance().decodeFile(bitmapPath);
			} else {
				if (new File(bitmapPath).exists()){
					savedBitmap = CommonUtils.getInstance().decodeFile(bitmapPath);
				} else {
					savedBitmap = createBlankBitmap(bitmapPath, width, height);
				}
				
				if (savedBitmap == null){
					Log.e(TAG, "getSavedBitmap bitmap = null !");
					Toast.makeText(this, getString(R.string.sketch_error),
							Toast.LENGTH_LONG).show();
					finish();
				}
			}
			
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.sketch_error_out_of_memory),
					Toast.LENGTH_LONG).show();
			finish();
			
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.sketch_error),
					Toast.LENGTH_LONG).show();
			finish();
		}
		
		return savedBitmap;
	}
	
	/**
	 * Get brand new bitmap from image file with given size
	 * @param dstWidth - Device width or height
	 * @param dstHeight - Device height or width
	 * @return Bitmap to draw on, or null on failure
	 */
	
	public final Bitmap getSavedBitmap(int dstWidth, int dstHeight) {
		Bitmap savedBitmap = null;
		if(isStorageAvailable()==false){
			return null;
		}
				
		// Supplies the image width, height and rotation used for the orientation match and the
		// final rotation.
		ImageWidget.BitmapInfo info = ImageWidget.getBitmapInfo(bitmapPath);
		int imageWidth = info.width;
		int imageHeight = info.height;
		
		try {
			///////////////////////////////////////////////////////////////////
			// Switch sketch Pad height/width to make it matched with
			// image height/width
			//
			if((imageWidth-imageHeight)*(dstWidth-dstHeight)<0){
				int tmp = dstWidth;
				dstWidth = dstHeight;
				dstHeight = tmp;
			}
			
			Log.i(TAG, "getSavedBitmap bitmapPath :" + bitmapPath);
			// The full-size file is decoded only when the surface needs no scaling; otherwise an
			// approximation at the target size is built, and a missing UNKNOWN_FORM_ID file gets a
			// new blank canvas instead.
			if (surface.isNeedScale() == false && new File(bitmapPath).exists()) {
				savedBitmap = BitmapFactory.decodeFile(bitmapPath);
			} else if (bitmapPath.contains(UNKNOWN_FORM_ID)==false) {
				savedBitmap = ImageWidget.createApproximateBitmap(info, dstWidth, dstHeight);
			} else {
				
				if(new File(bitmapPath).exists()==true)
					savedBitmap = ImageWidget.createApproximateBitmap(info, dstWidth, dstHeight);
				else 
					savedBitmap = createBlankBitmap(bitmapPath, dstWidth, dstHeight);
				
				if (savedBitmap == null){
					Log.e(TAG, "getSavedBitmap bitmap = null !");
					Toast.makeText(this, getString(R.string.sketch_error),
							Toast.LENGTH_LONG).show();
					finish();
				}
			}
			
			// The source is recycled only when rotateBitmap returned a different object, since
			// recycling a returned-same bitmap would destroy the result.
			if(savedBitmap != null && info.rotation != 0){
				Bitmap bmp = ImageWidget.rotateBitmap(savedBitmap, info.rotation);
				if(bmp!= savedBitmap){
					savedBitmap.recycle();
					savedBitmap = bmp;
				}					
			}			
			
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.sketch_error_out_of_memory),
					Toast.LENGTH_LONG).show();
			finish();
			
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.sketch_error),
					Toast.LENGTH_LONG).show();
			finish();
		}
		
		return savedBitmap;
	}

	/**
	 * Draws the same thin translucent border as the blank drawing canvas onto the given bitmap in
	 * place and returns it; null passes through.
	 */
	private Bitmap drawBorder(Bitmap savedBitmap){
		if(savedBitmap != null) {
			Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			paint.setAlpha(100);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(2);
			Canvas drawArea = new Canvas(savedBitmap);
			drawArea.drawLine(0, 0, savedBitmap.getWidth(), 0, paint);
			drawArea.drawLine(savedBitmap.getWidth(), 0, savedBitmap.getWidth(), savedBitmap.getHeight(), paint);
			drawArea.drawLine(savedBitmap.getWidth(), savedBitmap.getHeight(), 0, savedBitmap.getHeight(), paint);
			drawArea.drawLine(0, savedBitmap.getHeight(), 0, 0, paint);			
		}
		return savedBitmap;
	}

	/**
	 * Decodes the current path with no resizing or rotation; on failure it toasts, finishes and
	 * returns null.
	 */
	public final Bitmap getSavedBitmap(){
		Bitmap bitmap = null;
		if(isStorageAvailable()==false){
			return null;
		}
		
		try {
			bitmap = CommonUtils.getInstance().decodeFile(bitmapPath);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.save_error_out_of_memory),
					Toast.LENGTH_LONG).show();
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.save_image_error),
					Toast.LENGTH_LONG).show();
			finish();
		}
		return bitmap;					
		
	}
	
	@Override
	protected void onDestroy(){

		Log.i(TAG, "onDestroy");

		super.onDestroy();
	}

	@Override
	protected void onResume(){

		Log.i(TAG, "onResume");
		// points is set only by onPause or saveToSD, so the first resume after onCreate relies on
		// the points restored there instead.
		if(points!=null) {
			Log.i(TAG, "onResume setDrawedPoints");
			surface.scaleFactor = 0;
			surface.setDrawedPoints(points);
		}
		super.onResume();
	}

	/**
	 * Signature on devices not bigger than five inches is forced to landscape; every other case is
	 * forced to portrait.
	 */
	private void changeSpecOrientation() {
		if (SketchActivity.SKETCH_TYPE_SIGNATURE.equals(sketchType)
				&& !CommonUtils.getInstance().isBiggerThanFiveInches(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onPause(){

		Log.i(TAG, "onPause");

		// The points snapshot taken here is what onResume replays after the pause.
		if(surface != null) {
			surface.runOnce=false;
			points = surface.getDrawedPoints();
		}
		super.onPause();
	}
	
	/**
	 * doInBackground pauses drawing and writes the bitmap rendered by saveToSD2; paths containing
	 * a temporary name keep it, others get a new media name. onPostExecute, on the UI thread,
	 * returns that name as the result, releases resources and finishes.
	 */
	private class SaveTask extends AsyncTask<Void, Void, String> {		

		@Override
		protected String doInBackground(Void... params) {						
			SketchActivity.this.surface.getDrawThread().pauseDrawing();
			
			String newFileName = bitmapPath;
			
			if (bitmapPath.contains(TMP_D_FILE) == false && bitmapPath.contains(TMP_S_FILE) == false){
				newFileName = CommonUtils.getInstance().getNewMediaName(bitmapPath);							
			}	
			saveBitmap(newFileName, bitmap);
			
			return newFileName;
		}
		@Override
		protected void onPostExecute(String fileName) {
			Intent intent = new Intent();
			intent.putExtra(SKETCHING_RESULT, fileName);
			setResult(RESULT_OK, intent);
			cleanUp();
			finish();
		}
	}
}
