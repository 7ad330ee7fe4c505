// Stand-in for Amazon GameCircle's GetPlayerScoreResponse, used only to run the plug-in here (the game brings the real SDK).
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.*;

public class GetPlayerScoreResponse extends RequestResponse {
	private final long score;
	private final int rank;

	public GetPlayerScoreResponse(ErrorCode error, long score, int rank) {
		super(error);
		this.score = score;
		this.rank = rank;
	}

	public long getScoreValue() {
		return score;
	}

	public int getRank() {
		return rank;
	}
}
