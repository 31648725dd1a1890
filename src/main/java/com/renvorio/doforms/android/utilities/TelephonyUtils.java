/*
 * A single eagerly made instance answers questions about the device's line and active network.
 * Both speed checks go through getMobileLink, which yields the active network only when it is
 * connected mobile data, so on Wi-Fi or offline both return false. The phone number comes straight
 * from TelephonyManager.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The phone number and the speed class of the mobile data link.
 */
public final class TelephonyUtils {

	private static TelephonyUtils inst = new TelephonyUtils();

	private TelephonyUtils() {
	}

	public static TelephonyUtils getInstance() {
		return inst;
	}

	/**
	 * The device's own number, or null or "" when the SIM doesn't tell it.
	 */
	public String getPhoneNumber(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}

	/**
	 * True when the data link in use is a slow 2G mobile one (GPRS, EDGE, CDMA, 1xRTT, iDEN).
	 */
	public boolean isGPRSReady(Context ctx) {
		NetworkInfo ni = getMobileLink(ctx);
		return ni != null && isSlow(ni.getSubtype());
	}

	/**
	 * True when the data link in use is a mobile one faster than 2G.
	 */
	public boolean is3GReady(Context ctx) {
		NetworkInfo ni = getMobileLink(ctx);
		return ni != null && !isSlow(ni.getSubtype());
	}

	private NetworkInfo getMobileLink(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Wi-Fi or any other non-mobile type gives null, as does a mobile link that is not yet
		// connected.
		if (ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
			return ni;
		}
		return null;
	}

	private boolean isSlow(int networkType) {
		// Any subtype not listed, including unknown ones, counts as fast, so is3GReady is true for
		// them.
		return networkType == TelephonyManager.NETWORK_TYPE_GPRS
				|| networkType == TelephonyManager.NETWORK_TYPE_EDGE
				|| networkType == TelephonyManager.NETWORK_TYPE_CDMA
				|| networkType == TelephonyManager.NETWORK_TYPE_1xRTT
				|| networkType == TelephonyManager.NETWORK_TYPE_IDEN;
	}
}
