package com.calvotor.sdk.util;

import android.util.Log;

/**
 * This class implements logging required methods for the SDK.
 */
public final class SGLog {

	/** Logging flag. */
	static boolean	isLogNeeded	= true;

	/**
	 * This method is used for debug purpose to log messages.
	 * 
	 * @param tag
	 *            String value specifying the TAG name.
	 * @param message
	 *            String value specifying the message.
	 * 
	 */
	public static void logDebug(final String tag, final String message) {
		// The static flag is checked on every call, so setLogEnabled affects all later log calls
		// at once, whichever class or thread made them.
		if (isLogNeeded) {
			Log.d(tag, message);
		}
	}

	/**
	 * This method is used to log messages in the case of occurrence of errors.
	 * 
	 * @param tag
	 *            String value specifying the TAG name.
	 * @param message
	 *            String value specifying the message.
	 * 
	 */
	public static void logError(final String tag, final String message) {
		if (isLogNeeded) {
			Log.e(tag, message);
		}
	}

	/**
	 * This method is used to log messages for GUI level information.
	 * 
	 * @param tag
	 *            String value specifying the TAG name.
	 * @param message
	 *            String value specifying the message.
	 * 
	 */
	public static void logInfo(final String tag, final String message) {
		if (isLogNeeded) {
			Log.i(tag, message);
		}
	}

	/**
	 * This method is used to log messages for warning information.
	 * 
	 * @param tag
	 *            String value specifying the TAG name.
	 * @param message
	 *            String value specifying the message.
	 * 
	 */
	public static void logWarn(final String tag, final String message) {
		if (isLogNeeded) {
			Log.w(tag, message);
		}
	}

	/**
	 * This method sets a flag for enabling/disabling Logging.
	 * 
	 * @param enabled
	 *            true indicates to enable the logs and false indicates to disable the logs while development/production
	 *            phase.
	 * 
	 */
	public static void setLogEnabled(final boolean enabled) {
		// One static flag is shared by every caller in the process. It starts as true, so logging
		// stays on until this is called with false.
		isLogNeeded = enabled;
	}
}
