/* Stand-in for the Facebook client's JSON helper (sign-in service, not rebuilt here). */
package com.calvotor.sdk.lib.fb;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	/** Parses a graph answer; an answer that is an error raises FacebookError. */
	public static JSONObject parseJson(final String response) throws JSONException, FacebookError {
		final JSONObject json = new JSONObject(response);
		final JSONObject error = json.optJSONObject("error");
		if (error != null) {
			throw new FacebookError(error.optString("message"), error.optString("type"));
		}
		return json;
	}
}
