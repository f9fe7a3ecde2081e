package com.calvotor.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.calvotor.sdk.agent.listener.SGAuthenticationListener;
import com.calvotor.sdk.agent.listener.SGWebLoginListener;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's shared state: the application context, a Handler on the main thread, the manifest's
 * meta-data and the preferences file that every part of the SDK reads and writes.
 */
public class SGSharedVars {

	private static final String TAG = "SG_SHARED_VARS : ";

	private static final String PREFS_NAME = "com.calvotor.anlytics";

	private static final String GAME_ID_KEY = "com.calvotor.sdk.agent.sega_game_id";

	private static final String API_KEY_KEY = "com.calvotor.sdk.agent.sega_api_key";

	private final Context appContext;

	private final Handler handler;

	private final Bundle metaData;

	private final SharedPreferences pref;

	/**
	 * Reads and checks the manifest's meta-data and stores the game id and API key for the push
	 * service.
	 */
	public SGSharedVars(final Context context) {
		appContext = context.getApplicationContext();
		handler = new Handler(Looper.getMainLooper());
		pref = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		try {
			metaData = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			SGSharedUtil.validateBundle(metaData);
		} catch (final PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		pref.edit().putString("sg_gameid", getSegaGameId()).putString("sg_gamekey", getSegaAPIKey()).commit();
	}

	public Context getAppContext() {
		return appContext;
	}

	public String getAppName() {
		return SGSharedUtil.getAppName(appContext);
	}

	public Handler getHandler() {
		return handler;
	}

	/** The manifest meta-data value of the key, or null. */
	public Object getBundle(final String key) {
		return metaData.get(key);
	}

	public String getSegaGameId() {
		return String.valueOf(getBundle(GAME_ID_KEY));
	}

	public String getSegaAPIKey() {
		return String.valueOf(getBundle(API_KEY_KEY));
	}

	/** The stored string of the key, or "" when none is stored. */
	public String getKey(final String key) {
		return pref.getString(key, "");
	}

	public long getLongKey(final String key) {
		return pref.getLong(key, 0L);
	}

	/** The stored boolean of the key, false when none is stored. */
	public boolean getBooleanKeyPresent(final String key) {
		return pref.getBoolean(key, false);
	}

	public boolean isKeyPresent(final String key) {
		return pref.contains(key);
	}

	public void storeKeyValue(final String key, final String value) {
		pref.edit().putString(key, value).commit();
	}

	public void storeKeyValues(final Map<String, String> values) {
		final SharedPreferences.Editor editor = pref.edit();
		for (final Map.Entry<String, String> entry : values.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.commit();
	}

	public void storeBooleanValue(final String key, final boolean value) {
		pref.edit().putBoolean(key, value).commit();
	}

	public void storeIntValue(final String key, final int value) {
		pref.edit().putInt(key, value).commit();
	}

	public void storeLongValue(final String key, final long value) {
		pref.edit().putLong(key, value).commit();
	}

	public void removeKey(final String key) {
		pref.edit().remove(key).commit();
	}

	public void removeKeys(final List<String> keys) {
		final SharedPreferences.Editor editor = pref.edit();
		for (final String key : keys) {
			editor.remove(key);
		}
		editor.commit();
	}

	/**
	 * Reads the identity server's answer to an email login or registration: stores mat_id, token
	 * and avatar_name and tells the listener of success, or of the server's error.
	 */
	public void checkAndStoreSegaMetricsId(final String response, final SGAuthenticationListener listener) {
		final String error = storeMetricsId(response);
		if (listener != null) {
			if (error == null) {
				listener.onLoginSuccess();
			} else {
				listener.onError(error);
			}
		}
	}

	/**
	 * Reads the identity server's answer to a player id request and stores mat_id; a failure is
	 * told to the listener.
	 */
	public void checkAndStoreMetricsId(final Bundle checkForMoreGames, final String response,
			final SGWebLoginListener listener) {
		final String error = storeMetricsId(response);
		if (error != null && listener != null) {
			listener.onLoginError(error);
		}
	}

	/**
	 * Reads the identity server's answer to a Facebook login, as checkAndStoreSegaMetricsId does.
	 */
	public void checkAndStoreFBMetricsId(final Bundle checkForMoreGames, final String response,
			final SGAuthenticationListener listener) {
		checkAndStoreSegaMetricsId(response, listener);
	}

	/**
	 * Stores mat_id, and token and avatar_name where the answer has them.
	 * 
	 * @return null on success, else the error to report.
	 */
	private String storeMetricsId(final String response) {
		try {
			final JSONObject json = new JSONObject(response);
			final String matId = json.optString("mid");
			if (json.optInt("status") != 1 || matId.length() == 0) {
				final String error = json.optString("error");
				return error.length() > 0 ? error : "Failed to fetch player ID";
			}
			final SharedPreferences.Editor editor = pref.edit().putString("mat_id", matId);
			for (final String key : new String[] { "token", "avatar_name" }) {
				if (json.has(key)) {
					editor.putString(key, json.optString(key));
				}
			}
			editor.commit();
			return null;
		} catch (final JSONException e) {
			SGLog.logError(TAG, "Invalid player ID response " + e.getMessage());
			return "Failed to fetch player ID, invalid server response";
		}
	}
}
