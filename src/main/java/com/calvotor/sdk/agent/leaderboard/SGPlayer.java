/*
 * Mutable holder for one leaderboard row: an fbId, a display name, the row's rank and score, and a
 * string map of extra metadata. Every field starts at its Java default and is filled only through
 * the setters. Nothing checks the values or ties them to each other.
 */
package com.calvotor.sdk.agent.leaderboard;

import java.util.Map;

public class SGPlayer {
	private String fbId;
	private String name;
	private long rank;
	private long score;
	private Map<String, String> metadata;
	
	public String getFbId() {
		return fbId;
	}

	public Map<String, String> getMetadata() {
		return metadata;
	}

	public String getName() {
		return name;
	}

	public long getRank() {
		return rank;
	}

	public long getScore() {
		return score;
	}

	public void setFbId(String fbId) {
		this.fbId = fbId;
	}

	public void setMetadata(Map<String, String> metadata) {
		// The map reference is stored as passed, so a caller that changes its map afterwards also
		// changes what getMetadata returns.
		this.metadata = metadata;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRank(long rank) {
		this.rank = rank;
	}

	public void setScore(long score) {
		this.score = score;
	}
}
