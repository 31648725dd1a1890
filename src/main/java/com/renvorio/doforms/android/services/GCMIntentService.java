/*
 * Handles push-messaging callbacks from the GCM library. On a non-empty registration it stores the
 * id, reads the device's mobile key from the local database and registers both with the server.
 * Each incoming message triggers a dispatch download, and an error clears the stored id.
 */
package com.renvorio.doforms.android.services;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.renvorio.doforms.android.utilities.GCMUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import org.raltalor.collect.android.database.FileDbAdapter;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";
	
    public GCMIntentService() {
        // The sender id handed to GCMBaseIntentService, which uses it when registering with the
        // push service.
        super("YOUR_GCM_SENDER_ID");
    }

    /**
     * Method called on device registered
     **/
    @Override
    protected void onRegistered(Context context, String registrationId) {
    	Log.d(TAG, "onRegistered : " + registrationId);
    	// Stored before the emptiness check, so an empty id also replaces whatever was stored.
    	GCMUtils.setRegistrationId(registrationId);        
        // else, means registration is successful, send to server
        if (StringUtils.isNullOrEmpty(registrationId)){
        	 Log.w(TAG, "Registered unsuccessful!");
        }
        else{
        	// Stays empty when the mobile table has no row; registerToServer is then called with
        	// an empty key.
        	String mobileKey = "";
        	FileDbAdapter fda = new FileDbAdapter(context);
            fda.openReadOnly();
            Cursor cursor = fda.fetchMobile();
    		if (cursor != null && cursor.moveToFirst()){
    			mobileKey = cursor.getString(cursor.getColumnIndex("mobilekey"));
    		}
    		if (cursor != null) {
    			cursor.close();
    		}
    		fda.close();
    		GCMUtils.registerToServer(registrationId, mobileKey);
    		// Marks registration as done only after registerToServer returns; an exception from it
    		// leaves the flag unset.
    		GCMRegistrar.setRegisteredOnServer(this, true);
        }
    }
    
    /**
     * Method called on device un registered
     * */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
    	Log.d(TAG, "onUnregistered:" + registrationId);
    }

    /**
     * Method called on Receiving a new message
     * */
    @Override
    protected void onMessage(Context context, Intent intent) {
    	Log.d(TAG, "onMessage");
    	//call server to get the data 
    	GCMUtils.downloadDispatchData(context);  
    }

    /**
     * Method called on Error
     * */
    @Override
    protected void onError(Context context, String errorId) {
    	Log.d(TAG, "onError:" + errorId);
    	// An empty id marks this device as not registered in GCMUtils.
    	GCMUtils.setRegistrationId("");
    }

}
