package com.calvotor.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.calvotor.sdk.agent.SGAgent;
import com.calvotor.stub.StubServer;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: the SDK started as a game starts it, and waiting on the paused looper. */
public final class TestSupport {

	/** Sets what the host sets (ANDROID_ID), starts the SDK and gives an activity of the game. */
	public static Activity startGame() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SGAgent.init(activity);
		return activity;
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void await(final BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not met in time");
	}

	/** The value of a private field of the SDK's, as a test reads what the SDK keeps. */
	public static Object field(final Object target, final String name) {
		try {
			final java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sets a private field of the SDK's, as onCreate sets it after its signature check. */
	public static void set(final Object target, final String name, final Object value) {
		try {
			final java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs a private method of the SDK's, such as what follows a signature check in onCreate. */
	public static Object call(final Object target, final String name) throws Exception {
		final java.lang.reflect.Method method = target.getClass().getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(target);
	}

	/** The events buffered by SGAgent's metrics handler, taken out of the buffer. */
	public static org.json.JSONArray takeBufferedEvents() {
		return ((com.calvotor.sdk.agent.handler.SGMetricsData) field(SGAgent.getMetricsHandler(), "metricsData"))
				.formatEventLogsAsJsonObject("", "").optJSONArray("l");
	}

	/**
	 * Runs the main looper until an SDK screen refuses this unsigned app in onCreate's signature
	 * check, as it does on any app not signed with the maker's key.
	 */
	public static void awaitSignatureRefusal() throws InterruptedException {
		try {
			await(() -> false);
		} catch (final NullPointerException refused) {
			org.junit.Assert.assertEquals("verifySignature", refused.getStackTrace()[0].getMethodName());
		}
	}

	/** A step of a test that may throw. */
	public interface Step {
		void run() throws Exception;
	}

	/** Runs the step while the stub server knows the game by another API key, so it refuses. */
	public static void whileServerRefuses(final Step step) throws Exception {
		StubServer.load("{\"games\":{\"demo-game\":\"another-key\"}}");
		try {
			step.run();
		} finally {
			StubServer.load("{\"games\":{\"demo-game\":\"demo-api-key\"}}");
		}
	}

	/** What the stub server holds now. */
	public static JSONObject server() {
		try {
			return new JSONObject(StubServer.state());
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
