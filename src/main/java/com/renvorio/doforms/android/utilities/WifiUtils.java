/*
 * Reads two facts about the device's Wi-Fi from the platform system services: whether a Wi-Fi
 * network is connected, and its link speed. The class keeps no state, so the one shared instance
 * can be used from anywhere.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * The state and speed of the Wi-Fi link.
 */
public final class WifiUtils {

	private static WifiUtils inst = new WifiUtils();

	private WifiUtils() {
	}

	public static WifiUtils getInstance() {
		return inst;
	}

	/**
	 * True when Wi-Fi is on and connected, so that its link speed tells how fast a send will be.
	 */
	public boolean isWifiEnabled(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getNetworkInfo returns null on devices without Wi-Fi, and that case is treated as not
		// connected.
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return ni != null && ni.isConnected();
	}

	/**
	 * The Wi-Fi link speed in Mbps, or -1 when unknown.
	 */
	public int getLinkSpeed(Context ctx) {
		// The Wi-Fi service is taken from the application context, so it is not tied to an
		// activity's context.
		WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wm.getConnectionInfo().getLinkSpeed();
	}
}
