/*
 * Shows a full-screen translucent dialog holding one WebView that loads the given URL. The host
 * talks to that page by injecting JavaScript calls into it. onCreate checks the app signature
 * first and only then builds the web view, so any injection made before that is dropped because
 * the web view is still null. getGameIds asks the page for package names, and getGameStatus
 * answers with an installed flag for each package through paintGameTiles. Page navigation and load
 * events go to SGWebViewClient, which is given the same listener.
 */
package com.calvotor.sdk.agent.handler.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.calvotor.sdk.agent.listener.SGWebViewEventListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SGDialog extends Dialog {

	private Activity activity;

	private SGWebViewEventListener webViewListener;

	private String url = null;

	private WebView mwebView;

	/**
	 * Kills the process when the app signature does not match the expected one.
	 */
	private void verifySignature() {
		// Compared against the hash code of the first signing certificate; any other value ends
		// the process.
		long sign = 1961694519;

		PackageInfo info;

		int code;

		try {
			// NameNotFoundException can only come from looking up the app's own package; it is
			// rethrown unchecked so onCreate need not declare it.
			info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(),
					PackageManager.GET_SIGNATURES);
			code = info.signatures[0].hashCode();
			if (code != sign) {
				int pid = android.os.Process.myPid();
				android.os.Process.killProcess(pid);
				code = 0 / 0;
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw rethrow(e);
		}
	}

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the checked exception escapes unchanged and
		// unwrapped; the RuntimeException return type only lets callers write throw rethrow(e).
		throw (T) thrown;
	}

	public SGDialog(final Activity activity, final SGWebViewEventListener listener, final String url) {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar);
		this.activity = activity;
		this.webViewListener = listener;
		this.url = url;
	}

	/**
	 * Posted to the UI thread because WebView calls must be made there; the call is silently
	 * skipped until prepareSGScreenDialog has created the web view.
	 */
	private void injectJavaScript(final String javascriptCode) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mwebView != null) {
					mwebView.loadUrl("javascript:" + javascriptCode);
				}
			}
		});
	}

	public void getGameIds() {
		injectJavaScript("getPackageNames()");
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void prepareSGScreenDialog() {

		mwebView = new WebView(this.activity);
		mwebView.setBackgroundColor(Color.TRANSPARENT);
		// Kept invisible until SGWebViewClient.onPageFinished shows it, so the translucent dialog
		// stays empty while the page loads.
		mwebView.setVisibility(View.INVISIBLE);

		mwebView.setWebViewClient(new SGWebViewClient(this.webViewListener));
		mwebView.getSettings().setJavaScriptEnabled(true);

		final RelativeLayout layout = new RelativeLayout(activity);
		layout.addView(mwebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		this.setContentView(layout);

		mwebView.loadUrl(this.url);

		mwebView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumed = false;
				// Only the key-down event is acted on, so one press goes back one page; with no
				// history the event is left unconsumed and the dialog handles back itself.
				if (KeyEvent.KEYCODE_BACK == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (mwebView.canGoBack()) {
						mwebView.goBack();
						consumed = true;
					}
				}
				return consumed;
			}
		});

		this.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (mwebView != null) {
					mwebView.stopLoading();
				}
			}
		});
	}

	/**
	 * For the input ["a.b","c.d"] with only a.b installed, this injects
	 * paintGameTiles({"a.b":1,"c.d":0}); a null or empty string does nothing.
	 */
	public void getGameStatus(final String gameIDs) {
		if (gameIDs == null || gameIDs.length() == 0) {
			return;
		}

		JSONObject map = null;
		try {
			final JSONArray array = new JSONArray(gameIDs);
			map = new JSONObject();

			for (int i = 0; i < array.length(); i++) {
				final String packageName = array.getString(i);
				ApplicationInfo appInfo = null;
				try {
					appInfo = activity.getPackageManager().getApplicationInfo(packageName, 0);
				} catch (PackageManager.NameNotFoundException e) {
					// package is not installed
				} finally {
					if (appInfo == null) {
						// Put in finally, so a package that is not installed still gets an entry
						// of 0.
						map.put(packageName, 0);
					} else {
						map.put(packageName, 1);
					}
				}
			}
		} catch (JSONException exception) {
			// send whatever was collected before the failure
		} finally {
			// A non-string array element stops the loop but the packages read so far are still
			// sent; if the string is not a JSON array at all, map stays null and nothing is
			// injected.
			if (map != null) {
				injectJavaScript("paintGameTiles(" + map.toString() + ")");
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before the view is built, so a failed check stops the dialog before its page loads.
		verifySignature();
		super.onCreate(savedInstanceState);

		this.prepareSGScreenDialog();

	}

}
