package com.calvotor.sdk.agent.listener;

import com.calvotor.sdk.agent.leaderboard.SGLeaderboard;
import com.calvotor.sdk.agent.leaderboard.SGPlayer;
import com.calvotor.sdk.agent.leaderboard.SGPlayerImage;

import java.util.List;

/**
 * Callbacks of the leaderboard calls. They run on the request's own thread.
 */
public interface SGLeaderboardListener {

	void onRecordScoreSuccess();

	void onError(String error);

	void onFetchLeaderboards(String eventName, List<SGLeaderboard> leaderboards);

	void onFetchFriendsScore(String eventName, List<SGPlayer> friends);

	void onFetchProfilePicture(String fbId, SGPlayerImage image, boolean success);
}
