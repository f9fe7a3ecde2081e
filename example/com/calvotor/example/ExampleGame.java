/*
 * Plays one pass of a game against the SDK. onCreate starts the SDK and push, and onStart opens a
 * metrics session and registers a new account. Each success callback then starts the next step: a
 * recorded score leads to a leaderboard fetch, and the fetch prints the boards and ends the
 * activity. Any onError prints the error and ends the activity too. Callbacks arrive on the
 * request's own thread, so ending goes through runOnUiThread. onStop closes the session.
 */
package com.calvotor.example;

import android.app.Activity;
import android.os.Bundle;

import com.calvotor.sdk.agent.SGAgent;
import com.calvotor.sdk.agent.handler.SGPushHandler;
import com.calvotor.sdk.agent.handler.helper.SGIdentityHelper;
import com.calvotor.sdk.agent.handler.helper.SGLeaderboardHelper;
import com.calvotor.sdk.agent.leaderboard.SGLBCriteria;
import com.calvotor.sdk.agent.leaderboard.SGLeaderboard;
import com.calvotor.sdk.agent.leaderboard.SGPlayer;
import com.calvotor.sdk.agent.leaderboard.SGPlayerImage;
import com.calvotor.sdk.agent.listener.SGAuthenticationListener;
import com.calvotor.sdk.agent.listener.SGLeaderboardListener;
import com.calvotor.sdk.util.SGSharedUtil;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game's part and no more: it starts the SDK, plays a session, registers the player by email,
 * records a score, fetches the leaderboard and sets up push, and prints what comes back.
 */
public class ExampleGame extends Activity implements SGAuthenticationListener, SGLeaderboardListener {

	/**
	 * One event name serves both the score record and the leaderboard fetch, so the fetched boards
	 * are the ones the recorded score went into.
	 */
	private static final String EVENT = "high_score";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any getter below, which return null until then; a second call in the
		// same application keeps the existing parts.
		SGAgent.init(this);
		// Reads getSharedVars, so it depends on init above; the handler object is not kept in a
		// field.
		new SGPushHandler(this, "example-sender", "example-ol-key", SGAgent.getSharedVars());
		System.out.println("push: set up; GCM asked for a registration id");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Started here and ended in onStop, so each visible period of the activity is one session.
		SGAgent.getMetricsHandler().startSession(this);
		SGAgent.logEvent("level_up", "3");
		try {
			// The nanoTime in the email gives each start a fresh address on the server; a repeated
			// email comes back through onError as already registered.
			final JSONObject player = new JSONObject().put("email", "player" + System.nanoTime() + "@example.com")
					.put("pd", "secret").put("un", "Example Player").put("an", "ace").put("dob", "04/05/1995");
			// A refused field throws a RuntimeException; only JSONException is caught below.
			SGSharedUtil.validateSegaRegistrationParams(player);
			// Answers on onLoginSuccess or onError, on the request's thread.
			SGIdentityHelper.segaRegister(player, SGSharedUtil.getAndroidId(this), this, SGAgent.getSharedVars());
		} catch (final JSONException e) {
			System.out.println("account: " + e);
		}
	}

	@Override
	protected void onStop() {
		// Ended before super.onStop; ExampleRun then idles the main looper so the batched events
		// can be sent.
		SGAgent.getMetricsHandler().endSession(this);
		super.onStop();
	}

	/**
	 * The answer's mat_id and avatar_name are stored before this callback runs, so getKey reads
	 * the new values, or "" for a key the answer lacked.
	 */
	public void onLoginSuccess() {
		System.out.println("account: registered as " + SGAgent.getSharedVars().getKey("avatar_name")
				+ ", player id " + SGAgent.getSharedVars().getKey("mat_id"));
		// Answers on onRecordScoreSuccess or onError.
		SGLeaderboardHelper.recordScore(SGAgent.getSharedVars(), EVENT, 4200, true,
				Collections.singletonMap("level", "3"), this);
	}

	/**
	 * The fetch runs only after the record succeeded, so the new score can appear in it.
	 */
	public void onRecordScoreSuccess() {
		System.out.println("leaderboard: score 4200 recorded");
		final SGLBCriteria top = new SGLBCriteria();
		top.setLeaderboardName("top five");
		top.setCount(5);
		// One criteria in the array, so one board is asked for.
		SGLeaderboardHelper.getLeaderboards(SGAgent.getSharedVars(), EVENT, new SGLBCriteria[] { top }, true, this);
	}

	public void onFetchLeaderboards(final String eventName, final List<SGLeaderboard> leaderboards) {
		for (final SGLeaderboard leaderboard : leaderboards) {
			System.out.println("leaderboard: " + leaderboard.getName());
			for (final SGPlayer player : leaderboard.getPlayers()) {
				System.out.println("  #" + player.getRank() + " " + player.getScore() + " " + player.getMetadata());
			}
		}
		// Ends the run; ExampleRun waits on isFinishing.
		done();
	}

	/**
	 * Both listener interfaces declare onError(String), so this one method serves both and ends
	 * the run on any failure.
	 */
	public void onError(final String error) {
		System.out.println("error: " + error);
		done();
	}

	/**
	 * Callbacks come on request threads, so finish is posted to the UI thread.
	 */
	private void done() {
		runOnUiThread(new Runnable() {
			public void run() {
				finish();
			}
		});
	}

	/**
	 * The remaining methods are required by the interfaces; this flow calls none of the helpers
	 * that answer them.
	 */
	public void onResetPassword() {
	}

	public void onResendVerificationEmail() {
	}

	public void onUpdateProfile() {
	}

	public void onDeviceFirstSeen(final Date date) {
	}

	public void onFetchFriendsScore(final String eventName, final List<SGPlayer> friends) {
	}

	public void onFetchProfilePicture(final String fbId, final SGPlayerImage image, final boolean success) {
	}
}
