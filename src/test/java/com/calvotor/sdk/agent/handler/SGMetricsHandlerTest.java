/*
 * Robolectric tests for the metrics handler. Each test starts the demo game and drives
 * startSession, logEvent, logCaught and endSession on the handler, then advances the paused main
 * looper so the delayed upload runs. It then reads what the stub server stored for this device's
 * Android id. The helpers payloads and uploaded flatten the server's per-mid arrays into this
 * device's payloads and their events, in server order. Other tests reach the handler's private
 * metricsData buffer through field to check its count, its size cap and its locking. One test
 * decrypts a built HTTP body to show that the manifest passphrase keys it.
 */
package com.calvotor.sdk.agent.handler;

import static com.calvotor.sdk.TestSupport.await;
import static com.calvotor.sdk.TestSupport.field;
import static com.calvotor.sdk.TestSupport.server;
import static com.calvotor.sdk.TestSupport.startGame;
import static com.calvotor.sdk.TestSupport.whileServerRefuses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.os.Looper;

import com.calvotor.sdk.SdkTestRunner;
import com.calvotor.sdk.agent.SGAgent;
import com.calvotor.sdk.agent.handler.helper.SGMetricsHelper;
import com.calvotor.sdk.util.SGSharedUtil;
import com.calvotor.sdk.util.SGSharedVars;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.Collections;
import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.util.EntityUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

@RunWith(SdkTestRunner.class)
public class SGMetricsHandlerTest {

	private Activity activity;

	private SGMetricsHandler metrics;

	/**
	 * Android id of the emulated device; payloads keeps only server records whose uid equals it,
	 * so only this device's uploads are counted.
	 */
	private String uid;

	/**
	 * Bare service used as a second, non-activity context for sessions; it binds nothing.
	 */
	public static class GameService extends Service {
		@Override
		public android.os.IBinder onBind(final android.content.Intent intent) {
			return null;
		}
	}

	@Before
	public void setUp() {
		activity = startGame();
		// startGame has brought the agent up, so this is the same handler that SGAgent.logEvent
		// feeds, as the test's eighth event shows.
		metrics = SGAgent.getMetricsHandler();
		uid = SGSharedUtil.getAndroidId(activity);
	}

	/** Ends the session and lets the upload, due continue time minus 500 ms later, run. */
	private void endAndUpload(final android.content.Context context) throws Exception {
		metrics.endSession(context);
		// Waits until endSession has posted its delayed upload; a next scheduled time of zero
		// means nothing is queued yet, so idling earlier would run nothing.
		await(() -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().equals(Duration.ZERO));
		// Moves the paused main looper's clock forward 9500 ms so the posted upload comes due and
		// runs on this thread.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9500));
	}

	/** The payloads the stub server received from this device, in order. */
	private java.util.List<JSONObject> payloads() {
		final java.util.List<JSONObject> found = new java.util.ArrayList<JSONObject>();
		// The stub server keeps uploads under metrics, one key per mid, each holding an array of
		// payloads.
		final JSONObject byMid = server().optJSONObject("metrics");
		for (final java.util.Iterator<String> mids = byMid.keys(); mids.hasNext();) {
			final JSONArray payloads = byMid.optJSONArray(mids.next());
			for (int i = 0; i < payloads.length(); i++) {
				// Payloads from other uids are skipped.
				if (uid.equals(payloads.optJSONObject(i).optString("uid"))) {
					found.add(payloads.optJSONObject(i));
				}
			}
		}
		return found;
	}

	/** The events the stub server received from this device. */
	private JSONArray uploaded() {
		final JSONArray events = new JSONArray();
		for (final JSONObject payload : payloads()) {
			// Each payload's l array holds its events; appending in payload order keeps the result
			// in logging order across several uploads.
			for (int j = 0; j < payload.optJSONArray("l").length(); j++) {
				events.put(payload.optJSONArray("l").opt(j));
			}
		}
		return events;
	}

	@Test
	public void everyLoggedFormIsUploadedAfterTheLastEndAndAMatIdIsFetched() throws Exception {
		// Two contexts start sessions, so the session stays open until both have ended.
		final ServiceController<GameService> service = Robolectric.buildService(GameService.class).create();
		metrics.startSession(activity);
		metrics.startSession(service.get());
		metrics.logEvent("start");
		metrics.logEvent("mode", "pvp");
		metrics.logEvent("weapons", "kind", new String[] { "sword", "bow" });
		metrics.logEvent("shop", Collections.singletonMap("item", "potion"));
		metrics.logEvent("stats", new String[] { "hp", "mp" }, new String[] { "10", "5" });
		metrics.logCaught("caught", "message", "java.io.IOException");
		metrics.logCaught("thrown", new IllegalStateException("x"));
		SGAgent.logEvent("from_agent");
		// Only the activity's end so far; the service's session is still open, so nothing may be
		// uploaded yet.
		metrics.endSession(activity);
		assertEquals(0, uploaded().length());
		// Ending the last open context schedules the upload.
		endAndUpload(service.get());
		// The mat_id arrives through a separate request, so await polls until the shared vars hold
		// a non-empty value.
		await(() -> SGAgent.getSharedVars().getKey("mat_id").length() > 0);
		final JSONArray events = uploaded();
		// Eight logging calls give eight events, one per call, in call order, whichever form of
		// logEvent or logCaught was used.
		assertEquals(8, events.length());
		assertEquals("start", events.getJSONObject(0).getString("e"));
		assertEquals("pvp", events.getJSONObject(1).getString("p"));
		// An array value is stored as a JSON array under its key inside p, while the single-value
		// form above keeps p as a plain string.
		assertEquals("[\"sword\",\"bow\"]", events.getJSONObject(2).getJSONObject("p").getJSONArray("kind").toString());
		assertEquals("potion", events.getJSONObject(3).getJSONObject("p").getString("item"));
		assertEquals("5", events.getJSONObject(4).getJSONObject("p").getString("mp"));
		assertEquals("java.io.IOException", events.getJSONObject(5).getString("exp"));
		assertEquals("java.lang.IllegalStateException", events.getJSONObject(6).getString("exp"));
		assertEquals("from_agent", events.getJSONObject(7).getString("e"));
		final JSONObject payload = payloads().get(0);
		assertEquals("", payload.getString("mid"));
		assertEquals(android.os.Build.VERSION.RELEASE, payload.getString("osv"));
		assertEquals("2.1.7", payload.getString("sdkv"));
		assertEquals(1, payload.getInt("publisher"));
		assertEquals("", payload.getJSONObject("ex").getString("fb"));
	}

	@Test
	public void aStartWithinTheContinueTimeResumesAndALaterStartBeginsANewSession() throws Exception {
		metrics.startSession(activity);
		endAndUpload(activity);
		// The upload falls due 500 ms before the continue time runs out, so 9500 + 501 = 10001 ms
		// after the end is past it and the next start opens a new session.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(501));
		metrics.startSession(activity);
		metrics.logEvent("new_session");
		metrics.endSession(activity);
		await(() -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().equals(Duration.ZERO));
		// Five seconds is inside the continue time, so the next start resumes the session just
		// ended instead of opening another.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		metrics.startSession(activity);
		metrics.logEvent("resumed");
		// While a session is open nothing is uploaded, however long it runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(0, uploaded().length());
		endAndUpload(activity);
		await(() -> uploaded().length() == 2);
		// new_session was logged at once and has d of 0; resumed has at least 5000, so the 5 s
		// while ended still count inside the same session.
		assertEquals("0", uploaded().getJSONObject(0).getString("d"));
		assertTrue(Long.parseLong(uploaded().getJSONObject(1).getString("d")) >= 5000);
	}

	@Test
	public void aRefusedUploadPutsTheBatchBackForTheNextOne() throws Exception {
		// While the stub server refuses, the upload fails and its event goes back into the buffer,
		// which is why the buffer count returns to 1.
		whileServerRefuses(() -> {
			metrics.startSession(activity);
			metrics.logEvent("kept");
			endAndUpload(activity);
			await(() -> bufferSize() == 1);
		});
		assertEquals(0, uploaded().length());
		// The next session logs nothing new, yet its upload carries the event that was put back.
		metrics.startSession(activity);
		endAndUpload(activity);
		await(() -> uploaded().length() == 1);
		assertEquals("kept", uploaded().getJSONObject(0).getString("e"));
	}

	/**
	 * Reads the handler's private metricsData buffer by reflection and returns how many events it
	 * holds.
	 */
	private int bufferSize() {
		return ((SGMetricsData) field(metrics, "metricsData")).getNumEventLogs();
	}

	@Test
	public void blankOrMismatchedInputIsRefusedAndTheBufferIsCapped() throws Exception {
		// Each call here is blank or inconsistent: an empty or whitespace name, key or value, an
		// empty array or map, key and value arrays of different lengths, or a null message or
		// Throwable.
		metrics.logEvent("");
		metrics.logEvent(" ", "value");
		metrics.logEvent("event", " ");
		metrics.logEvent("event", "key", new String[0]);
		metrics.logEvent("event", " ", new String[] { "a" });
		metrics.logEvent("event", Collections.<String, String>emptyMap());
		metrics.logEvent("event", new String[] { "a" }, new String[] { "1", "2" });
		metrics.logCaught("caught", null, "exception");
		metrics.logCaught("caught", (Throwable) null);
		assertEquals(0, bufferSize());
		// A string of 200 'v' characters; 300 such events are more than the buffer will hold.
		final String value = new String(new char[200]).replace('\0', 'v');
		for (int i = 0; i < 300; i++) {
			metrics.logEvent("filler", value);
		}
		// Some of the 300 were refused once the buffer was full.
		assertTrue(bufferSize() < 300);
		metrics.startSession(activity);
		endAndUpload(activity);
		await(() -> uploaded().length() > 0);
		int size = 0;
		for (int i = 0; i < uploaded().length(); i++) {
			size += uploaded().getJSONObject(i).toString().length();
		}
		// The events' JSON text totals at most 40960 characters and lies within 300 of it, so the
		// cap counts serialized size and fills until one more event of just over 200 characters
		// would no longer fit.
		assertTrue(size <= 40960 && size > 40960 - 300);
	}

	@Test
	public void theUploadsParameterIsEncryptedWithTheManifestsPassphrase() throws Exception {
		// Puts the passphrase into the app's manifest metadata, where constructHttpPost reads it.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData
				.putString("com.calvotor.sdk.agent.metrics_passphrase", "game-passphrase");
		// Builds the upload POST for a one-event object and reads its form-encoded body as text.
		final String body = EntityUtils.toString(SGMetricsHelper.constructHttpPost(new JSONObject().put("e", "x"),
				new SGSharedVars(activity)).getEntity());
		// AES with the provider's default mode and padding, keyed with the 16-byte MD5 digest of
		// the UTF-8 passphrase; decrypting successfully shows the body used that same key.
		final Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(
				MessageDigest.getInstance("MD5").digest("game-passphrase".getBytes("UTF-8")), "AES"));
		// The p parameter runs from after the three characters of "&p=" to the end of the body, as
		// hex text.
		final byte[] p = HexFormat.of().parseHex(body.substring(body.indexOf("&p=") + 3));
		// The decrypted text must start with the ||-separated header the test expects.
		assertTrue(new String(cipher.doFinal(p), "UTF-8").startsWith("||demo-game||1.0||android||"));
	}

	@Test
	public void thePayloadWaitsForAnEventBeingAddedAndCarriesIt() throws Exception {
		// The adder thread is held inside addEventObjectToList while its object's toString, which
		// the add calls, signals adding and then blocks until added is released.
		final SGMetricsData data = (SGMetricsData) field(metrics, "metricsData");
		final CountDownLatch adding = new CountDownLatch(1);
		final CountDownLatch added = new CountDownLatch(1);
		final Thread adder = new Thread(() -> data.addEventObjectToList(new JSONObject() {
			@Override
			public String toString() {
				adding.countDown();
				try {
					added.await(10, TimeUnit.SECONDS);
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return "{}";
			}
		}));
		adder.start();
		assertTrue(adding.await(10, TimeUnit.SECONDS));
		final JSONObject[] payload = new JSONObject[1];
		// formatEventLogsAsJsonObject drains the buffer into a payload; run on its own thread so
		// it can be started while the add is still in progress.
		final Thread builder = new Thread(() -> payload[0] = data.formatEventLogsAsJsonObject("", ""));
		builder.start();
		// Gives the builder up to 300 ms to run before the add is let finish; a builder that did
		// not wait would return a payload without the event.
		builder.join(300);
		added.countDown();
		builder.join();
		adder.join();
		// The payload carries the one event that was being added, and building it emptied the
		// buffer.
		assertEquals(1, payload[0].getJSONArray("l").length());
		assertEquals(0, data.getNumEventLogs());
	}

	@Test
	public void aContinueTimeOfThreeSecondsOrLessIsRefused() {
		try {
			// 3000 ms is refused with a non-empty message while 3001 is accepted, so the lower
			// bound is exclusive.
			metrics.setmSessionContinueTime(3000L);
			fail("3000 ms accepted");
		} catch (final IllegalArgumentException expected) {
			assertFalse(expected.getMessage().isEmpty());
		}
		metrics.setmSessionContinueTime(3001L);
	}
}
