/*
 * Drives the identity handler and SGIdentityHelper against the stub server. It covers anonymous
 * and external ids, email register and login, logout, account calls, server refusals, the
 * validators, Facebook sign-on, opt-out and the web screens' links. Each test gets a new
 * ANDROID_ID from startGame, and every test shares one stub server, so emails carry nanoTime to
 * stay unique. Callbacks come on request threads and are queued in heard, where next waits for
 * them. Screens stop at their signature check, so tests reach the dialog's fields and setup method
 * by reflection.
 */
package com.calvotor.sdk.agent.handler;

import static com.calvotor.sdk.TestSupport.await;
import static com.calvotor.sdk.TestSupport.awaitSignatureRefusal;
import static com.calvotor.sdk.TestSupport.call;
import static com.calvotor.sdk.TestSupport.field;
import static com.calvotor.sdk.TestSupport.server;
import static com.calvotor.sdk.TestSupport.startGame;
import static com.calvotor.sdk.TestSupport.takeBufferedEvents;
import static com.calvotor.sdk.TestSupport.whileServerRefuses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import com.calvotor.sdk.SdkTestRunner;
import com.calvotor.sdk.agent.SGAgent;
import com.calvotor.sdk.agent.handler.helper.SGIdentityHelper;
import com.calvotor.sdk.agent.handler.web.SGDialog;
import com.calvotor.sdk.agent.listener.SGAuthenticationListener;
import com.calvotor.sdk.agent.listener.SGWebLoginListener;
import com.calvotor.sdk.util.SGSharedUtil;
import com.calvotor.sdk.util.SGSharedVars;
import com.calvotor.stub.StubServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(SdkTestRunner.class)
public class SGIdentityHandlerTest {

	/**
	 * These fields are set in setUp before each test; device is the ANDROID_ID that startGame
	 * wrote, passed to each helper call that takes one.
	 */
	private Activity activity;

	private SGIdentityHandler identity;

	private SGSharedVars vars;

	private String device;

	/** What the listeners heard, one line a call. */
	private final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();

	/**
	 * One object serves both listener interfaces, and both error callbacks add the same "error "
	 * prefix, so checks read alike whichever path reported.
	 */
	private final Listener listener = new Listener();

	private class Listener implements SGAuthenticationListener, SGWebLoginListener {
		public void onLoginSuccess() {
			heard.add("success");
		}

		public void onError(final String error) {
			heard.add("error " + error);
		}

		public void onLoginError(final String error) {
			heard.add("error " + error);
		}

		public void onResetPassword() {
			heard.add("reset");
		}

		public void onResendVerificationEmail() {
			heard.add("resent");
		}

		public void onUpdateProfile() {
			heard.add("updated");
		}

		public void onDeviceFirstSeen(final Date date) {
			// Only month, day and year are formatted, so a check against today compares by day,
			// not by time.
			heard.add("first seen " + new SimpleDateFormat("MM/dd/yyyy").format(date));
		}
	}

	@Before
	public void setUp() {
		activity = startGame();
		identity = SGAgent.getIdentityHandler();
		vars = SGAgent.getSharedVars();
		device = SGSharedUtil.getAndroidId(activity);
	}

	/**
	 * Returns null after ten seconds, so a missing callback fails as a mismatch against null
	 * instead of hanging.
	 */
	private String next() throws InterruptedException {
		return heard.poll(10, TimeUnit.SECONDS);
	}

	/** A password with the characters that a form body reserves. */
	private static final String PASSWORD = "s&cr+t %25=";

	/**
	 * Sends a non-ASCII un, the reserved-character PASSWORD and a comma-separated topic list, and
	 * returns the first line heard.
	 */
	private String register(final String email) throws Exception {
		final JSONObject user = new JSONObject().put("email", email).put("pd", PASSWORD).put("un", "Ann Plåyer 安")
				.put("an", "annie").put("dob", "1/2/1990").put("subTopicList", "news,offers");
		SGSharedUtil.validateSegaRegistrationParams(user);
		SGIdentityHelper.segaRegister(user, device, listener, vars);
		return next();
	}

	@Test
	public void anAnonymousPlayerAndAnExternalPlayerGetTheirIds() throws Exception {
		// The id arrives asynchronously; await idles the main looper while polling mat_id.
		identity.handleAnonymousUser(listener);
		await(() -> vars.getKey("mat_id").length() > 0);
		// The server records the external uid in its ids map, and the handler stores the returned
		// id as mat_id and the uid itself under fb_id.
		identity.logplayerUid("player-7", null);
		await(() -> server().optJSONObject("ids").has("player-7"));
		final String playerId = server().optJSONObject("ids").optString("player-7");
		await(() -> vars.getKey("mat_id").equals(playerId));
		assertEquals("player-7", vars.getKey("fb_id"));
	}

	@Test
	public void registerThenLoginByEmailStoreTheAccountsIdAndToken() throws Exception {
		// The '+' is another character that a form body reserves.
		final String email = "reg+" + System.nanoTime() + "@example.com";
		assertEquals("success", register(email));
		final JSONObject account = server().getJSONObject("accounts").getJSONObject(email);
		// The server kept PASSWORD exactly, so &, +, % and = survived the request's encoding; the
		// topics arrive split into a two-element array.
		assertEquals(PASSWORD, account.getString("pd"));
		assertEquals("Ann Plåyer 安", account.getString("real_name"));
		assertEquals("[\"news\",\"offers\"]", account.getJSONArray("topics").toString());
		assertEquals(account.getString("mid"), vars.getKey("mat_id"));
		// The keys are cleared so that the values checked after login come from the login answer
		// and not from registration.
		vars.removeKeys(java.util.Arrays.asList("mat_id", "token"));
		SGSharedUtil.validateSegaIDParams(email, PASSWORD);
		SGIdentityHelper.segaLogin(email, PASSWORD, listener, device, vars);
		assertEquals("success", next());
		assertEquals(account.getString("mid"), vars.getKey("mat_id"));
		assertEquals("annie", vars.getKey("avatar_name"));
		// The locally stored token must be one of the server's live tokens.
		assertTrue(server().getJSONObject("tokens").has(vars.getKey("token")));
	}

	@Test
	public void logoutEndsTheTokenClearsTheKeysAndTheFacebookSessionAndFetchesANewId() throws Exception {
		register("out" + System.nanoTime() + "@example.com");
		final String token = vars.getKey("token");
		final String oldId = vars.getKey("mat_id");
		// fb_id and the facebook-session file are set so that logout has each of them to clear.
		vars.storeKeyValue("fb_id", "1001");
		activity.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit().putString("access_token", "t")
				.commit();
		identity.logout(activity);
		// Logout is asynchronous; the server's dropping the token shows the request went through.
		await(() -> !server().optJSONObject("tokens").has(token));
		await(() -> vars.getKey("mat_id").length() > 0);
		// Logout fetches a fresh id, so mat_id is set again but differs from the registered one.
		assertNotEquals(oldId, vars.getKey("mat_id"));
		assertFalse(vars.isKeyPresent("fb_id") || vars.isKeyPresent("token"));
		assertFalse(identity.isLoggedinWithFB());
		assertTrue(activity.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	@Test
	public void passwordVerificationProfileAndFirstSeenAnswerTheListener() throws Exception {
		final String email = "acct" + System.nanoTime() + "@example.com";
		register(email);
		// Each call answers through its own callback, taken from heard one at a time in order.
		SGIdentityHelper.forgotPassword(email, vars, listener);
		assertEquals("reset", next());
		SGIdentityHelper.resendVerificationEmail(email, device, vars, listener);
		assertEquals("resent", next());
		SGIdentityHelper.updateSegaProfile("champion", device, vars, listener);
		assertEquals("updated", next());
		// The update changed the account's avatar_name on the server, not only the callback.
		assertEquals("champion", server().getJSONObject("accounts").getJSONObject(email).getString("avatar_name"));
		SGIdentityHelper.getDeviceFirstSeenDate(device, vars, listener);
		// The device id is new in this test, so the server reports today as its first-seen date.
		assertEquals("first seen " + new SimpleDateFormat("MM/dd/yyyy").format(new Date()), next());
	}

	@Test
	public void theServersRefusalsComeBackThroughOnError() throws Exception {
		final String email = "taken" + System.nanoTime() + "@example.com";
		register(email);
		// A second registration of the same email returns the server's message through onError.
		assertEquals("error Email already registered", register(email));
		SGIdentityHelper.segaLogin(email, "wrong", listener, device, vars);
		assertEquals("error Invalid email or password", next());
		SGIdentityHelper.forgotPassword("nobody@example.com", vars, listener);
		assertEquals("error Unknown email", next());
		SGIdentityHelper.resendVerificationEmail("nobody@example.com", device, vars, listener);
		assertEquals("error Unknown email", next());
		// A mat_id the server doesn't know makes the profile update fail.
		vars.storeKeyValue("mat_id", "unknown-player");
		SGIdentityHelper.updateSegaProfile("x", device, vars, listener);
		assertEquals("error Unknown player", next());
		// The finally block in whileServerRefuses restores the right key even if the assertion
		// fails, so later tests on the shared server are not refused.
		whileServerRefuses(() -> {
			SGIdentityHelper.forgotPassword(email, vars, listener);
			assertEquals("error Failed to request password reset; Invalid server response.", next());
		});
	}

	@Test
	public void theValidatorsRefuseBadInput() throws Exception {
		// In order: null email, blank email, no '@', no dot after '@', null password, blank
		// password; each must throw.
		final String[][] refused = { { null, "pd" }, { " ", "pd" }, { "no-at-sign", "pd" }, { "a@nodot", "pd" },
				{ "a@b.com", null }, { "a@b.com", " " } };
		for (final String[] input : refused) {
			try {
				SGSharedUtil.validateSegaIDParams(input[0], input[1]);
				// fail throws an AssertionError, which is not a RuntimeException, so the catch
				// below doesn't swallow an accepted input.
				fail("accepted " + input[0] + " " + input[1]);
			} catch (final RuntimeException expected) {
				// refused
			}
		}
		// In order: empty object, no dob or un, a dob of 13/01/1990, and a blank un; each must
		// throw.
		for (final String json : new String[] { "{}", "{\"email\":\"a@b.com\",\"pd\":\"p\"}",
				"{\"email\":\"a@b.com\",\"pd\":\"p\",\"dob\":\"13/01/1990\"}",
				"{\"email\":\"a@b.com\",\"pd\":\"p\",\"dob\":\"01/01/1990\",\"un\":\" \"}" }) {
			try {
				SGSharedUtil.validateSegaRegistrationParams(new JSONObject(json));
				fail("accepted " + json);
			} catch (final RuntimeException expected) {
				// refused
			}
		}
	}

	@Test
	public void facebookSignOnForTheAccountStoresTheGraphUserAndLogsIn() throws Exception {
		// The cast picks the account overload; the stub's login value "1001" is the signed-in user
		// whose graph fields are stored.
		identity.doSingleSignOnToFB(activity, (SGAuthenticationListener) listener, new String[] { "user_friends" });
		// await idles the main looper while it waits, which next alone does not.
		await(() -> heard.size() > 0);
		assertEquals("success", next());
		assertEquals("1001", vars.getKey("fb_id"));
		assertEquals("ann@example.com", vars.getKey("fb_email"));
		assertEquals("Ann Player", vars.getKey("fb_realname"));
		assertEquals("01/02/1990", vars.getKey("fb_dob"));
		assertEquals(server().getJSONObject("ids").getString("1001"), vars.getKey("mat_id"));
		assertTrue(vars.getKey("token").length() > 0);
		// A login of "nobody" means no signed-in user; the finally block restores "1001" for the
		// tests that follow.
		StubServer.load("{\"login\":\"nobody\"}");
		try {
			identity.doSingleSignOnToFB(activity, (SGAuthenticationListener) listener, null);
			await(() -> heard.size() > 0);
			assertEquals("error Sega ID login with FB failed No user signed in", next());
		} finally {
			StubServer.load("{\"login\":\"1001\"}");
		}
	}

	@Test
	public void facebookLoginFromTheWebScreenGetsTheIdAndShowsTheSuccessPage() throws Exception {
		// The web-login overload shows a success dialog instead of calling onLoginSuccess, then
		// fetches the id.
		identity.doSingleSignOnToFB(activity, (SGWebLoginListener) listener, null);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("You are logged in with Facebook",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		await(() -> vars.getKey("mat_id").length() > 0);
		assertEquals(server().getJSONObject("ids").getString("1001"), vars.getKey("mat_id"));
		assertEquals("1001", vars.getKey("fb_id"));
	}

	@Test
	public void optOutAndFrequencyAreKeptAsWritten() throws Exception {
		assertTrue(identity.isFBSessionAvailable());
		vars.storeKeyValue("fb_id", "1001");
		vars.storeKeyValue("mat_id", "old");
		assertTrue(identity.isLoggedinWithFB());
		// Opting out ends the Facebook login state even though fb_id is still stored.
		identity.setOptOut();
		assertTrue(identity.isOptOut());
		assertFalse(identity.isLoggedinWithFB());
		await(() -> vars.getKey("mat_id").length() > 0);
		identity.clearOptOut();
		assertFalse(identity.isOptOut());
		identity.setFrequency(5);
		// After 5 and then 0, the stored frequency stays 5: the zero does not replace it. Mode 0
		// is MODE_PRIVATE.
		identity.setFrequency(0);
		assertEquals(5, activity.getSharedPreferences("com.calvotor.anlytics", 0).getInt("frequency", -1));
	}

	@Test
	public void theLoginScreenIsRefusedOfflineAndOnlineIsMadeOnTheLoginOrLogoutPage() throws Exception {
		final ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		final android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network simulates being offline; the saved network is restored afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		identity.checkAndShowSegaIdScreen(activity, true, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No network available, please try later.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(cm).setActiveNetworkInfo(network);
		identity.checkAndShowSegaIdScreen(activity, true, null);
		// Online, the dialog is made, and its url ends in /in when no fb_id is stored and in /out
		// once fb_id is stored.
		awaitSignatureRefusal();
		assertTrue(((String) field(ShadowDialog.getLatestDialog(), "url")).endsWith("/in"));
		vars.storeKeyValue("fb_id", "1001");
		identity.checkAndShowSegaIdScreen(activity, true, null);
		awaitSignatureRefusal();
		assertTrue(((String) field(ShadowDialog.getLatestDialog(), "url")).endsWith("/out"));
	}

	/** Shows the login screen and gives the web view that onCreate makes behind its check. */
	private WebView loginScreen() throws Exception {
		// The signature refusal leaves onCreate's later setup undone, so prepareSGScreenDialog is
		// run by reflection to build the web view.
		identity.checkAndShowSegaIdScreen(activity, true, null);
		awaitSignatureRefusal();
		call(ShadowDialog.getLatestDialog(), "prepareSGScreenDialog");
		return (WebView) field(ShadowDialog.getLatestDialog(), "mwebView");
	}

	private void click(final WebView page, final String link) {
		// True means the client handled the link itself instead of loading it in the page.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
	}

	@Test
	public void theLoginScreensLinksSaveTheChoiceSignOnLogOutAndLog() throws Exception {
		WebView page = loginScreen();
		click(page, "http://pages.portal.example/login/optout");
		assertTrue(identity.isOptOut());
		await(() -> "1001".equals(vars.getKey("fb_id")));
		// takeBufferedEvents empties the buffer, so index 0 is the event from this click alone;
		// its "p" holds a JSON string.
		assertEquals("{\"LOGIN_OptedOut\":\"\"}", takeBufferedEvents().getJSONObject(0).getString("p"));
		// The dialog reference is cleared once the link is handled.
		assertNull(field(identity, "dialogBox"));

		page = loginScreen();
		click(page, "http://pages.portal.example/cancel/notoptout");
		assertFalse(identity.isOptOut());
		assertEquals("Cancel_NotOptedOut", takeBufferedEvents().getJSONObject(0).getJSONObject("p").keys().next());

		page = loginScreen();
		final String before = vars.getKey("mat_id");
		// The logout link drops the Facebook login and fetches a new id that differs from before.
		click(page, "http://pages.portal.example/logout");
		assertFalse(identity.isLoggedinWithFB());
		await(() -> vars.getKey("mat_id").length() > 0 && !vars.getKey("mat_id").equals(before));

		page = loginScreen();
		click(page, "http://pages.portal.example/cancel");
		// The plain cancel link logs an event named LOGOUT_Screen.
		assertEquals("LOGOUT_Screen", takeBufferedEvents().getJSONObject(0).getString("e"));
	}

	@Test
	public void moreGamesPaintsInstalledTilesAndFollowsTheTilesLinks() throws Exception {
		identity.showMoreGames(activity);
		awaitSignatureRefusal();
		final SGDialog dialog = (SGDialog) ShadowDialog.getLatestDialog();
		// The dialog loads the more-games url that the helper builds.
		assertEquals(SGIdentityHelper.getMoreGamesUrl(vars, activity), field(dialog, "url"));
		call(dialog, "prepareSGScreenDialog");
		final WebView page = (WebView) field(dialog, "mwebView");
		// Finishing the page makes the client ask it for package names. The page's segagameids
		// link then gets back a map with 1 for an installed package and 0 otherwise, and the test
		// app's own package counts as installed.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		assertEquals("javascript:getPackageNames()", shadowOf(page).getLastLoadedUrl());
		click(page, "http://mmp.example/segagameids/[\"com.calvotor.sdk\",\"com.not.installed\"]");
		// The paint call lands only after the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:paintGameTiles({\"com.calvotor.sdk\":1,\"com.not.installed\":0})",
				shadowOf(page).getLastLoadedUrl());

		click(page, "https://play.google.com/store/apps/details?id=com.other.game");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.other.game", started.getDataString());
		// The text after SG_EVENT_VIDEO/ becomes the data of the started activity.
		click(page, "http://mmp.example/SG_EVENT_VIDEO/http://video.example/trailer.mp4");
		started = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://video.example/trailer.mp4", started.getDataString());
		// Each entry in the SG_EVENTS array is logged, and its value becomes the event's "p".
		click(page, "http://mmp.example/SG_EVENTS/[{\"event\":\"tile_tap\",\"value\":\"game-2\"}]");
		assertEquals("game-2", takeBufferedEvents().getJSONObject(0).getString("p"));

		final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.other.game");
		final android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "com.other.game";
		info.activityInfo.name = "com.other.game.Main";
		// A launcher activity is registered for the package so that the segagameurl link can
		// resolve and start it.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launch, info);
		click(page, "http://mmp.example/segagameurl/com.other.game");
		assertEquals("com.other.game.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
