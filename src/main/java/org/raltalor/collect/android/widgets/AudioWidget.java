/*
 * buildView reads the saved answer and makes a capture button and a play button. The capture
 * result comes back through the activity to setBinaryData, which copies the file beside the record
 * and keeps only its name as the answer. refresh keeps both buttons in step with whether a name is
 * held, and the protected fields choose the action, media type, mime type and texts.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.io.File;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * The audio question: records a clip with the device's recorder into the record's folder and plays
 * it back.
 */
public class AudioWidget extends LinearLayout implements IQuestionWidget, IBinaryWidget {

	/**
	 * Request code sent with the capture intent; the activity gets it back with the capture's
	 * result.
	 */
	public static final int AUDIO_CAPTURE = 10;

	protected String mInstancePath;
	protected String mInstanceFolder;
	protected String mBinaryName;
	protected String mCaptureAction = MediaStore.Audio.Media.RECORD_SOUND_ACTION;
	protected String mMediaType = "audio";
	protected String mMimeType = "audio/*";
	protected int mRequestCode = AUDIO_CAPTURE;
	protected int mCaptureText = R.string.capture_audio;
	protected int mReplaceText = R.string.replace_audio;
	protected int mPlayText = R.string.play_audio;
	private Button mCaptureButton;
	private Button mPlayButton;

	public AudioWidget(Context context, String instancePath) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		mInstancePath = instancePath;
		// The record path up to and including its last "/": "/a/r1/r1.xml" gives "/a/r1/", and the
		// answer name is appended to it.
		mInstanceFolder = instancePath.substring(0, instancePath.lastIndexOf("/") + 1);
	}

	private Button addButton(OnClickListener l, boolean enabled) {
		Button b = new Button(getContext());
		b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
		b.setEnabled(enabled);
		b.setOnClickListener(l);
		addView(b);
		return b;
	}

	public void buildView(FormEntryPrompt prompt) {
		// Null when unanswered, which shows the capture text and disables play.
		mBinaryName = prompt.getAnswerText();
		// Read-only questions can't record, but play stays enabled whenever a name is held.
		mCaptureButton = addButton(new OnClickListener() {
			public void onClick(View v) {
				start(new Intent(mCaptureAction), mRequestCode);
			}
		}, !prompt.isReadOnly());
		mPlayButton = addButton(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(new File(mInstanceFolder + mBinaryName)), mMimeType);
				// -1 asks for no result back; playback goes to whatever app handles the mime type.
				start(i, -1);
			}
		}, true);
		mPlayButton.setText(getContext().getString(mPlayText));
		refresh();
	}

	private void start(Intent i, int requestCode) {
		// The context must be an Activity for the cast; a missing recorder or player only shows a
		// toast.
		try {
			((Activity) getContext()).startActivityForResult(i, requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getContext(), getContext().getString(R.string.external_program_not_exist), Toast.LENGTH_SHORT).show();
		}
	}

	private void refresh() {
		mCaptureButton.setText(getContext().getString(mBinaryName == null ? mCaptureText : mReplaceText));
		mPlayButton.setEnabled(mBinaryName != null);
	}

	/**
	 * Copies the recorded file into the record's folder under a new media name, in place of the
	 * one it replaces.
	 */
	public void setBinaryData(Object answer, String formId) {
		File src = new File((String) answer);
		if (!src.exists()) {
			return;
		}
		// Files over CommonConsts.MEDIA_LIMIT bytes are refused with a message, and the old answer
		// is kept.
		if (src.length() > CommonConsts.MEDIA_LIMIT) {
			Toast.makeText(getContext(), getContext().getString(R.string.media_limit_msg), Toast.LENGTH_LONG).show();
			return;
		}
		String path = CommonUtils.getInstance().getNewMediaName(getContext(), mMediaType, mInstancePath, src.getName(), formId);
		if (FileUtils.copyFile(src, new File(path))) {
			// the recording replaced goes: the uploader sends every media file of the record's folder
			if (mBinaryName != null && !path.endsWith("/" + mBinaryName)) {
				new File(mInstanceFolder + mBinaryName).delete();
			}
			// Only the file name is kept; playback rebuilds the full path from mInstanceFolder.
			mBinaryName = path.substring(path.lastIndexOf('/') + 1);
			refresh();
		}
	}

	public IAnswerData getAnswer() {
		return mBinaryName == null ? null : new StringData(mBinaryName);
	}

	public void clearAnswer() {
		// The file stays on disk; only the answer is dropped.
		mBinaryName = null;
		refresh();
	}

	/**
	 * Left empty: the widget has no text input to focus.
	 */
	public void setFocus(Context context) {
	}
}
