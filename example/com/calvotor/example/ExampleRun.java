package com.calvotor.example;

import static com.calvotor.sdk.TestSupport.await;
import static com.calvotor.sdk.TestSupport.server;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.calvotor.sdk.SdkTestRunner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs ExampleGame with Robolectric as the host and the stub server as the servers:
 * mvn -B -Pexample test -Dtest=ExampleRun
 */
@RunWith(SdkTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// The host's part: the device's id, and the permissions that the manifest asks for.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.RECEIVE", "android.permission.INTERNET",
				"android.permission.GET_ACCOUNTS", "android.permission.WAKE_LOCK", "android.permission.VIBRATE");
		final ActivityController<ExampleGame> game = Robolectric.buildActivity(ExampleGame.class).setup();
		await(() -> game.get().isFinishing());
		game.pause().stop();
		// The batch of events goes up when the continue time, less 500 ms, has passed.
		await(() -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().equals(Duration.ZERO));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		await(() -> server().optJSONObject("metrics").toString().contains("example-device"));
		System.out.println("metrics: the server received " + server().optJSONObject("metrics"));
	}
}
