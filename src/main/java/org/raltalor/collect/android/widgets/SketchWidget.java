/*
 * Lets the user draw a freehand sketch as the answer to a form question through SketchActivity in
 * drawing mode, and previews the stored drawing under a launch button. initialize sets the folder
 * and label ids. buildView checks the saved answer against the file system and decodes a preview.
 * setBinaryData converts the path sent back by the drawing screen into the stored file name.
 * mBinaryName holds that bare name relative to mInstanceFolder and is what each method reads or
 * changes.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.SketchActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.io.File;

import org.elrovex.form.api.FormEntryPrompt;

public class SketchWidget extends ImageWidget {
	
	private static final String TAG = "SketchWidget";
	
	public SketchWidget(Context context, String mInstancePath) {
		super(context, mInstancePath);
		
		initialize(mInstancePath);
	}
	
	private void initialize(String instancePath) {
		// The folder keeps the trailing '/', e.g. "/data/f/inst.xml" gives "/data/f/".
		mInstanceFolder = instancePath.substring(0, instancePath.lastIndexOf("/") + 1);
		mInstancePath = instancePath;
		
		mExternalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		mCaptureIntent = MediaStore.ACTION_IMAGE_CAPTURE;			
		mRequestCode = 1;
		
		mCaptureText = R.string.sketch;
		// mReplaceText is shown on the button once a saved drawing exists.
		mReplaceText = R.string.edit_sketch;
	}
	
	@Override
	public void buildView(FormEntryPrompt prompt) {
		setOrientation(LinearLayout.VERTICAL);
		mFormEntryPrompt = prompt;

		mSketchButton = new Button(getContext());
		mSketchButton.setText(getContext().getString(mSketchText));
		mSketchButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		mSketchButton.setPadding(20, 20, 20, 20);
		mSketchButton.setEnabled(!prompt.isReadOnly());
		mSketchButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_button));
		mSketchButton.setTypeface(null,Typeface.BOLD);
		LinearLayout.LayoutParams mLayout2 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		mLayout2.setMargins(10, 35, 10, 0);
		mSketchButton.setLayoutParams(mLayout2);
		mSketchButton.setTextColor(getResources().getColorStateList(R.drawable.button_text_color));

		mSketchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled first, so further taps do nothing while the drawing
				// screen opens.
				mSketchButton.setEnabled(false);
				Intent i = new Intent(getContext(), SketchActivity.class);
				// For a new drawing, a name is generated with the letter "D" from the
				// "no_name.jpg" placeholder and "UNKNOWN_FORM_ID". It overwrites the first
				// "instancepath" extra, because a later putExtra with the same key replaces the
				// earlier one.
				if(mBinaryName == null)
				{			
					i.putExtra("instancepath", mInstanceFolder + "/" + "no_name.jpg");
					String path = CommonUtils.getInstance().getNewMediaName(getContext(), "D", mInstancePath, mInstanceFolder + "/" + "no_name.jpg", "UNKNOWN_FORM_ID");
					i.putExtra("instancepath", path);
				} else {
					// A saved drawing is reopened by passing its existing file.
					i.putExtra("instancepath", mInstanceFolder + "/" + mBinaryName);
				}
				i.putExtra("sketch_type", "sketch_type_drawing");
				// The orientation extra is set for drawings only; the signature launch does not
				// send it.
				i.putExtra("request_orientation", 1);
				// request code 6 identifies a drawing result
				((Activity) getContext()).startActivityForResult(i,
						6);
			}
		});

		mDisplayText = new TextView(getContext());
		mDisplayText.setPadding(5, 0, 0, 0);

		// The answer text is kept only while its file exists. A missing file clears mBinaryName,
		// and the labels revert to the no-capture state.
		mBinaryName = prompt.getAnswerText();
		if (mBinaryName != null) {
			File fileImage = new File(mInstanceFolder + "/" + mBinaryName);
			if (fileImage.exists()) {
				mSketchButton.setText(getContext().getString(mReplaceText));
				mDisplayText.setText(getContext()
						.getString(R.string.one_capture));
			} else {
				mBinaryName = null;
				mSketchButton.setText(getContext().getString(mSketchText));
				mDisplayText.setText(getContext().getString(R.string.no_capture));
			}
		} else {
			mSketchButton.setText(getContext().getString(mSketchText));
			mDisplayText.setText(getContext().getString(R.string.no_capture));
		}

		addView(mSketchButton);
		
		mImageView = new ImageView(getContext());
		
		// Above 500000 bytes, inSampleSize 8 keeps one pixel in 8 along each side, so 1/64 of the
		// pixels, e.g. 1600x1200 decodes as 200x150. Otherwise options is null and the full image
		// is decoded.
		BitmapFactory.Options options = new BitmapFactory.Options();
		File testsize = new File(mInstanceFolder + "/" + mBinaryName);
		if (testsize.length() > 500000) {
			options.inSampleSize = 8;
		}else{
			options = null;
		}
		Bitmap bmp = BitmapFactory.decodeFile(mInstanceFolder + "/"
				+ mBinaryName, options);

		mImageView.setImageBitmap(scaleToWidth(bmp));

		mImageView.setPadding(10, 10, 10, 10);
		mImageView.setAdjustViewBounds(true);
		addView(mImageView);
	}

	@Override
	public void setBinaryData(Object fileName, String formId) {
		// The old name is saved first, so deleteReplaced can be given it together with whatever
		// name results below.
		String currentAnswer = mBinaryName;
		String binarypath = (String)fileName; 	    
		// A "D_Tmp.jpg" path is moved to a new media name built for formId. A failed renameTo is
		// only logged, and mBinaryName still points at the new name.
		if (binarypath.contains("D_Tmp.jpg")) {
			String path = CommonUtils.getInstance().getNewMediaName(getContext(), "D", mInstancePath, 
					binarypath.substring(binarypath.lastIndexOf('/') + 1), formId);

			File f = new File(binarypath);
			if (!f.renameTo(new File(path))) {
				Log.i(TAG, "Failed to rename " + f.getAbsolutePath());
			} 

			mBinaryName = path.substring(path.lastIndexOf('/') + 1);
		} else if (binarypath.contains("UNKNOWN_FORM_ID")) {
			String path = CommonUtils.getInstance().getNewMediaName(getContext(), "D", mInstancePath, 
					binarypath.substring(binarypath.lastIndexOf('/') + 1), formId);

			File f = new File(binarypath);
			if (!f.renameTo(new File(path))) {
				Log.i(TAG, "Failed to rename " + f.getAbsolutePath());
			} else {
				mBinaryName = path.substring(path.lastIndexOf('/') + 1);
			}
		} else {
			// Other paths stay in place, and only their last path segment is stored.
			mBinaryName = binarypath.substring(binarypath.lastIndexOf('/') + 1);
		}

		deleteReplaced(currentAnswer, mBinaryName);
		// Clears the thumbnail for the answer's full path once the name is settled.
		ImageWidget.clearImageThumbnail(getContext(), mInstanceFolder + "/" + mBinaryName);
		
		Log.i(TAG, "Setting current answer to " + mBinaryName);
	}

	@Override
	public void clearAnswer() {
		// Resets only the stored name, so no file is deleted. The preview is then blanked and the
		// empty-state labels are restored.
		deleteMedia();
		
		mImageView.setImageBitmap(null);
		mSketchButton.setText(getContext().getString(mSketchText));
		mDisplayText.setText(getContext().getString(R.string.no_capture));
	}
	
	private void deleteMedia() {
		mBinaryName = null;
	}

}
