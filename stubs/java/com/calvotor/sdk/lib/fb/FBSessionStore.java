/* Stand-in for the Facebook client's session store (sign-in service, not rebuilt here). */
package com.calvotor.sdk.lib.fb;

import android.content.Context;
import android.content.SharedPreferences;

public final class FBSessionStore {

	private static final String KEY = "facebook-session";

	private static SharedPreferences prefs(final Context context) {
		return context.getApplicationContext().getSharedPreferences(KEY, Context.MODE_PRIVATE);
	}

	public static boolean save(final Facebook session, final Context context) {
		return prefs(context).edit().putString("access_token", session.getAccessToken()).commit();
	}

	/**
	 * Only the token is kept; Facebook's store also keeps expiry and checks validity.
	 */
	public static boolean restore(final Facebook session, final Context context) {
		session.setAccessToken(prefs(context).getString("access_token", null));
		return session.getAccessToken() != null;
	}

	public static void clear(final Context context) {
		prefs(context).edit().clear().commit();
	}
}
