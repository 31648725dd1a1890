/*
 * Shows a location answer and lets the user fetch a new one. buildView must run first: it creates
 * the button and text, reads the stored answer as a double array, and draws it. A button press
 * starts GeoPointActivity for a result, passing the prompt's error bounds. The host later hands
 * the reply string to setBinaryData, which parses it into mLocation and redraws. getAnswer and
 * clearAnswer read and reset that same array, and showLocation keeps the button label and the text
 * in step with it.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;

import org.elrovex.core.model.data.GeoPointData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.GeoPointActivity;

/**
 * The location question: a button that asks GeoPointActivity for a fix, and the fix shown as
 * latitude and longitude.
 */
public class GeoPointWidget extends LinearLayout implements IQuestionWidget, IBinaryWidget {

	/**
	 * Request code sent with the location request, so the reply can be told apart from other
	 * activity results.
	 */
	public static final int LOCATION_CAPTURE = 5;

	private Button mGetLocationButton;
	private TextView mStringAnswer;
	private double[] mLocation;
	/**
	 * Copied from the prompt in buildView; false until then.
	 */
	private boolean bAutoStamp;

	public GeoPointWidget(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
	}

	public boolean isAutoStamp() {
		return bAutoStamp;
	}

	public void buildView(final FormEntryPrompt prompt) {
		bAutoStamp = prompt.isAutoStamp();
		mGetLocationButton = new Button(getContext());
		mGetLocationButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
		mGetLocationButton.setEnabled(!prompt.isReadOnly());
		mGetLocationButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The context must be an Activity, because the request is started through a cast
				// to one.
				Intent i = new Intent(getContext(), GeoPointActivity.class);
				i.putExtra(GeoPointActivity.KEY_MINIMUM_ERROR, prompt.getGPSMinError());
				i.putExtra(GeoPointActivity.KEY_MAXIMUM_ERROR, prompt.getGPSMaxError());
				((Activity) getContext()).startActivityForResult(i, LOCATION_CAPTURE);
			}
		});
		addView(mGetLocationButton);
		mStringAnswer = new TextView(getContext());
		mStringAnswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
		addView(mStringAnswer);
		mLocation = null;
		if (prompt.getAnswerValue() != null) {
			mLocation = (double[]) prompt.getAnswerValue().getValue();
		}
		showLocation();
	}

	private void showLocation() {
		mGetLocationButton.setText(getContext().getString(mLocation == null ? R.string.get_location : R.string.replace_location));
		if (mLocation == null) {
			mStringAnswer.setText("");
			return;
		}
		String s = new GeoPointData(mLocation).getDisplayText();
		// Special fixes are recognized by their display text: the array's text is compared with
		// each sentinel's in CommonConsts. A no-GPS fix shows the disabled message, and an error
		// or last-location fix shows the unavailable one, instead of coordinates.
		if (s.equals(CommonConsts.GEOPOINT_NO_GPS.getDisplayText())) {
			mStringAnswer.setText(getContext().getString(R.string.gps_disabled_error));
		} else if (s.equals(CommonConsts.GEOPOINT_GPS_ERROR.getDisplayText()) || s.equals(CommonConsts.GEOPOINT_LAST_LOC.getDisplayText())) {
			mStringAnswer.setText(getContext().getString(R.string.not_available_location));
		} else {
			mStringAnswer.setText(CommonUtils.getInstance().formatGps(mLocation[0], "lat") + "\n"
					+ CommonUtils.getInstance().formatGps(mLocation[1], "lon"));
		}
	}

	/**
	 * The fix "lat lon alt acc" from GeoPointActivity.
	 */
	public void setBinaryData(Object answer, String formId) {
		// The reply is split on single spaces, so "12.5 -3.25 100 5" gives {12.5, -3.25, 100, 5}.
		// Missing trailing parts stay 0, and a part that is not a number throws
		// NumberFormatException.
		String[] parts = ((String) answer).trim().split(" ");
		double[] gp = new double[4];
		for (int i = 0; i < 4 && i < parts.length; i++) {
			gp[i] = Double.parseDouble(parts[i]);
		}
		mLocation = gp;
		showLocation();
	}

	public IAnswerData getAnswer() {
		return mLocation == null ? null : new GeoPointData(mLocation);
	}

	public void clearAnswer() {
		mLocation = null;
		showLocation();
	}

	public void setFocus(Context context) {
	}
}
