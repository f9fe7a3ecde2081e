/*
 * Stand-in for the OtherLevels marketing library (a service not served anywhere): its calls only
 * log.
 */
package com.otherlevels.android.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class OlAndroidLibrary {

	private static final String TAG = "OL_STAND_IN";

	private static final OlAndroidLibrary INSTANCE = new OlAndroidLibrary();

	public static OlAndroidLibrary getInstance() {
		return INSTANCE;
	}

	public void registerIntent(final Context context, final Intent intent) {
		Log.i(TAG, "registerIntent " + intent.getStringExtra("p"));
	}

	public void registerPause(final String appKey, final Activity activity) {
		Log.i(TAG, "registerPause " + appKey);
	}

	public void registerResume(final String appKey, final Activity activity) {
		Log.i(TAG, "registerResume " + appKey);
	}
}
