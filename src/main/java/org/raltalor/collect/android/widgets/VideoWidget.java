/*
 * Reconfigures the parent's audio capture and playback for video.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.provider.MediaStore;

import com.renvorio.doforms.android.R;

/**
 * The video question: records a clip with the device's camera into the record's folder and plays
 * it back.
 */
public class VideoWidget extends AudioWidget {

	/**
	 * Differs from the image, selection, annotation and location request codes.
	 */
	public static final int VIDEO_CAPTURE = 11;

	public VideoWidget(Context context, String instancePath) {
		// The parent constructor runs first; its capture action, media and MIME types, request
		// code and labels are then overwritten.
		super(context, instancePath);
		mCaptureAction = MediaStore.ACTION_VIDEO_CAPTURE;
		mMediaType = "video";
		mMimeType = "video/*";
		mRequestCode = VIDEO_CAPTURE;
		mCaptureText = R.string.capture_video;
		mReplaceText = R.string.replace_video;
		mPlayText = R.string.play_video;
	}
}
