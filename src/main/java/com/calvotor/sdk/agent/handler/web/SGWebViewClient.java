/*
 * Drives the dialog's WebView. When a page finishes, it reveals the view, clears the shared
 * progress dialog and reports a successful load to the listener. It also turns special navigation
 * URLs into listener callbacks, app launches, store or video intents, or logged events instead of
 * page loads. shouldOverrideUrlLoading matches markers by substring in a fixed order, so the first
 * match wins, and the WebView only navigates when handled stays false. The error flag links
 * onReceivedError to the next onPageFinished.
 */
package com.calvotor.sdk.agent.handler.web;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvotor.sdk.agent.SGAgent;
import com.calvotor.sdk.agent.listener.SGWebViewEventListener;
import com.calvotor.sdk.util.SGLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SGWebViewClient extends WebViewClient {

	private static final String TAG = "SG_WEBVIEW_CLIENT : ";

	/**
	 * Static, so one progress dialog is shared by every client instance, and a page finishing in
	 * any of them dismisses it.
	 */
	private static ProgressDialog progressDialog = null;

	private SGWebViewEventListener webViewListener = null;

	/**
	 * Set by onReceivedError and cleared at the end of onPageFinished, so a failed load skips
	 * exactly one onLoadComplete.
	 */
	private boolean onError = false;

	public SGWebViewClient(final SGWebViewEventListener webViewListener) {
		super();
		this.webViewListener = webViewListener;
	}

	/**
	 * Show a progress dialog in the activity.
	 * 
	 * @param actContext
	 *            the calling activity context
	 */
	public static void createProgressDialog(final Context actContext) {
		// Replaces the shared reference and shows the dialog at once, so the context must be a
		// live activity and the call must come from the UI thread.
		progressDialog = new ProgressDialog(actContext);
		progressDialog.setMessage("Loading");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * Dismiss the progress dialog if one is active.
	 */
	public static void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Cleared so that a second call, or a later page finish, does nothing.
			progressDialog = null;
		}
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		super.onPageFinished(view, url);
		// Shown even after an error, so an error page appears instead of an empty dialog.
		view.setVisibility(View.VISIBLE);
		dismissProgressDialog();
		if (!onError) {
			if (webViewListener != null) {
				webViewListener.onLoadComplete(url);
			}
		}
		onError = false;
	}

	@Override
	public void onReceivedError(final WebView view, final int errorCode, final String description,
			final String failingUrl) {
		onError = true;
		SGLog.logDebug(TAG, "Failed loading " + failingUrl + ",Error " + description);
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		boolean handled = false;

		// The /cancel/optout and /cancel/notoptout checks must stay before the plain /cancel
		// check, which would match them too. Every branch here up to segagameids needs a listener;
		// without one the URL falls through to the later checks.
		if (Uri.parse(url).toString().contains("/login/optout") && this.webViewListener != null) {
			this.webViewListener.handleLoginAndOptOut();
			handled = true;
		} else if (Uri.parse(url).toString().contains("/login/notoptout") && this.webViewListener != null) {
			this.webViewListener.handleLoginAndNoOptOut();
			handled = true;
		} else if (Uri.parse(url).toString().contains("/cancel/optout") && this.webViewListener != null) {
			this.webViewListener.handleCancelAndOptOut();
			handled = true;
		} else if (Uri.parse(url).toString().contains("/cancel/notoptout") && this.webViewListener != null) {
			this.webViewListener.handleCancelAndNoOptOut();
			handled = true;
		} else if (Uri.parse(url).toString().contains("/logout") && this.webViewListener != null) {
			this.webViewListener.handleLogout();
			handled = true;
		} else if (Uri.parse(url).toString().contains("/cancel") && this.webViewListener != null) {
			this.webViewListener.handleCancel();
			handled = true;
		} else if (Uri.parse(url).toString().contains("segagameids") && this.webViewListener != null) {
			String decodedUrl = Uri.decode(url);
			// Adds 12, the 11 letters of the marker plus the one character after it, so for
			// ...segagameids=["a.b"] the substring is ["a.b"].
			final int start = decodedUrl.lastIndexOf("segagameids") + 12;

			try {
				final String gameIds = decodedUrl.substring(start);
				this.webViewListener.onFetchGameIds(gameIds);
			} catch (Exception exception) {
				// ignored, the URL is still consumed
			}
			handled = true;
		} else if (Uri.parse(url).toString().contains("segagameurl")) {
			String packageName = null;
			String decodedUrl = Uri.decode(url);
			final int start = decodedUrl.lastIndexOf("segagameurl") + 12;

			try {
				packageName = decodedUrl.substring(start);
				// getLaunchIntentForPackage returns null for a package with no launcher activity;
				// the NullPointerException that follows is caught below and only logged.
				final Intent intent = view.getContext().getPackageManager().getLaunchIntentForPackage(packageName);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				view.getContext().startActivity(intent);
			} catch (ActivityNotFoundException exception) {
				// Activity not found - which means the app is not installed in the device
				SGLog.logDebug(TAG, "Failed to launch app " + packageName);
			} catch (Exception exception) {
				SGLog.logDebug(TAG, "Failed to launch app " + packageName);
			}
			// Marked handled whether or not the launch worked, so the WebView never navigates to
			// this URL.
			handled = true;

		} else if (Uri.parse(url).toString().contains("play.google.com")) {
			String decodedUrl = Uri.decode(url);
			final int start = decodedUrl.lastIndexOf("details?");
			try {
				// A store address without a details segment, such as a developer page, opens as it is.
				final Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(start < 0 ? url : "market://" + decodedUrl.substring(start)));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				view.getContext().startActivity(intent);
				handled = true;
			} catch (ActivityNotFoundException exception) {
				SGLog.logDebug(TAG, "Failed to launch play store app " + decodedUrl);
			} catch (Exception exception) {
				SGLog.logDebug(TAG, "Failed to launch play store app " + decodedUrl);
			}
			// A failed store launch still counts as handled, as in the branch above.
			handled = true;
		} else if (Uri.parse(url).toString().contains("SG_EVENTS")) {
			String decodedUrl = Uri.decode(url);
			// Skips the 9-letter marker and one more character, then expects a JSON array of
			// objects; each object's event and value strings are logged through SGAgent, with an
			// empty string for a missing field.
			final int start = decodedUrl.lastIndexOf("SG_EVENTS") + 10;
			try {
				JSONArray array = new JSONArray(decodedUrl.substring(start));
				for (int index = 0; index < array.length(); index++) {
					JSONObject object = array.getJSONObject(index);
					SGAgent.logEvent(object.optString("event"), object.optString("value"));
				}
			} catch (JSONException exception) {
				SGLog.logDebug(TAG, "Failed to process more games log events");
			} catch (Exception exception) {
				SGLog.logDebug(TAG, "Failed to process more games log events");
			}

			handled = true;

		} else if (Uri.parse(url).toString().contains("SG_EVENT_VIDEO")) {
			String decodedUrl = Uri.decode(url);

			try {
				// Skips the 14-letter marker plus one character and opens the rest as a URI with
				// any app that can view it.
				final String path = decodedUrl.substring(decodedUrl.lastIndexOf("SG_EVENT_VIDEO") + 15);
				final Intent videoIntent = new Intent(Intent.ACTION_VIEW);
				videoIntent.setData(Uri.parse(path));
				view.getContext().startActivity(videoIntent);
				handled = true;
			} catch (ActivityNotFoundException exception) {
				SGLog.logDebug(TAG, "Failed to play more games video");
			} catch (Exception exception) {
				SGLog.logDebug(TAG, "Failed to play more games video");
			}
			handled = true;
		}

		return handled;
	}
}
