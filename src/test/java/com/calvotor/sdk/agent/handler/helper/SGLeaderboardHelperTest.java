/*
 * Robolectric tests for the leaderboard helper's static calls against the stub server. Scores are
 * recorded as different players by rewriting mat_id, fb_id and fb_realname in the shared vars
 * before each recordScore. Every result comes back through one listener that turns each callback
 * into a text line on the heard queue. Tests take lines with next, which waits up to 10 s, and
 * compare them whole, so the formats built by the listener and players are part of each assertion.
 * A fresh event name per test keeps each test's scores apart on the server.
 */
package com.calvotor.sdk.agent.handler.helper;

import static com.calvotor.sdk.TestSupport.server;
import static com.calvotor.sdk.TestSupport.startGame;
import static com.calvotor.sdk.TestSupport.whileServerRefuses;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.AndroidException;

import com.calvotor.sdk.SdkTestRunner;
import com.calvotor.sdk.agent.SGAgent;
import com.calvotor.sdk.agent.leaderboard.SGLBCriteria;
import com.calvotor.sdk.agent.leaderboard.SGLeaderboard;
import com.calvotor.sdk.agent.leaderboard.SGPlayer;
import com.calvotor.sdk.agent.leaderboard.SGPlayerImage;
import com.calvotor.sdk.agent.listener.SGLeaderboardListener;
import com.calvotor.sdk.lib.fb.Facebook;
import com.calvotor.sdk.util.SGSharedUtil;
import com.calvotor.sdk.util.SGSharedVars;
import com.calvotor.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(SdkTestRunner.class)
public class SGLeaderboardHelperTest {

	private Activity activity;

	private SGSharedVars vars;

	private Facebook facebook;

	private String event;

	/** What the listener heard, one line a call. */
	private final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();

	/**
	 * Each callback adds one line, so next returns them in callback order.
	 */
	private final SGLeaderboardListener listener = new SGLeaderboardListener() {
		public void onRecordScoreSuccess() {
			heard.add("recorded");
		}

		public void onError(final String error) {
			heard.add("error " + error);
		}

		public void onFetchLeaderboards(final String eventName, final List<SGLeaderboard> leaderboards) {
			final StringBuilder line = new StringBuilder("leaderboards");
			for (final SGLeaderboard leaderboard : leaderboards) {
				line.append(' ').append(leaderboard.getName()).append(players(leaderboard.getPlayers()));
			}
			heard.add(line.toString());
		}

		public void onFetchFriendsScore(final String eventName, final List<SGPlayer> friends) {
			heard.add("friends" + players(friends));
		}

		public void onFetchProfilePicture(final String fbId, final SGPlayerImage image, final boolean success) {
			// Shows image bytes 1 to 3 as text: a PNG file, whose signature has "PNG" there, reads
			// as PNG, and a cached file holding "-cached" reads as cac.
			heard.add("picture " + fbId + " " + success + " " + image.getWidth() + "x" + image.getHeight() + " "
					+ new String(image.getImage(), 1, 3));
		}
	};

	/**
	 * Formats each player as rank:score:name:fbId:metadata, copying the metadata into a TreeMap so
	 * keys print sorted, e.g. " 3:70:Name 1001:1001:{mode=pvp}".
	 */
	private static String players(final List<SGPlayer> players) {
		final StringBuilder line = new StringBuilder();
		for (final SGPlayer player : players) {
			line.append(" ").append(player.getRank()).append(':').append(player.getScore()).append(':')
					.append(player.getName()).append(':').append(player.getFbId()).append(':')
					.append(new TreeMap<String, String>(player.getMetadata()));
		}
		return line.toString();
	}

	@Before
	public void setUp() {
		activity = startGame();
		vars = SGAgent.getSharedVars();
		facebook = SGAgent.getIdentityHandler().getFbInstance();
		event = "event" + System.nanoTime();
	}

	/**
	 * Returns null when no callback arrives within 10 s, which then fails the assertion comparing
	 * it.
	 */
	private String next() throws InterruptedException {
		return heard.poll(10, TimeUnit.SECONDS);
	}

	/** Records a score as the given player, as that player's device would. */
	private void record(final String player, final String fbId, final long score, final Map<String, String> md)
			throws Exception {
		// The helper takes the player's identity from the shared vars, so storing these first
		// makes the score count as this player's, with the realname as its display name.
		vars.storeKeyValue("mat_id", player);
		vars.storeKeyValue("fb_id", fbId);
		vars.storeKeyValue("fb_realname", "Name " + fbId);
		// Waiting for the success line before returning makes scores reach the server one at a
		// time in call order.
		SGLeaderboardHelper.recordScore(vars, event, score, true, md, listener);
		assertEquals("recorded", next());
	}

	private void setOnline(final boolean online) {
		final ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means offline; going online restores the mobile network's info.
		shadowOf(cm).setActiveNetworkInfo(online ? cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) : null);
	}

	@Test
	public void aScoreRecordedOnlineIsKeptByTheServerAsThePlayersBest() throws Exception {
		record("p-a", "", 50, Collections.singletonMap("mode", "pvp"));
		// 40 after 50 leaves the stored best at 50, and the best score's metadata stays with it
		// although the lower score had none.
		record("p-a", "", 40, null);
		assertEquals(50, server().getJSONObject("scores").getJSONObject(event).getJSONObject("p-a").getLong("score"));
		assertEquals("pvp", server().getJSONObject("scores").getJSONObject(event).getJSONObject("p-a").getString("mode"));
	}

	private long serverScore(final String player) throws Exception {
		return server().getJSONObject("scores").getJSONObject(event).getJSONObject(player).getLong("score");
	}

	@Test
	public void offlineScoresAreSavedKeptAtTheBestAndLaterPostedAsTheirBoardRanks() throws Exception {
		// Recorded while online, so the server holds 20.
		record("p-off", "", 20, null);
		setOnline(false);
		// Offline, 10, 30 and 25 are saved locally instead, and still report success.
		record("p-off", "", 10, null);
		record("p-off", "", 30, null);
		record("p-off", "", 25, null);
		// Only one saved entry remains, holding the best of the three, 30; the server is
		// untouched.
		final JSONArray saved = new JSONArray(vars.getKey("sg_lb_scores"));
		assertEquals(1, saved.length());
		assertEquals("30", saved.getJSONObject(0).getString("sc"));
		assertEquals(20, serverScore("p-off"));
		setOnline(true);
		// postAllScores sends the saved scores in the background; the loop polls up to 500 times
		// 20 ms, about 10 s, until the server's value moves off 20.
		SGLeaderboardHelper.postAllScores(vars);
		for (int i = 0; i < 500 && serverScore("p-off") == 20; i++) {
			Thread.sleep(20);
		}
		assertEquals(30, serverScore("p-off"));
		// A successful post clears the saved list.
		assertEquals("", vars.getKey("sg_lb_scores"));
	}

	@Test
	public void leaderboardsComeRankedPerCriteria() throws Exception {
		record("p-1", "11", 100, Collections.singletonMap("mode", "pvp"));
		record("p-2", "12", 300, null);
		record("p-3", "13", 200, null);
		// top asks for two players in the default, highest-first order.
		final SGLBCriteria top = new SGLBCriteria();
		top.setLeaderboardName("top");
		top.setCount(2);
		final SGLBCriteria lowest = new SGLBCriteria();
		lowest.setLeaderboardName("lowest");
		// lowest reverses the order and starts at rank 2: ascending, 100, 200, 300 are ranks 1, 2,
		// 3, so it returns 200 then 300 with ranks 2 and 3.
		lowest.setIsHigher(false);
		lowest.setStartRank(2);
		SGLeaderboardHelper.getLeaderboards(vars, event, new SGLBCriteria[] { top, lowest }, true, listener);
		assertEquals("leaderboards top 1:300:Name 12:12:{} 2:200:Name 13:13:{} lowest 2:200:Name 13:13:{}"
				+ " 3:300:Name 12:12:{}", next());
	}

	@Test
	public void friendsScoresAreFilteredAndTheirPicturesDownloadedThenCached() throws Exception {
		final Map<String, String> pvp = Collections.singletonMap("mode", "pvp");
		final Map<String, String> iced = new TreeMap<String, String>(pvp);
		iced.put("map", "ice");
		record("p-ann", "1001", 70, pvp);
		record("p-bo", "1002", 90, iced);
		record("p-cy", "1003", 99, pvp);
		record("p-di", "1004", 95, null);
		record("p-stranger", "1009", 80, pvp);
		// The first map must match and the second must not: of the friends with mode=pvp, bo also
		// has map=ice and is dropped, and di has no pvp, so only ann is returned.
		SGLeaderboardHelper.getFriendsScore(activity, facebook, vars, event, true, 40, 30, pvp,
				Collections.singletonMap("map", "ice"), listener);
		// Ann keeps rank 3 here and in the next call, so dropping bo does not renumber the players
		// that remain.
		assertEquals("friends 3:70:Name 1001:1001:{mode=pvp}", next());
		assertEquals("picture 1001 true 40x30 PNG", next());

		// A file named fbId-WxH in the disk cache stands in for the next 40x30 fetch of 1001, so
		// its picture reads as cac instead of PNG.
		try (FileOutputStream out = new FileOutputStream(
				new File(SGLeaderboardHelper.getDiskCacheDir(activity), "1001-40x30"))) {
			out.write("-cached".getBytes());
		}
		SGLeaderboardHelper.getFriendsScore(activity, facebook, vars, event, true, 40, 30, pvp, null, listener);
		assertEquals("friends 2:90:Name 1002:1002:{map=ice, mode=pvp} 3:70:Name 1001:1001:{mode=pvp}", next());
		// The two picture callbacks may arrive in either order, so they are sorted before
		// comparing.
		final String[] pictures = { next(), next() };
		java.util.Arrays.sort(pictures);
		assertArrayEquals(new String[] { "picture 1001 true 40x30 cac", "picture 1002 true 40x30 PNG" }, pictures);

		final Map<String, String> both = new LinkedHashMap<String, String>();
		both.put("mode", "pvp");
		both.put("map", "ice");
		// As an include map, both pairs must match, so only bo, with mode=pvp and map=ice, is
		// returned.
		SGLeaderboardHelper.getFriendsScore(activity, facebook, vars, event, true, 40, 30, both, null, listener);
		assertEquals("friends 2:90:Name 1002:1002:{map=ice, mode=pvp}", next());
		assertEquals("picture 1002 true 40x30 PNG", next());
		final Map<String, String> neither = new LinkedHashMap<String, String>();
		neither.put("map", "ice");
		neither.put("mode", "pvp");
		// As an exclude map, one matching pair is enough: ann, with only mode=pvp, is dropped as
		// well as bo, and di, with no metadata, stays.
		SGLeaderboardHelper.getFriendsScore(activity, facebook, vars, event, true, 40, 30, null, neither, listener);
		assertEquals("friends 1:95:Name 1004:1004:{}", next());
		assertEquals("picture 1004 true 40x30 PNG", next());
	}

	@Test
	public void aPlayerWithoutFriendsWhoHaveTheGameGetsAnError() throws Exception {
		// Loads a login whose one listed friend does not count as a friend with the game, so the
		// helper reports an empty list; finally restores the 1001 login the other tests use.
		StubServer.load("{\"users\":{\"2001\":{\"name\":\"Lone\",\"installed\":true,\"friends\":[\"1003\"]}},"
				+ "\"login\":\"2001\"}");
		try {
			SGLeaderboardHelper.getFriendsScore(activity, facebook, vars, event, true, 40, 40, null, null, listener);
			assertEquals("error Acme get friends score failed. Friend list empty", next());
		} finally {
			StubServer.load("{\"login\":\"1001\"}");
		}
	}

	@Test
	public void aPictureIsFetchedForThePlayerOrByIdIntoTheCache() throws Exception {
		vars.storeKeyValue("fb_id", "1001");
		// A blank id, here one space, falls back to the fb_id stored in the shared vars, 1001.
		SGLeaderboardHelper.getFacebookPicture(activity, " ", facebook, vars, 20, 20, listener);
		assertEquals("picture 1001 true 20x20 PNG", next());
		SGLeaderboardHelper.getFacebookPicture(activity, "1002", facebook, vars, 20, 20, listener);
		assertEquals("picture 1002 true 20x20 PNG", next());
		// A downloaded picture is written to the cache as id-WxH.
		assertTrue(new File(SGLeaderboardHelper.getDiskCacheDir(activity), "1002-20x20").exists());
		// An id the stub does not know comes back through onError instead of a picture.
		SGLeaderboardHelper.getFacebookPicture(activity, "unknown", facebook, vars, 20, 20, listener);
		assertEquals("error Get facebook picture, failed fetching friend details , Error GraphMethodException", next());
	}

	@Test
	public void aRefusedScoreIsReportedAsABadRequest() throws Exception {
		// While the stub refuses, both calls report through onError; the two messages are spelled
		// differently, with a space and with an underscore, and are compared as they are.
		whileServerRefuses(() -> {
			SGLeaderboardHelper.recordScore(vars, event, 5, true, null, listener);
			assertEquals("error BAD REQUEST", next());
			SGLeaderboardHelper.getLeaderboards(vars, event, new SGLBCriteria[] { new SGLBCriteria() }, true, listener);
			assertEquals("error BAD_REQUEST", next());
		});
	}

	@Test
	public void validateScoreRefusesZeroAndScoresNotAboveTheLast() throws Exception {
		SGSharedUtil.validateScore("race", 10, vars);
		SGSharedUtil.validateScore("race", 11, vars);
		SGSharedUtil.validateScore("jump", 5, vars);
		// validateScore throws AndroidException for 0 and for any score not above the last
		// accepted one for that event: after 10 and 11 on race, 11 and 7 are refused, while jump
		// keeps its own last score, so its 5 passed.
		for (final long refused : new long[] { 0, 11, 7 }) {
			try {
				SGSharedUtil.validateScore("race", refused, vars);
				fail("accepted " + refused);
			} catch (final AndroidException expected) {
				// refused
			}
		}
	}
}
