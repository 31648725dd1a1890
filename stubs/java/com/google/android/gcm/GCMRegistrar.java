package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import java.util.UUID;

/**
 * Stand-in for the registrar of the Google Cloud Messaging push client (not served by a registry;
 * no push server is reached). register() makes a registration id and hands it to the app's push
 * service, the one in its manifest that extends GCMBaseIntentService, whose onRegistered gets it.
 * A push is an intent with action RECEIVE that a run or a test delivers to that service (directly
 * or through GCMBroadcastReceiver).
 */
public final class GCMRegistrar {

	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_ERROR = "error";

	private static final String PREFS_NAME = "GCMRegistrar";
	private static final String KEY_REGISTRATION_ID = "registrationId";
	private static final String KEY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/**
	 * Only the API level is checked, while the library also throws when the Google services
	 * framework is not installed.
	 */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8");
		}
	}

	/**
	 * Throws IllegalStateException when the manifest declares no push service.
	 */
	public static void checkManifest(Context context) {
		// The library also checks permissions and receivers, while this only looks for a push
		// service.
		getServiceClassName(context);
	}

	/**
	 * The id handed to the push service, or "" before that.
	 */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REGISTRATION_ID, "");
	}

	/**
	 * senderIds is ignored and no GCM server is asked, so the id is a random UUID delivered at
	 * once.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		deliver(context, intent);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
	}

	static void setRegistrationId(Context context, String registrationId) {
		prefs(context).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
	}

	/**
	 * Starts the push service with the intent.
	 */
	static ComponentName deliver(Context context, Intent intent) {
		intent.setClassName(context, getServiceClassName(context));
		return context.startService(intent);
	}

	private static String getServiceClassName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SERVICES);
			if (info.services != null) {
				for (ServiceInfo service : info.services) {
					if (GCMBaseIntentService.class.isAssignableFrom(Class.forName(service.name))) {
						return service.name;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("No service of the manifest extends GCMBaseIntentService");
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
