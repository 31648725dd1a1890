/*
 * Answers the form engine's property lookups by name. Four exact, case-sensitive names map to
 * device or SIM values, and any other name yields null, so the engine sees no value for it.
 */
package org.raltalor.collect.android.logic;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.TelephonyUtils;

import org.elrovex.core.services.IPropertyManager;

/**
 * Gives the form engine the device properties that forms preload: deviceid, subscriberid, simid
 * and phonenumber.
 */
public class PropertyManager implements IPropertyManager {

	private Context mContext;

	public PropertyManager(Context context) {
		mContext = context;
	}

	public String getSingularProperty(String propertyName) {
		// Fetched on every call, even for deviceid and phonenumber, which go through the helper
		// classes instead.
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if ("deviceid".equals(propertyName)) {
			return CommonUtils.getInstance().getDeviceID(mContext);
		} else if ("subscriberid".equals(propertyName)) {
			return tm.getSubscriberId();
		} else if ("simid".equals(propertyName)) {
			// Returned as TelephonyManager gives it, with no formatting.
			return tm.getSimSerialNumber();
		} else if ("phonenumber".equals(propertyName)) {
			return TelephonyUtils.getInstance().getPhoneNumber(mContext);
		}
		return null;
	}
}
