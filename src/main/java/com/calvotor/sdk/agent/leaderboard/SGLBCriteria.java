/*
 * Holds the parameters of a leaderboard query: board name, a direction flag, a start rank and a
 * row count. The setters enforce two limits: the count is capped at MAX_COUNT, and the start rank
 * stays -1 until a positive value is given.
 */
package com.calvotor.sdk.agent.leaderboard;

public class SGLBCriteria {
	public static long MAX_COUNT = 50;
	private String lbname;
	private boolean isHigher = true;
	private long startRank = -1;
	private long count = MAX_COUNT;
	
	public long getCount() {
		return count;
	}

	public String getLeaderboardName() {
		return lbname;
	}

	public long getStartRank() {
		return startRank;
	}

	public boolean isHigher() {
		return isHigher;
	}

	public void setCount(long count) {
		// Values above MAX_COUNT are clamped, so 80 becomes 50 with the default cap. Smaller
		// values, including zero or negatives, are stored as given.
		this.count = count > MAX_COUNT ? MAX_COUNT : count;
	}

	public void setIsHigher(boolean higher) {
		this.isHigher = higher;
	}

	public void setLeaderboardName(String name) {
		this.lbname = name;
	}

	public void setStartRank(long rank) {
		// Zero and negative ranks are ignored, so the field keeps its previous value, which is -1
		// if it was never set.
		if(rank>0)
			this.startRank = rank;
	}
}
