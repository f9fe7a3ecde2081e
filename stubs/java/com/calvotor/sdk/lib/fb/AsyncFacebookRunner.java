/* Stand-in for the Facebook client's asynchronous runner (sign-in service, not rebuilt here). */
package com.calvotor.sdk.lib.fb;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	private final Facebook facebook;

	public AsyncFacebookRunner(final Facebook facebook) {
		this.facebook = facebook;
	}

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	/** Ends the session on its own thread and reports to the listener. */
	public void logout(final Context context, final RequestListener listener) {
		new Thread(new Runnable() {
			public void run() {
				facebook.setAccessToken(null);
				listener.onComplete("true", null);
			}
		}).start();
	}
}
