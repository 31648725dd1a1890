/*
 * Gets one location fix from the device and hands it back to the calling activity as a result
 * string of latitude, longitude, altitude and accuracy, separated by spaces. onResume registers
 * for updates from whichever of the GPS and network providers are enabled, shows the current
 * dialog and starts a three-minute countdown. onLocationChanged keeps the latest fix and returns
 * it on its own once its accuracy reaches the minimum-error threshold. The progress dialog lets
 * the user accept the current fix early, the timeout dialog offers to keep waiting, and the inform
 * dialog, shown when no provider is enabled, falls back to a last known or last saved location.
 * mCurrentDlg records which dialog is up so it survives pause and recreation, and returnLocation
 * saves every returned fix to shared preferences for that fallback.
 */
package org.raltalor.collect.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;

public class GeoPointActivity extends doFormsActivity implements LocationListener {
    /**
     * Default accuracy threshold in metres, used when the intent gives no minimum error or gives
     * one that is zero or negative.
     */
    private static final double LOCATION_ACCURACY = 5;
    private static final String KEY_CURRENT_DIALOG = "key current dialog";
    /**
     * Dialog ids passed to showDialog and removeDialog and kept in mCurrentDlg; 0 means no dialog
     * has been chosen yet.
     */
    private static final int PROGRESS_DIALOG = 1;
    private static final int TIMEOUT_DIALOG = 2;
    private static final int INFORM_DIALOG = 3;

    private CountDownTimer mCounter;
    private Location mLocation;
    private LocationManager mLocationManager;
    private AlertDialog mInformDialog;
    private AlertDialog mTimeoutDialog;
    private ProgressDialog mLocationDialog;
	/**
	 * A fix whose accuracy is at or below this value ends the activity on its own through
	 * returnLocation(true).
	 */
	public double mGpsMinError = LOCATION_ACCURACY; // 5 m
	/**
	 * When positive, a fix accepted with a button is returned only if its accuracy is at or below
	 * this value; 0 turns that check off so any fix is accepted.
	 */
	public double mGpsMaxError = 0;
    /**
     * Dialog to show again in onResume; set in onCreate, recorded in onPause, and forced to
     * INFORM_DIALOG when no provider is enabled.
     */
    private int mCurrentDlg = 0;

    public static final String KEY_MINIMUM_ERROR = "minimum_error";
    public static final String KEY_MAXIMUM_ERROR = "maximum_error";
    /**
     * Result extra holding the fix as four space-separated numbers, for example "40.7 -74.0 10.0
     * 4.0".
     */
    public static final String KEY_LOCATION_RESULT = "LOCATION_RESULT";
    /**
     * Boolean result extra: true when the fix met mGpsMinError by itself, false when it came from
     * a button or the fallback.
     */
    public static final String KEY_LOCATION_CHECK_MIN = "LOCATION_CHECK_MIN";
    /**
     * Preferences file that holds the last returned fix as strings; the inform dialog reads it
     * when no provider has a last known location.
     */
    public static final String PREFS_NAME = "LocationPrefsFile"; 
    public static final String KEY_LAST_ACCURACY = "lastAccuracy"; 
    public static final String KEY_LAST_LONGTITUTE = "lastLongitude"; 
    public static final String KEY_LAST_LATTITUTE = "lastLatitude"; 
    public static final String KEY_LAST_ALTITUTE = "lastAltitute";
    public static final String KEY_DIRECTION = "direction";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("GeoPointActivity", "onCreate");
        super.onCreate(savedInstanceState);

        CommonUtils.getInstance().setdoFormsContentView(this, R.layout.empty_layout);
        CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.get_location));
        
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Nothing is handed over by onRetainNonConfigurationInstance, so each instance builds its
        // own timer bound to itself.
        mCounter = (CountDownTimer) getLastNonConfigurationInstance();
        if ( mCounter == null ) {
        	// 180000 ms with 1000 ms ticks gives a three-minute wait; if no fix arrives in that
        	// time, the progress dialog is swapped for the timeout dialog.
        	mCounter = new CountDownTimer(180000, 1000) {
        		public void onTick(long millisUntilFinished) {
        			// Wait out the timer
        		}
        
        		public void onFinish() {
        			removeDialog(PROGRESS_DIALOG);
        			showDialog(TIMEOUT_DIALOG);
        		}
        	};
        }

        // A restored instance reopens whatever dialog was up before; a fresh start opens the
        // progress dialog.
        if (savedInstanceState != null) {
            mCurrentDlg = savedInstanceState.getInt(KEY_CURRENT_DIALOG);
        } else {
        	mCurrentDlg = PROGRESS_DIALOG;
        }
        Log.i("GeoPointActivity", "onCreate mCurrentDlg " + mCurrentDlg);

        CommonUtils.getInstance().setSensorOrientation(this, false);

         if (getIntent() != null) {
         // Example: an extra of 0 or -2 becomes 5, and an extra of 10 stays 10. A missing extra
         // also gives 5.
         mGpsMinError = getIntent().getDoubleExtra(KEY_MINIMUM_ERROR,
         LOCATION_ACCURACY); 
         if (mGpsMinError <= 0)
         	mGpsMinError = LOCATION_ACCURACY;
         
         // A negative extra is clamped to 0, which switches the max-error check off rather than
         // rejecting every fix.
         mGpsMaxError = getIntent().getDoubleExtra(KEY_MAXIMUM_ERROR, 0);
         if (mGpsMaxError < 0)
         	mGpsMaxError = 0;
        
         Log.i("GeoPointActivity", "mGpsMinError: " + mGpsMinError);         
         Log.i("GeoPointActivity", "mGpsMaxError: " + mGpsMaxError);         
         }

    }



	/**
	 * Returning true consumes the search key so it has no effect while a dialog is showing; every
	 * other key gets default handling.
	 */
	DialogInterface.OnKeyListener onKeyDialog  =
		new DialogInterface.OnKeyListener() {
	    @Override
	    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	    	if (keyCode == KeyEvent.KEYCODE_SEARCH)
	    		return true;
	    	return false;
	    }
	};

    
    
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // onCreateDialog runs on the first showDialog for an id after removeDialog; since this
        // class removes dialogs in onPause and on swaps, each dialog is rebuilt and picks up the
        // current fields.
        AlertDialog dialog = null;
        switch (id) {
            case PROGRESS_DIALOG:
            	mLocationDialog = new ProgressDialog(this);
            	DialogInterface.OnClickListener geopointButtonListener =
            		new DialogInterface.OnClickListener() {
            	    public void onClick(DialogInterface dialog, int which) {
            	        switch (which) {
            	            case DialogInterface.BUTTON_POSITIVE: // ok
            	            	// Example: with mGpsMaxError 20, a fix of accuracy 12 is returned,
            	            	// while one of 35 ends the activity with no result set; with no
            	            	// fix at all the activity also ends without a result.
            	            	if ( mLocation != null ) {
            	            		if ( mGpsMaxError > 0 ) {
                	            		if ( mLocation.getAccuracy() <= mGpsMaxError )
                	            			returnLocation(false);
                	            		else
                	            			finish();
            	            		}
            	            		else
            	            			returnLocation(false);
            	            	} else {
            	            		finish();
            	            	}
            	                break;
            	            case DialogInterface.BUTTON_NEGATIVE: // cancel
            	                finish();
            	                break;
            	        }
            	    }
            	};
                // Not cancelable, so the back key cannot dismiss it and only the two buttons leave
                // the dialog.
                mLocationDialog.setCancelable(false);
                mLocationDialog.setIndeterminate(true);
                mLocationDialog.setTitle(getString(R.string.getting_location));
                mLocationDialog.setMessage(getString(R.string.gps_wait_msg));
                mLocationDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                    geopointButtonListener);
                mLocationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                    geopointButtonListener);
                mLocationDialog.setOnKeyListener(onKeyDialog);
                return mLocationDialog;
            case TIMEOUT_DIALOG:
            	mTimeoutDialog = new AlertDialog.Builder(this).create();

            	// The title view is inflated from a layout so the problem message sits in its text
            	// field instead of a plain title.
            	View mldTitleView = View.inflate(this, R.layout.form_update_title, null );
            	((TextView)mldTitleView.findViewById(R.id.text)).setText(getString(R.string.gps_problem_msg));
            	mTimeoutDialog.setCustomTitle(mldTitleView);

                DialogInterface.OnClickListener timeoutListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            // Continuing reopens the progress dialog and restarts a full
                            // three-minute wait.
                            case DialogInterface.BUTTON_POSITIVE: // continue
                                dialog.dismiss();
                                showDialog(PROGRESS_DIALOG);
                                if ( mCounter != null )
                                	mCounter.start();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // cancel
                                finish();
                                break;
                        }
                    }
                };
                
                mTimeoutDialog.setCancelable(false);
                mTimeoutDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.gps_continue),
                    timeoutListener);
                mTimeoutDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                    timeoutListener);
                mTimeoutDialog.setOnKeyListener(onKeyDialog);
                dialog = mTimeoutDialog;
                return dialog;
            case INFORM_DIALOG:
            	mInformDialog = new AlertDialog.Builder(this).create();
                mInformDialog.setTitle(getString(R.string.gps_not_available));
                mInformDialog.setMessage(getString(R.string.use_last_location_msg));
                DialogInterface.OnClickListener repeatListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: // ok
                            	
                        	// This local variable shadows the field but points to the same system
                        	// service.
                        	LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        	// Takes the first provider, in getAllProviders order, that has a last
                        	// known location; providers without one are skipped.
                        	for(String provider :  mLocationManager.getAllProviders())
                                if( mLocationManager.getLastKnownLocation(provider) != null ) {
                                	mLocation = mLocationManager.getLastKnownLocation(provider);
                                	break;
                                }
                        	
                        	// Falls back to the fix saved by returnLocation. A missing key parses
                        	// as "0", so with nothing saved the accuracy is 0 and no result is
                        	// returned.
                        	if ( null == mLocation ) { 
                                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                                mLocation = new Location(LocationManager.GPS_PROVIDER);
                                mLocation.setAccuracy(Float.valueOf(settings.getString(KEY_LAST_ACCURACY, "0")));
                                mLocation.setAltitude(Double.valueOf(settings.getString(KEY_LAST_ALTITUTE, "0")));
                                mLocation.setLatitude(Double.valueOf(settings.getString(KEY_LAST_LATTITUTE, "0")));
                                mLocation.setLongitude(Double.valueOf(settings.getString(KEY_LAST_LONGTITUTE, "0")));
                                // A positive accuracy marks a real saved fix; the same max-error
                                // rule as the progress dialog then decides whether it is returned.
                                if (mLocation.getAccuracy() > 0 ) {
                                	if ( mLocation != null ) {
                                		if ( mGpsMaxError > 0 ) {
                                    		if ( mLocation.getAccuracy() <= mGpsMaxError )
                                    			returnLocation(false);
                                    		else
                                    			finish();
                                		}
                                		else
                                			returnLocation(false);
                                	} else {
                                		finish();
                                	}
                                }
                        	}
                        	else if ( mLocation.getAccuracy() > 0 ) {
                        		if ( mLocation != null ) {
                        			if ( mGpsMaxError > 0 ) {
                                    		if ( mLocation.getAccuracy() <= mGpsMaxError )
                                    			returnLocation(false);
                                    		else
                                    			finish();
                        			}
                        			else
                            			returnLocation(false);
                        		} else {
                        			finish();
                        		}
                        	}
                                
                        	// Ends the activity whichever branch ran; when no fix passed the
                        	// checks, no result was set and the caller gets a cancelled result.
                        	finish();
                            break;

                            case DialogInterface.BUTTON_NEGATIVE: // cancel
                                // Clears any fix so nothing can be reported after cancelling.
                                mLocation = null;
                                finish();
                                break;
                        }
                    }
                };
                mInformDialog.setCancelable(false);
                mInformDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                    repeatListener);
                mInformDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                    repeatListener);
                mInformDialog.setOnKeyListener(onKeyDialog);
                dialog = mInformDialog;
                return dialog;
        }
        return null;
    }

    @Override
    protected void onPause() {
        Log.i("GeoPointActivity", "onPause mCurrentDlg: " + mCurrentDlg );
        // Stops updates while the activity is hidden; onResume registers again.
        mLocationManager.removeUpdates(this);
        // The progress dialog is checked last, so it wins if more than one dialog reports showing.
        if (mInformDialog != null && mInformDialog.isShowing())
            mCurrentDlg = INFORM_DIALOG;
        if (mTimeoutDialog != null && mTimeoutDialog.isShowing())
            mCurrentDlg = TIMEOUT_DIALOG;
        if (mLocationDialog != null && mLocationDialog.isShowing())
            mCurrentDlg = PROGRESS_DIALOG;
        
        // Dismisses and discards the dialog so onResume's showDialog(mCurrentDlg) builds it again.
        removeDialog(mCurrentDlg);
        Log.i("GeoPointActivity", "onPause mCurrentDlg: " + mCurrentDlg );
    	// Stopped here so it doesn't fire while the activity is paused; onResume starts it again
    	// from the full three minutes.
    	if (null != mCounter) {
    		mCounter.cancel();
    	}
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.i("GeoPointActivity", "onResume mCurrentDlg: " + mCurrentDlg );

        if ( mLocationManager != null ) {
            // With both providers enabled the listener gets fixes from each, and mLocation holds
            // whichever came last, whatever its provider.
            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            	Log.i("GeoPointActivity", "onResume GPS_PROVIDER & NETWORK_PROVIDER" );
            	// A minimum time and distance of 0 ask for every update the provider produces.
            	mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            	mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            } else if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            	Log.i("GeoPointActivity", "onResume GPS_PROVIDER " );
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            }
            else if  (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            	Log.i("GeoPointActivity", "onResume NETWORK_PROVIDER " );
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            } else {
            	Log.i("GeoPointActivity", "onResume GPS_PROVIDER & NETWORK_PROVIDER disabled !"  );
                // With no provider enabled the inform dialog is shown, whatever dialog was saved
                // before.
                mCurrentDlg = INFORM_DIALOG;
            }

            showDialog(mCurrentDlg);
            // start restarts the countdown from the beginning on every resume.
            if ( mCounter != null ) {
            	mCounter.start();
            }
        }

        super.onResume();
    }

    /**
     * Builds the same progress dialog as onCreateDialog, but its OK button returns the latest fix
     * with no max-error check.
     */
    private void setupLocationDialog() {
        mLocationDialog = new ProgressDialog(this);
        DialogInterface.OnClickListener geopointButtonListener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: // ok
                            returnLocation(false);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE: // cancel
                            finish();
                            break;
                    }
                }
            };
        mLocationDialog.setCancelable(false);
        mLocationDialog.setIndeterminate(true);
        mLocationDialog.setTitle(getString(R.string.getting_location));
        mLocationDialog.setMessage(getString(R.string.gps_wait_msg));
        mLocationDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
            geopointButtonListener);
        mLocationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
            geopointButtonListener);
    }

    /**
     * Builds the same fallback dialog as the INFORM_DIALOG case, except that any fix with positive
     * accuracy is returned with no max-error check.
     */
    private void setupInformDialog() {
        mInformDialog = new AlertDialog.Builder(this).create();
        mInformDialog.setTitle(getString(R.string.gps_not_available));
        mInformDialog.setMessage(getString(R.string.use_last_location_msg));
        DialogInterface.OnClickListener repeatListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: // ok
                    	LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    	for(String provider :  mLocationManager.getAllProviders())
                            if( mLocationManager.getLastKnownLocation(provider) != null ) {
                            	mLocation = mLocationManager.getLastKnownLocation(provider);
                            	break;
                            }
                    	
                    	if ( null == mLocation ) { 
                            SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
                            mLocation = new Location(LocationManager.GPS_PROVIDER);
                            mLocation.setAccuracy(Float.valueOf(settings.getString(KEY_LAST_ACCURACY, "0")));
                            mLocation.setAltitude(Double.valueOf(settings.getString(KEY_LAST_ALTITUTE, "0")));
                            mLocation.setLatitude(Double.valueOf(settings.getString(KEY_LAST_LATTITUTE, "0")));
                            mLocation.setLongitude(Double.valueOf(settings.getString(KEY_LAST_LONGTITUTE, "0")));
                            if (mLocation.getAccuracy() > 0)
                                returnLocation(false);
                    	}
                    	else if (mLocation.getAccuracy() > 0) 
                            returnLocation(false);
                    	
                    	finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE: // cancel
                        mLocation = null;
                        finish();
                        break;
                }
            }
        };
        mInformDialog.setCancelable(false);
        mInformDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
            repeatListener);
        mInformDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
            repeatListener);
    }

    /**
     * Reuses the launching intent as the result intent, so the extras the caller sent come back
     * together with the result extras.
     */
    private void returnLocation(boolean bCheckMin) {
        // report the location
        if (mLocation != null) {
            // Example: latitude 40.7, longitude -74.0, altitude 10.0 and accuracy 4.0 give "40.7
            // -74.0 10.0 4.0".
            Intent i = getIntent();
            i.putExtra(KEY_LOCATION_RESULT, mLocation.getLatitude() + " " + mLocation.getLongitude()
                + " " + mLocation.getAltitude()
                + " " + mLocation.getAccuracy());
            i.putExtra(KEY_LOCATION_CHECK_MIN, bCheckMin );
            setResult(RESULT_OK, i);

            SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            
            Log.i("GeoPointActivity", "LOCATION_RESULT" + mLocation.getLatitude() + " " 
                    + mLocation.getLongitude()
                    + " " + mLocation.getAltitude()
                    + " " + mLocation.getAccuracy());

            // Each value is stored as a string because the fallback reads it back with getString
            // and parses it with Float.valueOf or Double.valueOf.
            editor.putString(KEY_LAST_ACCURACY, Float.toString(mLocation.getAccuracy()));
            editor.putString(KEY_LAST_ALTITUTE, Double.toString(mLocation.getAltitude()));
            editor.putString(KEY_LAST_LATTITUTE, Double.toString(mLocation.getLatitude()));
            editor.putString(KEY_LAST_LONGTITUTE, Double.toString(mLocation.getLongitude()));
            // commit writes synchronously, so the saved fix is on disk before finish runs.
            editor.commit();
            
        }
        // Finishes even when mLocation is null, in which case no result was set.
        finish();
    }

    public void onLocationChanged(Location location) {
        Log.i("GeoPointActivity", "onLocationChanged" );

        // Any fix stops the countdown, and nothing here restarts it, so the timeout dialog only
        // appears when no fix arrives in time.
        if ( mCounter != null )
        	mCounter.cancel();
        mLocation = location;
        
        // The message is only refreshed once onCreateDialog has built the progress dialog.
        if (mLocationDialog != null)
            mLocationDialog.setMessage(getString(R.string.location_accuracy, mLocation.getAccuracy()));
        
        // Example: with mGpsMinError 5, a fix of accuracy 4.0 is returned with checkMin true,
        // while 7.5 keeps waiting for a better one.
        if (mLocation.getAccuracy() <= mGpsMinError) {
            returnLocation(true);
        }
    }

    /**
     * Disabling any single provider swaps the timeout or progress dialog for the inform dialog,
     * even if another provider is still enabled.
     */
    public void onProviderDisabled(String provider) {
    	if ( mCounter != null )
    		mCounter.cancel();
    	Log.i("GeoPointActivity", "onProviderDisabled" );
        if (mTimeoutDialog != null && mTimeoutDialog.isShowing()) {
            removeDialog(TIMEOUT_DIALOG);
        }
        if (mLocationDialog != null && mLocationDialog.isShowing()) {
            removeDialog(PROGRESS_DIALOG);
        }
        showDialog(INFORM_DIALOG);
    }

    /**
     * Enabling a provider drops the inform dialog and reopens the progress dialog.
     */
    public void onProviderEnabled(String provider) {
        Log.i("GeoPointActivity", "onProviderEnabled" );
    	removeDialog(INFORM_DIALOG);
    	showDialog(PROGRESS_DIALOG);
    }

    /**
     * Only AVAILABLE updates the progress message; every other status is ignored.
     */
    public void onStatusChanged(String provider, int status, Bundle extras) {
        switch (status)
        {
            // Only AVAILABLE refreshes the message, and only once a fix exists and onCreateDialog
            // has built the progress dialog.
            case LocationProvider.AVAILABLE:
                if (mLocation != null && mLocationDialog != null) {
                    mLocationDialog.setMessage(getString(R.string.location_accuracy,
                        mLocation.getAccuracy()));
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i("GeoPointActivity", "onSaveInstanceState mCurrentDlg " + mCurrentDlg );
        super.onSaveInstanceState(outState);
        // Saves the dialog id that onPause recorded, so onCreate can restore it after recreation.
        outState.putInt(KEY_CURRENT_DIALOG, mCurrentDlg);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        Log.i("GeoPointActivity", "onRetainNonConfigurationInstance");
        // The timer is bound to this instance, so it is not handed on. onDestroy cancels it, and
        // the next instance builds and starts its own.
        return null;
    }

    @Override
    protected void onDestroy() {
        Log.i("GeoPointActivity", "onDestroy");
        // Stops the countdown so onFinish can't try to show a dialog on a destroyed activity.
        if ( mCounter != null ) {
        	mCounter.cancel();
        }
        mCounter = null;
        super.onDestroy();
    }

}
