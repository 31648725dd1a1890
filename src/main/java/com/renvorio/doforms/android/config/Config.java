/*
 * Turns the account into a bit mask of features and answers feature checks from it.
 * VERSION_PERMISSION is a mutable static: the checks read it at each call, so they follow the last
 * write. Example: a professional account gives mask 6, so auto send and tracking are on and
 * dispatch is off.
 */
package com.renvorio.doforms.android.config;

import android.content.Context;
import android.os.Build;

import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;

/**
 * The features the account may use. CommonUtils.setAccountFlavor and setPaidAccount set
 * VERSION_PERMISSION from the account the server reports, and the App sets it again at each start
 * from what they recorded; until then the account counts as free.
 */
public final class Config {

	public static final float ACTIVE_VERSION = 1.3F;

	// one bit for each feature an account may be given
	private static final int DISPATCH_DATA = 1;
	private static final int AUTO_SEND = 2;
	private static final int TRACKING = 4;

	/** dispatch flavour or paid account: every feature */
	public static final int VERSION_1_3_PERMISSION = DISPATCH_DATA | AUTO_SEND | TRACKING;
	/** professional flavour: everything but dispatch */
	public static final int VERSION_1_3_PROFESSIONAL_PERMISSION = AUTO_SEND | TRACKING;
	/** any other flavour */
	public static final int VERSION_1_3_FREE_ACCOUNT_PERMISSION = 0;

	public static int VERSION_PERMISSION = VERSION_1_3_FREE_ACCOUNT_PERMISSION;

	private Config() {
	}

	/**
	 * Sets VERSION_PERMISSION from the account flavour and paid state that CommonUtils recorded,
	 * as setAccountFlavor and setPaidAccount do.
	 */
	public static void restorePermission(Context ctx) {
		CommonUtils cu = CommonUtils.getInstance();
		String flavor = cu.getAccountFlavor(ctx);
		// Paid wins over flavour: a paid account gets every feature. getAccountFlavor must not
		// return null, since equals is called on it.
		if (cu.isPaidAccount(ctx) || flavor.equals(CommonUtils.DISPATCH_ACCOUNT_FLAVOR)) {
			VERSION_PERMISSION = VERSION_1_3_PERMISSION;
		} else if (flavor.equals(CommonUtils.PROFESSIONAL_ACCOUNT_FLAVOR)) {
			VERSION_PERMISSION = VERSION_1_3_PROFESSIONAL_PERMISSION;
		} else {
			// Anything else, including an unknown flavour, falls back to no features.
			VERSION_PERMISSION = VERSION_1_3_FREE_ACCOUNT_PERMISSION;
		}
	}

	public static boolean isDispatchDataReady() {
		// Each check masks one bit. Example: mask 6 (2|4) gives 6 & 1 = 0, so dispatch is off.
		return (VERSION_PERMISSION & DISPATCH_DATA) != 0;
	}

	public static boolean isAutoSendReady() {
		return (VERSION_PERMISSION & AUTO_SEND) != 0;
	}

	public static boolean isTrackingReady() {
		return (VERSION_PERMISSION & TRACKING) != 0;
	}

	/**
	 * Push messages need API level 8 and the app's switch for them.
	 */
	public static boolean isGCMAvailable() {
		return CommonConsts.FLAG_USE_GCM && Build.VERSION.SDK_INT >= 8;
	}

	/**
	 * Whether the dispatch download and the automatic send may run in the background; each
	 * service then follows its own interval setting.
	 */
	public static boolean shouldUseDispatchService(Context ctx) {
		// ctx is not read; either bit is enough. Example: a professional account (mask 6)
		// qualifies through auto send.
		return isDispatchDataReady() || isAutoSendReady();
	}
}
