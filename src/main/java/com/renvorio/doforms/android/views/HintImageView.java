/*
 * Shows a form prompt's hint either as an action button or as an image fetched from the prompt's
 * hint link. buildView inflates one of two layouts, then either wires the button or looks up a
 * cached image keyed by the MD5 hex of the link. On a cache miss a background thread downloads the
 * bytes and posts a Message to a Handler. The Handler displays a rescaled copy and stores the full
 * image and a 200-pixel-wide thumbnail through setHintImage and setHintImageThumbnail. Two
 * SharedPreferences files map each hash to its saved file path, and the click-listener methods
 * reuse the prompt stored by buildView to pick the image or the button.
 */
package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

public class HintImageView extends RelativeLayout {
	/**
	 * Preference file mapping the MD5 hex of a hint link to the path of the saved full image;
	 * getHintImage reads it and setHintImage writes it.
	 */
	public static final String HINT_IMAGE_PREFS_NAME = "HintImagePref";
	/**
	 * Preference file with the same keys as HINT_IMAGE_PREFS_NAME, but its values point at the
	 * ".thumb" files written by setHintImageThumbnail.
	 */
	public static final String HINT_IMAGE_THUMB_PREFS_NAME = "HintImageThumbPref";
	
	private static final String TAG = "HintImageView";
	
	/**
	 * Set by buildView, which every constructor calls; the listener methods still check it for
	 * null before use.
	 */
	private FormEntryPrompt formEntryPrompt = null;
	/**
	 * Bitmap currently shown in the hint image; stays null in the button case and until a download
	 * finishes.
	 */
	private Bitmap mHintBitmap = null;
	
	public HintImageView(Context context, FormEntryPrompt formPrompt) {
		super(context);
		buildView(formPrompt, false);
	}
	
	/**
	 * bThumb selects the image_hint_view2 layout instead of image_hint_view; the rest of the build
	 * is the same.
	 */
	public HintImageView(Context context, FormEntryPrompt formPrompt, boolean bThumb) {
		super(context);
		buildView(formPrompt, bThumb);
	}

	public void buildView(FormEntryPrompt formPrompt) {
		buildView(formPrompt, false);
	}
	
	/**
	 * Returns 0 before a bitmap is available, so a caller asking right after construction gets 0
	 * whenever the image still has to be downloaded.
	 */
	public int getHintBitmapWidth() {
		if(mHintBitmap != null) {
			return mHintBitmap.getWidth();
		} else {
			return 0;
		}
	}
	
	/**
	 * Each call inflates into this view with attachToRoot set, so the layout's children are added
	 * to whatever is already there, not swapped in.
	 */
	public void buildView(final FormEntryPrompt prompt, boolean bThumb) {		
			formEntryPrompt = prompt;
				
			    //Inflate layout
				LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if(bThumb){
					layoutInflater.inflate(R.layout.image_hint_view2, this, true);
				}else{
					layoutInflater.inflate(R.layout.image_hint_view, this, true);
				}
				

				Log.d(TAG, "buildView: " + prompt.getDefaultText() + " ; Action:" + prompt.getAction() + 
						" ; UseImage = " + prompt.isUseImage() + " ; ImageJustification: " + prompt.getImageJustification());
				// Button mode needs both a non-negative action and isUseImage false; an action
				// with isUseImage true falls to the image branch, where setActionOnClickListener
				// later makes the image clickable.
				if (prompt.getAction() >= 0 && !prompt.isUseImage()) {
					//button for action/custom trigger 
					doFormsButton hintButton = (doFormsButton) findViewById(R.id.hint_button);
					hintButton.setFormEntryPrompt(prompt);
					hintButton.setText(prompt.getActionBtnText());			
					hintButton.setVisibility(View.VISIBLE);
					((ImageView) findViewById(R.id.hint_image)).setVisibility(View.GONE);
				} else {
					//display hint image
					final String md5Str = getMd5Hash(prompt.getHintLink());
					Bitmap bmp = getHintImage(getContext(), md5Str);
					
					((ImageView) findViewById(R.id.hint_image)).setVisibility(View.VISIBLE);
					((doFormsButton) findViewById(R.id.hint_button)).setVisibility(View.GONE);
					
					if (bmp != null){		
						((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(View.GONE);
						
						mHintBitmap = bmp;
						// The context must be an Activity, since it is cast to one to read the
						// display width; on large screens the fixed widget_width dimension
						// replaces that width.
						int widgetWidth = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth();
						
						if(CommonUtils.getInstance().isLargeScreen((Activity)getContext())){
							widgetWidth = (int) getContext().getResources().getDimension(R.dimen.widget_width);
						}
						
						// Only images at least as wide as the target are rescaled, with the width
						// passed as both bounds: a 1200-pixel image on a 720-pixel display goes
						// through rescaleBitmapAspectRatio with 720 and 720, while a 500-pixel one
						// is shown as loaded.
						if(bmp.getWidth() >= widgetWidth){
							Bitmap newBmp = CommonUtils.getInstance().rescaleBitmapAspectRatio(bmp, widgetWidth, widgetWidth);
							((ImageView) findViewById(R.id.hint_image)).setImageBitmap(newBmp);
							
							mHintBitmap = newBmp;
							// The loaded bitmap is recycled only when the helper returned a
							// different one, so the bitmap now on screen is never recycled.
							if(bmp != newBmp){
								bmp.recycle();																								
							}
						}else{
							((ImageView) findViewById(R.id.hint_image)).setImageBitmap(bmp);
							mHintBitmap = bmp;
						}
						
						Log.i(TAG, "buildView get image file: " + md5Str + ".jpg");
					} else {
						
						// A Handler built with no arguments belongs to the thread running
						// buildView, so handleMessage and its view changes run there, not on the
						// download thread. what == 1 carries the decoded Bitmap; any other value
						// carries an error String.
						final Handler handler = new Handler() {
				            public void handleMessage(Message msg) {
				            	ProgressBar progress = ((ProgressBar) findViewById(R.id.progressBar1));
				            	progress.setVisibility(View.GONE);
				                if(msg.what==1){
				                	Log.i(TAG, "buildView downloaded image file: " + md5Str + ".jpg");
				                	// The download path always bounds by the display width,
				                	// without the large-screen substitution used for cached
				                	// images.
				                	Bitmap bmp = CommonUtils.getInstance().rescaleBitmapAspectRatio((Bitmap) msg.obj, ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth(), 
								 			((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth());
				                	((ImageView) findViewById(R.id.hint_image)).setImageBitmap(bmp);
				                	mHintBitmap = bmp;
				                	// The unscaled bitmap, not the rescaled one, is written to
				                	// disk and thumbnailed, so the cache keeps full resolution.
				                	setHintImage(getContext(), (Bitmap) msg.obj, md5Str);
				                	setHintImageThumbnail(getContext(), (Bitmap) msg.obj, md5Str);
				                	
				                	// Recycled only after both saves have finished, and only if it
				                	// is not the bitmap on screen.
				                	if(msg.obj instanceof Bitmap && msg.obj != bmp) {
				                		((Bitmap) msg.obj).recycle();
				                		msg.obj = null;
				                	}
				                } else {
				                	Log.i(TAG, "buildView downloaded image file error: " + msg.obj);
				                	// On failure the image is hidden and a fixed localized message
				                	// is shown; the String in msg.obj is only logged.
				                	findViewById(R.id.hint_image).setVisibility(View.GONE);
				                	TextView errText = ((TextView) findViewById(R.id.error_text)); 
				                	errText.setVisibility(View.VISIBLE);
				                	errText.setText(getContext().getResources().getString(R.string.hint_image_error));
				                }
				            }
				        };
				        
				        Thread thread = new Thread(new Runnable() {					
				    		@Override
				    		public void run() {
				    			Message msg = new Message();
				    			// Each caught exception and OutOfMemoryError leaves msg with what
				    			// 2 and a text, and the message is sent after the try.
				    			try {
									URL url = new URL(prompt.getHintLink());
									Log.i(TAG, "buildView download url:" + url.toString());
									
									HttpURLConnection connection = (HttpURLConnection) url.openConnection();
									// Gives -1 when the length is unknown, which the loop below
									// treats as reading until the stream ends.
									int length = connection.getContentLength();
									
									InputStream is = (InputStream) url.getContent();
									ByteArrayOutputStream buffer = new ByteArrayOutputStream();
									byte[] chunk = new byte[8192];
									
									// loop until download entire image
									int i;
									while (length < 0 || buffer.size() < length)
									{
										// With a known length each read asks for at most the
										// remaining bytes: 20000 bytes take reads of 8192, 8192
										// and 3616, so the buffer never passes the announced size.
										int toRead = (length < 0) ? chunk.length : Math.min(chunk.length, length - buffer.size());
										i = is.read(chunk, 0, toRead);
										if (i < 0) {
											// stream ended before the announced length
											break;
										}
										buffer.write(chunk, 0, i);
									}
									byte[] imageData = buffer.toByteArray();
									
									// A null result means the bytes did not decode to an image,
									// and it becomes error code 2.
									Bitmap bitmap = CommonUtils.getInstance().decodeByteArray(imageData, imageData.length);
									
									if (bitmap != null)
									{
										msg.obj = bitmap;
										msg.what = 1;
									}
									else
									{
										msg.obj="Image not available !";
										msg.what = 2;
									}
									
									is.close();
								} catch (FileNotFoundException e) {
									Log.e(TAG, "AddHintImage FileNotFoundException !");
									msg.obj="Image file not found!";
									msg.what = 2;
								} catch (MalformedURLException e) {
									Log.e(TAG, "AddHintImage MalformedURLException !");
									msg.obj = "Image not available due to bad url!";
									msg.what = 2;
								} catch (SocketTimeoutException e){
									Log.e(TAG, "AddHintImage SocketTimeoutException !");
									msg.obj = "Image not available due to timeout!";
									msg.what = 2;
								} catch (SocketException e){
									Log.e(TAG, "AddHintImage SocketException !");
									msg.obj = "Image not available due to not connection!";
									msg.what = 2;
								} catch (Exception e){
									Log.e(TAG, "AddHintImage Exception !");
									msg.obj = "Image loading error!";
									msg.what = 2;
									e.printStackTrace();
								} catch (OutOfMemoryError e){
									Log.e(TAG, "AddHintImage OutOfMemoryError !");
									msg.obj = "Image loading error!";
									msg.what = 2;
								}
				    			
				    			handler.sendMessage(msg);
				    		}
				    		
				    	});
				        
				        thread.start();
					}
				}
			
	}
	
	/**
	 * Hex MD5 of the input's bytes in the platform default charset. BigInteger with signum 1
	 * treats the digest as non-negative; toString(16) drops leading zeros, so the loop pads back
	 * to 32 digits. Returns null if MD5 is unavailable.
	 */
	public static String getMd5Hash(String input) {
	    try {
	            MessageDigest md = MessageDigest.getInstance("MD5");
	            byte[] messageDigest = md.digest(input.getBytes());
	            BigInteger number = new BigInteger(1, messageDigest);
	            String md5 = number.toString(16);

	            while (md5.length() < 32)
	                    md5 = "0" + md5;

	            return md5;
	    } catch (NoSuchAlgorithmException e) {
	            Log.e("MD5", e.getMessage());
	            return null;
	    }
	}

	/**
	 * Acts only when storage is available and the folder exists or can be created; the
	 * hash-to-path entry is committed after the write attempt, whether bmp was null or the write
	 * threw.
	 */
	public static void setHintImage(Context context, Bitmap bmp, String value){
		if(FileUtils.isStorageAvailable() && FileUtils.createFolder(GlobalConstants.HINT_IMAGE_PATH) ) {
			String bitmapPath = GlobalConstants.HINT_IMAGE_PATH + value + ".jpg";
	    	
			if (bmp != null){
				try{
					FileOutputStream fos = new FileOutputStream(bitmapPath);
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
					
					fos.flush();
			    	fos.close();
				}catch(Exception e){
					Log.e(TAG, "setHintImage error :");
					e.printStackTrace();
				}
		    	
			}
			SharedPreferences settings = context.getSharedPreferences(HINT_IMAGE_PREFS_NAME, Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();   
		    editor.putString(value, bitmapPath);
		    editor.commit();
		}
	}
	
	public static void setHintImageThumbnail(Context context, Bitmap bmp, String value){
		if(FileUtils.isStorageAvailable() && FileUtils.createFolder(GlobalConstants.HINT_IMAGE_PATH) ) {
			String bitmapPath = GlobalConstants.HINT_IMAGE_PATH + value + ".thumb";
			final int SCALE_WIDTH = 200;
			if (bmp != null){
				try{
					Bitmap bmpThumb = bmp;
					// Images at least 200 pixels wide are scaled uniformly to 200 wide, so 800x600
					// becomes 200x150; narrower ones are saved unchanged.
					if(bmp.getWidth() >= SCALE_WIDTH) {
						float scaleWidth = ((float) SCALE_WIDTH) / bmp.getWidth();
						Matrix matrix = new Matrix();
				        matrix.postScale(scaleWidth, scaleWidth);
				        bmpThumb = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
					}
					
					if(bmpThumb != null) {
						FileOutputStream fos = new FileOutputStream(bitmapPath);
						bmpThumb.compress(Bitmap.CompressFormat.PNG, 100, fos);
						
						fos.flush();
				    	fos.close();
				    	
				    	// The scaled copy is recycled after writing, leaving the caller's bitmap
				    	// intact for its own use.
				    	if(bmp != bmpThumb) {
				    		bmpThumb.recycle();
				    	}
				    	
				    	// Unlike in setHintImage, the thumbnail entry is committed only after the
				    	// file has been written.
				    	SharedPreferences settings = context.getSharedPreferences(HINT_IMAGE_THUMB_PREFS_NAME, Context.MODE_PRIVATE);
					    SharedPreferences.Editor editor = settings.edit();   
					    editor.putString(value, bitmapPath);
					    editor.commit();
				    	
					}
					
				}catch(Exception e){
					Log.e(TAG, "setHintImageThumbnail error :");
					e.printStackTrace();
				} catch(OutOfMemoryError e) {
					Log.e(TAG, "setHintImageThumbnail OutOfMemoryError");
				}				
			}
		}
	}
	
	/**
	 * Returns null when there is no entry for the hash or when decoding the stored path fails;
	 * buildView then treats it as a cache miss and downloads.
	 */
	private Bitmap getHintImage(Context context, String value){
		Bitmap savedBitmap = null;
		SharedPreferences settings = context.getSharedPreferences(HINT_IMAGE_PREFS_NAME, Context.MODE_PRIVATE);
	    if(settings.contains(value)){
	    	try{
	    		String bitmapPath = settings.getString(value, "");
		    	savedBitmap = CommonUtils.getInstance().decodeFile(bitmapPath);
	    	}catch(OutOfMemoryError e){
	    		Log.e(TAG, "getHintImage OutOfMemoryError");
	    	}catch(Exception e){
	    		Log.e(TAG, "getHintImage error :");
	    		e.printStackTrace();
	    	}
	    	
	    }
	    
	    return savedBitmap;
	}
	
	/**
	 * Same lookup as getHintImage, but against the thumbnail preference file.
	 */
	private Bitmap getHintImageThumbnail(Context context, String value){
		Bitmap savedBitmap = null;
		SharedPreferences settings = context.getSharedPreferences(HINT_IMAGE_THUMB_PREFS_NAME, Context.MODE_PRIVATE);
	    if(settings.contains(value)){
	    	try{
	    		String bitmapPath = settings.getString(value, "");
	    		savedBitmap = CommonUtils.getInstance().decodeFile(bitmapPath);
	    	}catch(OutOfMemoryError e){
	    		Log.e(TAG, "getHintImageThumbnail OutOfMemoryError");
	    	}catch(Exception e){
	    		Log.e(TAG, "getHintImageThumbnail error :");
	    		e.printStackTrace();
	    	}
	    	
	    }
	    
	    return savedBitmap;
	}
	
	/**
	 * Has an effect only when the prompt has an action; it targets the image or the button by
	 * isUseImage, the same split buildView used to show one of them.
	 */
	public void setActionOnClickListener(View.OnClickListener listener){
		if (formEntryPrompt != null && formEntryPrompt.getAction() >= 0 ) {
			if(formEntryPrompt.isUseImage()) {
				Log.d(TAG, "setActionOnClickListener: Image");
				ImageView img = (ImageView) findViewById(R.id.hint_image);
				img.setOnClickListener(listener);
			} else {
				Log.d(TAG, "setActionOnClickListener: Button");
				doFormsButton btn = (doFormsButton) findViewById(R.id.hint_button);
				btn.setOnClickListener(listener);
			}	
			
		}
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener l){
		super.setOnClickListener(l);
		if (formEntryPrompt != null && formEntryPrompt.getAction() >= 0 && !formEntryPrompt.isUseImage()) {
			Log.d(TAG, "setActionOnClickListener: Button");
			doFormsButton btn = (doFormsButton) findViewById(R.id.hint_button);
			btn.setOnClickListener(l);
		}
	}
	
	public FormEntryPrompt getFormEntryPrompt(){
		return formEntryPrompt;
	}
	
}
