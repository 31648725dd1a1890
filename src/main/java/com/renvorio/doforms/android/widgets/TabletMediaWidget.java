/*
 * Shows a media answer as a thumbnail. Image, sketch and signature answers load a scaled picture
 * from the form instance's folder, while audio and video answers get a fixed icon. The constructor
 * derives that folder from the instance path, sets the placeholder text, hides the image and then
 * calls setAnswer. mAnswerString remembers the last file name shown, so a repeated audio or video
 * answer returns early, while picture types always reload. showMedia makes exactly one of the
 * image or the text visible.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonUtils;

import org.elrovex.core.model.Constants;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.widgets.ImageWidget;

public class TabletMediaWidget extends RelativeLayout implements ITabletQuestionWidget {

	EditText mAnswerText;
	ImageView mImageView;
	/**
	 * Last answer file name shown; null until the first real answer arrives.
	 */
	private String mAnswerString = null;
	protected String mInstanceFolder;

	public TabletMediaWidget(Context context) {
		super(context);
	}

	public TabletMediaWidget(Context context, FormEntryPrompt p, String instancePath) {
		
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tablet_media_widget, this, true);
		// Keeps everything up to and including the last slash, so "/a/b/inst.xml" gives "/a/b/". A
		// path with no slash gives an empty string.
		mInstanceFolder = instancePath.substring(0,instancePath.lastIndexOf("/") + 1);
		mAnswerText = ((EditText) (this.findViewById(R.id.answer_text)));
		mAnswerText.setText(TabletStringWidget.EMPTY_SPACES);
		mImageView = ((ImageView) (this.findViewById(R.id.media_image)));
		showMedia(false);
		setAnswer(p);
		
	}

	@Override
	public void cleanUp() {
		if(mImageView != null){
			mImageView.setImageBitmap(null);
			mImageView = null;
		}
	}

	public void setAnswer(FormEntryPrompt p) {
		
		mAnswerText.setText(TabletStringWidget.EMPTY_SPACES);
		if (p.getAnswerText() != null) {
			if (mAnswerString == null || !mAnswerString.equals(p.getAnswerText())
					|| p.getControlType() == Constants.CONTROL_IMAGE_CHOOSE 
					|| p.getControlType() == Constants.CONTROL_SKETCH
					|| p.getControlType() == Constants.CONTROL_SIGNATURE) {
				// it is not just a change screen event
				String mBinaryName = p.getAnswerText();
				// The marker answers are shown as text and hidden in read-only mode. They return
				// without updating mAnswerString, so a later real answer still counts as a change.
				if(mBinaryName.equals("media error") 
						|| mBinaryName.equals("no media")){
					mAnswerText.setText(mBinaryName);
					showMedia(false);
					if(p.isReadOnly()){
						mAnswerText.setVisibility(View.GONE);
					}
					return;
				}
				mAnswerString = p.getAnswerText();
				boolean mediaShown = true;
				switch (p.getControlType()) {
					case Constants.CONTROL_IMAGE_CHOOSE:
					case Constants.CONTROL_SKETCH:
					case Constants.CONTROL_SIGNATURE:
						mBinaryName = p.getAnswerText();
						if (mBinaryName != null) {
							if(mBinaryName.equals("media error") 
									|| mBinaryName.equals("no media")){
								mAnswerText.setText(mBinaryName);
								showMedia(false);
							}else{
								try {
									String iBitMapPath = mInstanceFolder + "/" + mBinaryName;
									// A stored thumbnail is tried first. If there is none, the
									// full file is decoded, saved as a thumbnail and recycled, and
									// the saved thumbnail is then displayed. If decoding also
									// returns null, the view keeps its earlier image.
									Bitmap bmp = ImageWidget.createThumbnail(iBitMapPath);
									if(null == bmp){
										Bitmap b2 = CommonUtils.getInstance().decodeFile(iBitMapPath);
										if(null != b2){
											ImageWidget.setImageThumbnail(getContext(), b2, iBitMapPath);
											b2.recycle();
											mImageView.setImageBitmap(null);
											mImageView.setImageBitmap(ImageWidget.getImageThumbnail(getContext(), iBitMapPath));
										}
									}else{
										mImageView.setImageBitmap(null);
										mImageView.setImageBitmap(bmp);
									}
									mImageView.setAdjustViewBounds (true);
								} catch (OutOfMemoryError e) {
									Log.i("TabletMediaWidget" , "setAnswer OutOfMemoryError error: ");
									showMedia(false);
									mediaShown = false;
								} catch (Exception e) {
									Log.i("TabletMediaWidget" , "setAnswer Exception error: ");
									e.printStackTrace();
									showMedia(false);
									mediaShown = false;
								}
							}
						}else{
							showMedia(false);
						}
						break;
					case Constants.CONTROL_AUDIO_CAPTURE:
						mImageView.setImageDrawable(null);
						mImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.audio_thumbnail));
						break;
					case Constants.CONTROL_VIDEO_CAPTURE:
						mImageView.setImageDrawable(null);
						mImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.video_thumbnail));
						break;
				}
				
				showMedia(mediaShown);
			}else {
				// An unchanged answer returns here, before the read-only check below.
				Log.i("TabletMediaWidget" , "return due to no change !");
				return;
			}
		}else{
			showMedia(false);
		}
		// In read-only mode the text is always hidden, including when there is no answer.
		if (p.isReadOnly()) {
			mAnswerText.setVisibility(View.GONE);
		}
	}
	
	private void showMedia(boolean bShow){
		if(bShow){
			mImageView.setVisibility(View.VISIBLE);
			mAnswerText.setVisibility(View.GONE);
		}else{
			mImageView.setVisibility(View.GONE);
			mAnswerText.setVisibility(View.VISIBLE);
		}
	}

}
