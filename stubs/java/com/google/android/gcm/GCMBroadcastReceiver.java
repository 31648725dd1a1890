package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the push receiver of the Google Cloud Messaging client (not served by a registry),
 * named in the manifest: it hands each REGISTRATION or RECEIVE broadcast on to the app's push
 * service.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Unlike the library's receiver, this takes no wake lock and sets no result code.
		GCMRegistrar.deliver(context, new Intent(intent));
	}
}
