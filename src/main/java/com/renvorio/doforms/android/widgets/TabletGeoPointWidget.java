/*
 * Shows a geopoint answer as formatted text and, when a stored map image is found, a map picture.
 * setAnswer first writes the raw answer or a placeholder, then replaces it. Special marker answers
 * become short labels, and a four-part location string becomes latitude, longitude, altitude and
 * accuracy text. The answer's stored coordinates then select a map bitmap through setMapData.
 * showMap only toggles the image, and the text is visible in both states. cleanUp drops the bitmap
 * and the image view reference, so setAnswer must not run after it.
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
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;

import org.elrovex.core.model.data.GeoPointData;
import org.elrovex.form.api.FormEntryPrompt;

public class TabletGeoPointWidget extends RelativeLayout implements ITabletQuestionWidget {

	EditText mAnswerText;
	ImageView mImageMapView;

	public TabletGeoPointWidget(Context context) {
		super(context);
		
	}

	public TabletGeoPointWidget(Context context, FormEntryPrompt p) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tablet_geopoint_widget, this, true);
		mAnswerText = ((EditText) (this.findViewById(R.id.answer_text)));
		mImageMapView = (ImageView) this.findViewById(R.id.map_image);
		showMap(false);
		setAnswer(p);
	}
	
	public void setAnswer(FormEntryPrompt p) {
		
		String str = p.getAnswerText();
        // A null or blank answer becomes the placeholder, which the read-only check below relies
        // on.
        if (str == null || str.trim().equals("")) {
        	str = TabletStringWidget.EMPTY_SPACES;
        }
        mAnswerText.setText(str);

        if (p.isReadOnly() && str.equals(TabletStringWidget.EMPTY_SPACES)) {
            mAnswerText.setVisibility(View.GONE);
        }
        
        String s = p.getAnswerText();
        if (s != null && !s.equals("")) {
            // Special answer values for missing, failed or last known GPS are shown as plain text.
            if (s.equals(CommonConsts.GEOPOINT_NO_GPS.getDisplayText())) {
                mAnswerText.setText("no gps");
                showMap(false);
            } else if (s.equals(CommonConsts.GEOPOINT_GPS_ERROR.getDisplayText())) {
                mAnswerText.setText("gps error");
                showMap(false);
            } else if (s.equals(CommonConsts.GEOPOINT_LAST_LOC.getDisplayText())) {
            	// The last-location marker shows its label only when the stored last location's
            	// fourth value is positive. In that case the map's visibility is left as it was;
            	// otherwise the placeholder is shown and the map is hidden.
            	double[] gp = CommonUtils.getInstance().getLastLocation(getContext());
				if (gp != null && gp[3] > 0.0) {
	                mAnswerText.setText("last location");
				}else{
					mAnswerText.setText(TabletStringWidget.EMPTY_SPACES);
					showMap(false);
				}
            } else {
                // parse the latitude/longitude/altitude/accuracy
                String[] sa = CommonUtils.getInstance().parseLocationString(s).split(" ");
                // Exactly four space-separated parts are required. For example, "12.5 -3.25 100 5"
                // gives latitude 12.5, longitude -3.25, altitude 100 m and accuracy 5 m. Any other
                // count shows the placeholder without a map.
                if (sa.length == 4) {
                    mAnswerText.setText(
                        "Latitude: " + CommonUtils.getInstance().formatGps(Double.parseDouble(sa[0]), "lat")
                            + "\nLongitude: "
                            + CommonUtils.getInstance().formatGps(Double.parseDouble(sa[1]), "lon") + "\nAltitude: "
                            + sa[2] + "m\nAccuracy: " + sa[3] + "m");
                    // The localized string receives the formatted latitude and longitude plus the
                    // altitude and accuracy parts exactly as parsed.
                    String gpsStr = getContext().getResources().getString(R.string.lat_long_alt_acc, 
                    		CommonUtils.getInstance().formatGps(Double.parseDouble(sa[0]), "lat"),
                    		CommonUtils.getInstance().formatGps(Double.parseDouble(sa[1]), "lon"),
                    		sa[2],
                    		sa[3]);
                    mAnswerText.setText(gpsStr);
                    // The map coordinates come from the answer value's double array, latitude at
                    // index 0 and longitude at index 1, not from the parsed text.
                    GeoPointData geoData = (GeoPointData) p.getAnswerValue();
                    if(null != geoData){
	                	double[] gp = (double[])geoData.getValue();
	                    setMapData(gp[0], gp[1]);
                    }else{
						mAnswerText.setText(TabletStringWidget.EMPTY_SPACES);
						showMap(false);
                    }
                }else{
                	mAnswerText.setText(TabletStringWidget.EMPTY_SPACES);
                	showMap(false);
                }
            }
        }else{
        	showMap(false);
        }
	}
	
	/**
	 * Looks up a stored map bitmap whose key is the latitude and longitude joined by an
	 * underscore, such as 12.5_-3.25. When no bitmap is found, the map is hidden. The log line
	 * prints both coordinates multiplied by one million and truncated to int.
	 */
	private void setMapData(double iLat, double iLong){
        Log.i("TabletGeoPointWidget","setMapData latitude : " 
                + (int)(iLat * 1E6) + " ,longtitude : " 
                + (int)(iLong * 1E6));
        Bitmap bmp = CommonUtils.getInstance().getGeoPointImage(getContext(),iLat + "_" + iLong);
        if(null != bmp){
        	mImageMapView.setImageBitmap(null);
        	mImageMapView.setImageBitmap(bmp);
        	showMap(true);
        }else{
        	showMap(false);
        }

    }
	
	/**
	 * The answer text stays visible whether or not the map is shown.
	 */
	private void showMap(boolean bShow){
		if(bShow){
			mImageMapView.setVisibility(View.VISIBLE);
			mAnswerText.setVisibility(View.VISIBLE);
		}else{
			mImageMapView.setVisibility(View.GONE);
			mAnswerText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void cleanUp() {
		// The null check lets cleanUp run more than once without failing.
		if(mImageMapView != null){
			mImageMapView.setImageBitmap(null);
			mImageMapView = null;
		}
	}

}
