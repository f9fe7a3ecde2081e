/*
 * Robolectric tests for push setup, message handling and the inbox activity. setUp grants the push
 * permissions, opens the shared preferences the service and inbox are given, and registers a
 * listener that writes each callback as a line on heard. Incoming GCM intents go through fromGcm,
 * which hands them to SGPushReceiver and then runs the service the receiver started by calling
 * onHandleIntent directly. The service's pref and editor fields are injected by reflection. The
 * inbox helper builds SGActivity the same way, setting its fields and calling createListView then
 * handleNewIntent. shown reads the first view in its layout to tell whether a list, a message page
 * or an empty text is on screen.
 */
package com.calvotor.sdk.agent.push;

import static com.calvotor.sdk.TestSupport.await;
import static com.calvotor.sdk.TestSupport.call;
import static com.calvotor.sdk.TestSupport.field;
import static com.calvotor.sdk.TestSupport.server;
import static com.calvotor.sdk.TestSupport.set;
import static com.calvotor.sdk.TestSupport.startGame;
import static com.calvotor.sdk.TestSupport.takeBufferedEvents;
import static com.calvotor.sdk.TestSupport.whileServerRefuses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvotor.sdk.SdkTestRunner;
import com.calvotor.sdk.agent.SGAgent;
import com.calvotor.sdk.agent.handler.SGPushHandler;
import com.calvotor.sdk.agent.listener.SGPushListener;
import com.calvotor.sdk.util.SGSharedUtil;
import com.calvotor.sdk.util.SGSharedVars;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(SdkTestRunner.class)
public class SGPushServiceTest {

	/**
	 * Permissions the push setup checks for; granted in setUp so the manifest check passes unless
	 * a test takes one away.
	 */
	private static final String[] PERMISSIONS = { "com.google.android.c2dm.permission.RECEIVE",
			"android.permission.INTERNET", "android.permission.GET_ACCOUNTS", "android.permission.WAKE_LOCK",
			"android.permission.VIBRATE" };

	private Application app;

	private Activity activity;

	private SGSharedVars vars;

	private SharedPreferences prefs;

	private NotificationManager notifications;

	private final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();

	@Before
	public void setUp() {
		activity = startGame();
		app = RuntimeEnvironment.getApplication();
		vars = SGAgent.getSharedVars();
		// The same preferences are injected into the service and the inbox, so the test reads and
		// writes their data directly.
		prefs = app.getSharedPreferences("com.calvotor.anlytics", Context.MODE_PRIVATE);
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(app).grantPermissions(PERMISSIONS);
		SGPushService.setListener(new SGPushListener() {
			public void onRegistered() {
				heard.add("registered");
			}

			public void onRegistrationError(final String error) {
				heard.add("registration error " + error);
			}

			public void onPushMessageReceived(final Bundle extras) {
				heard.add("message " + extras.getString("m"));
			}
		});
	}

	@After
	public void tearDown() {
		// The listener is set on SGPushService itself, so it is cleared here to keep it from
		// outliving the test.
		SGPushService.setListener(null);
	}

	/** Runs the intent that SGPushService was started with, behind its onCreate's check. */
	private void runService() {
		// Takes the service intent queued by the receiver or the handler; it must target
		// SGPushService.
		final Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SGPushService.class.getName(), started.getComponent().getClassName());
		// get() without create() leaves onCreate unrun, so its preference fields are set by hand
		// below.
		final SGPushService service = Robolectric.buildService(SGPushService.class, started).get();
		set(service, "pref", prefs);
		set(service, "editor", prefs.edit());
		// Handles the intent on the test thread, so listener lines are already on heard when this
		// returns and poll needs no timeout.
		service.onHandleIntent(started);
	}

	/** GCM's part: sends the intent to the SDK's receiver, which hands it to SGPushService. */
	private void fromGcm(final Intent intent) {
		new SGPushReceiver().onReceive(app, intent);
		runService();
	}

	/** The game's push setup on a device not yet registered; GCM's REGISTER request is taken. */
	private void setUpPush() {
		new SGPushHandler(activity, "sender-1", "ol-key", vars);
		// Taking GCM's REGISTER intent off the started-services queue here leaves runService to
		// find the service a message starts.
		assertEquals("com.google.android.gsf", shadowOf(app).getNextStartedService().getPackage());
	}

	/**
	 * Builds a GCM message intent, leaving out any extra passed as null so tests can send messages
	 * missing text or type.
	 */
	private static Intent message(final String m, final String ty, final String t, final String cid) {
		final Intent intent = new Intent(SGPushHandler.INTENT_FROM_GCM_MESSAGE);
		for (final String[] extra : new String[][] { { "m", m }, { "ty", ty }, { "t", t }, { "cid", cid } }) {
			if (extra[1] != null) {
				intent.putExtra(extra[0], extra[1]);
			}
		}
		return intent;
	}

	@Test
	public void setupAsksGcmForAnIdOrRegistersAKnownIdAgain() throws Exception {
		// With no stored id, constructing the handler sends GCM a REGISTER request naming the
		// sender.
		new SGPushHandler(activity, "sender-1", "ol-key", vars);
		final Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals("sender-1", register.getStringExtra("sender"));
		// The app extra is a PendingIntent that must be immutable.
		assertTrue(((PendingIntent) register.getParcelableExtra("app")).isImmutable());
		assertEquals("ol-key", vars.getKey("sg_ol_appkey"));
		// Setup also stores the second key in the shared vars and turns sound and vibration on,
		// since both read true with false as the default.
		assertTrue(prefs.getBoolean("sg_push_sound", false) && prefs.getBoolean("sg_push_vibration", false));

		final String regId = "known-" + System.nanoTime();
		// With a regId already saved, the next setup starts SGPushService instead of asking GCM,
		// to register that id with the push server again.
		prefs.edit().putString("sg_push_regId", regId).commit();
		vars.storeKeyValue("mat_id", "player-push");
		new SGPushHandler(activity, "sender-1", "ol-key", vars);
		runService();
		assertEquals("registered", heard.poll());
		// The stored mat_id is sent as the registration's mid, and success sets
		// sg_push_registration.
		assertEquals("player-push", server().getJSONObject("registrations").getJSONObject(regId).getString("mid"));
		assertTrue(prefs.getBoolean("sg_push_registration", false));
	}

	@Test
	public void theManifestCheckRefusesAMissingPermissionOrActivity() throws Exception {
		// Denying GET_ACCOUNTS at runtime does not stop the next setup, so the check reads the
		// declared permissions, not the granted ones.
		shadowOf(app).denyPermissions("android.permission.GET_ACCOUNTS");
		new SGPushHandler(activity, "sender-1", "ol-key", vars);
		final PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		final String[] declared = info.requestedPermissions;
		// Drops VIBRATE from the permissions declared in the package info, which the setup then
		// refuses.
		info.requestedPermissions = Arrays.stream(declared).filter(p -> !p.endsWith(".VIBRATE")).toArray(String[]::new);
		try {
			new SGPushHandler(activity, "sender-1", "ol-key", vars);
			fail("accepted without VIBRATE");
		} catch (final IllegalStateException expected) {
			assertEquals("Application does not define permission android.permission.VIBRATE", expected.getMessage());
		}
		// Restores the declared list so the next failure can only come from the missing activity.
		info.requestedPermissions = declared;
		shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, SGActivity.class));
		try {
			new SGPushHandler(activity, "sender-1", "ol-key", vars);
			fail("accepted without SGActivity");
		} catch (final IllegalStateException expected) {
			assertTrue(expected.getMessage().contains("SGActivity"));
		}
	}

	@Test
	public void aRegistrationIdIsSentToThePushServerAndAnErrorIsReported() throws Exception {
		final String regId = "reg-" + System.nanoTime();
		// A model name with non-ASCII characters checks that the device name reaches the server
		// unchanged.
		ShadowBuild.setModel("Pixel Ünï 山");
		// A callback carrying an id saves it in prefs and registers it with the push server under
		// the device's Android id, the game id and the model as name.
		fromGcm(new Intent(SGPushHandler.INTENT_FROM_GCM_REGISTRATION_CALLBACK).putExtra("registration_id", regId));
		assertEquals("registered", heard.poll());
		assertEquals(regId, prefs.getString("sg_push_regId", ""));
		final JSONObject device = server().getJSONObject("registrations").getJSONObject(regId);
		assertEquals(SGSharedUtil.getAndroidId(app), device.getString("uid"));
		assertEquals("demo-game", device.getString("gameid"));
		assertEquals("Pixel Ünï 山", device.getString("name"));
		// An error extra is handed to onRegistrationError as it is.
		fromGcm(new Intent(SGPushHandler.INTENT_FROM_GCM_REGISTRATION_CALLBACK).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertEquals("registration error SERVICE_NOT_AVAILABLE", heard.poll());
		// When the push server refuses, the id is not recorded and the listener gets an error
		// instead of registered.
		whileServerRefuses(() -> {
			fromGcm(new Intent(SGPushHandler.INTENT_FROM_GCM_REGISTRATION_CALLBACK).putExtra("registration_id", "x"));
			assertTrue(heard.poll().startsWith("registration error Sega push registration incomplete"));
			assertFalse(server().getJSONObject("registrations").has("x"));
		});
	}

	@Test
	public void aRichMessageIsNotifiedSavedAndOpensTheInboxOnThatMessage() throws Exception {
		setUpPush();
		// Type 2 with a title and cid is notified, saved to the inbox and opens SGActivity on its
		// cid.
		fromGcm(message("Hello", "2", "News", "welcome").putExtra("p", "ol-hash"));
		assertEquals("message Hello", heard.poll());
		final Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// The notification title is not the message's t, News, which instead becomes the saved
		// entry's title.
		assertEquals("Calvotor Demo Game", shadowOf(notification).getContentTitle().toString());
		assertEquals("Hello", shadowOf(notification).getContentText().toString());
		// Sound and vibration were turned on at setup, so both default flags are set.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE,
				notification.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
		final Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SGActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("web", open.getStringExtra("action"));
		assertEquals("welcome", open.getStringExtra("cid"));
		final JSONObject saved = new JSONArray(prefs.getString("sg_push_pmsgs", "")).getJSONObject(0);
		assertEquals("News", saved.getString("title"));
		// Receiving the message also buffers a received event for metrics.
		assertEquals("sg_rp_message_received", takeBufferedEvents().getJSONObject(0).getString("e"));
	}

	@Test
	public void aPlainMessagesTapBroadcastsTheLogActionWhichLogsTheView() throws Exception {
		setUpPush();
		// Type 1 with no title or cid is notified but not saved to the inbox.
		fromGcm(message("Bonus", "1", null, null));
		final Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// Its tap sends a broadcast rather than opening an activity.
		assertTrue(shadowOf(notification.contentIntent).isBroadcastIntent());
		assertEquals("", prefs.getString("sg_push_pmsgs", ""));
		takeBufferedEvents();
		// The buffer was emptied of the receive event just before, so after sending and idling the
		// looper the only event is the view.
		notification.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("sg_np_viewed", takeBufferedEvents().getJSONObject(0).getString("e"));
	}

	@Test
	public void messagesWithoutTextOrTypeAreDroppedAndTheInboxKeepsFifty() throws Exception {
		// A message missing m or ty makes no notification and no listener call.
		fromGcm(message(null, "2", "t", "c"));
		fromGcm(message("text", null, "t", "c"));
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertTrue(heard.isEmpty());
		final JSONArray inbox = new JSONArray();
		// Fifty saved entries fill the inbox; ts values 1000 to 1049 mark their order.
		for (int i = 0; i < 50; i++) {
			inbox.put(new JSONObject().put("title", "old " + i).put("cid", "old-" + i).put("ts", 1000 + i));
		}
		prefs.edit().putString("sg_push_pmsgs", inbox.toString()).commit();
		// One more message still leaves 50 entries.
		fromGcm(message("Newest", "2", "Newest", "new"));
		final String kept = prefs.getString("sg_push_pmsgs", "");
		assertEquals(50, new JSONArray(kept).length());
		// The oldest, old-0, is dropped to make room, old-1 stays and the new cid is in.
		assertTrue(kept.contains("\"new\"") && !kept.contains("\"old-0\"") && kept.contains("\"old-1\""));
	}

	/** Opens the inbox on the intent, running what its onCreate runs after the signature check. */
	private SGActivity inbox(final String action, final String cid) throws Exception {
		// The action and cid extras decide what handleNewIntent shows.
		final Intent intent = new Intent(app, SGActivity.class).putExtra("action", action).putExtra("cid", cid);
		// get() without create() leaves onCreate unrun; the fields it would set are injected
		// instead.
		final SGActivity inbox = Robolectric.buildActivity(SGActivity.class, intent).get();
		set(inbox, "pref", prefs);
		set(inbox, "editor", prefs.edit());
		final RelativeLayout layout = new RelativeLayout(inbox);
		set(inbox, "layout", layout);
		// The same layout is the content view and the field that shown reads.
		inbox.setContentView(layout);
		call(inbox, "createListView");
		call(inbox, "handleNewIntent");
		return inbox;
	}

	/**
	 * First child of the activity's layout: a TextView when the inbox is empty, the ListView, or a
	 * WebView for an open message.
	 */
	private static Object shown(final SGActivity inbox) {
		return ((RelativeLayout) field(inbox, "layout")).getChildAt(0);
	}

	@Test
	public void theInboxListsNewestFirstShowsAMessageAndDeletesOnLongPress() throws Exception {
		// With no saved messages the load action shows a text instead of a list.
		assertEquals("Inbox is empty. There are no push messages",
				((TextView) shown(inbox("load", null))).getText().toString());
		prefs.edit().putString("sg_push_pmsgs", "[{\"title\":\"Old\",\"cid\":\"welcome\",\"ts\":1},"
				+ "{\"title\":\"New\",\"cid\":\"gone\",\"ts\":2}]").commit();
		final SGActivity inbox = inbox("load", null);
		final ListView list = (ListView) shown(inbox);
		// Saved oldest first by ts, the list shows them newest first: New, then Old.
		assertEquals("New", list.getAdapter().getItem(0));
		assertEquals("Old", list.getAdapter().getItem(1));
		// Clicking position 1, Old with cid welcome, loads its page; await polls because the
		// WebView appears later.
		list.performItemClick(null, 1, 1);
		await(() -> shown(inbox) instanceof WebView);
		assertTrue(shadowOf((WebView) shown(inbox)).getLastLoadDataWithBaseURL().data.contains("Welcome"));
		// Back puts the same ListView instance back in the layout.
		inbox.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertSame(list, shown(inbox));
		// A long press on position 0, New, opens a dialog whose negative button deletes it,
		// leaving only Old in prefs.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[{\"title\":\"Old\",\"cid\":\"welcome\",\"ts\":1}]", prefs.getString("sg_push_pmsgs", ""));
	}

	@Test
	public void aWebIntentOpensItsMessageOnceAndOfflineOrUnknownMessagesAlert() throws Exception {
		// A web intent opens its cid's page without a list click.
		final SGActivity inbox = inbox("web", "welcome");
		await(() -> shown(inbox) instanceof WebView);
		final Object page = shown(inbox);
		// The same web intent again leaves the same WebView in place, so a message already shown
		// is not opened twice.
		inbox.onNewIntent(new Intent(app, SGActivity.class).putExtra("action", "web").putExtra("cid", "welcome"));
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(page, shown(inbox));

		// An unknown cid brings an alert instead of a page.
		inbox.onNewIntent(new Intent(app, SGActivity.class).putExtra("action", "web").putExtra("cid", "unknown"));
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Unable to fetch push message content. Try again later",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, tapping a saved message alerts at once, so no await is needed.
		shadowOf(cm).setActiveNetworkInfo(null);
		prefs.edit().putString("sg_push_pmsgs", "[{\"title\":\"Old\",\"cid\":\"welcome\",\"ts\":1}]").commit();
		final ListView list = (ListView) shown(inbox("load", null));
		list.performItemClick(null, 0, 0);
		assertEquals("No network available, please try later.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
