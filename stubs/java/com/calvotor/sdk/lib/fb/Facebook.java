/*
 * Stand-in for the Facebook client that the SDK calls (sign-in service, not rebuilt here).
 * authorize completes at once with an access token that the stub server's graph issues for the
 * signed-in user it was given; request asks the graph of the stub server and returns its body.
 */
package com.calvotor.sdk.lib.fb;

import android.app.Activity;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	/**
	 * The real client sends graph calls to graph.facebook.com; this stub sends them to the stub
	 * server's graph host instead.
	 */
	static final String GRAPH_URL = "https://graph.example/";

	private final String appId;

	private String accessToken;

	public Facebook(final String appId) {
		this.appId = appId;
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/** Signs in at once: the listener gets the access token, or the error of the graph. */
	public void authorize(final Activity activity, final String[] permissions, final DialogListener listener) {
		// The real authorize shows a sign-in dialog or the Facebook app and answers later; here
		// the activity is ignored and the listener is called before authorize returns.
		try {
			final StringBuilder scope = new StringBuilder();
			for (final String permission : permissions) {
				scope.append(scope.length() > 0 ? "," : "").append(permission);
			}
			final Bundle params = new Bundle();
			params.putString("client_id", appId);
			params.putString("scope", scope.toString());
			final JSONObject json = Util.parseJson(fetch("oauth/access_token", params, "POST"));
			accessToken = json.getString("access_token");
			final Bundle values = new Bundle();
			values.putString("access_token", accessToken);
			listener.onComplete(values);
		} catch (final FacebookError e) {
			listener.onFacebookError(e);
		} catch (final IOException | JSONException e) {
			listener.onError(new DialogError(e.getMessage(), -1, GRAPH_URL));
		}
	}

	public String request(final String graphPath) throws IOException {
		return request(graphPath, new Bundle());
	}

	public String request(final String graphPath, final Bundle params) throws IOException {
		if (accessToken != null) {
			params.putString("access_token", accessToken);
		}
		return fetch(graphPath, params, "GET");
	}

	public String getAccessToken() {
		return accessToken;
	}

	void setAccessToken(final String token) {
		accessToken = token;
	}

	private static String fetch(final String path, final Bundle params, final String method) throws IOException {
		final StringBuilder query = new StringBuilder();
		for (final String key : params.keySet()) {
			query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
		}
		final boolean post = "POST".equals(method);
		final HttpURLConnection conn = (HttpURLConnection) new URL(GRAPH_URL + path
				+ (post ? "" : "?" + query)).openConnection();
		conn.setRequestMethod(method);
		if (post) {
			conn.setDoOutput(true);
			final OutputStream out = conn.getOutputStream();
			out.write(query.toString().getBytes("UTF-8"));
			out.close();
		}
		final InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		final byte[] buf = new byte[4096];
		for (int n; in != null && (n = in.read(buf)) != -1;) {
			body.write(buf, 0, n);
		}
		conn.disconnect();
		return body.toString("UTF-8");
	}
}
