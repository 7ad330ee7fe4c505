// Stand-in for Amazon GameCircle's LeaderboardsClient, used only to run the plug-in here (the game brings the real SDK).
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.*;
import com.amazon.ags.constants.LeaderboardFilter;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {
	private final Map<String, Long> best = new HashMap<>(); // per leaderboard

	public AGResponseHandle<SubmitScoreResponse> submitScore(String id, long score) {
		ErrorCode error = check(id);
		if (error == null) {
			best.merge(id, score, Math::max);
		}
		return new AGResponseHandle<>(new SubmitScoreResponse(error));
	}

	// Only the local player: rank 1 once a score is kept, else rank and score -1.
	public AGResponseHandle<GetPlayerScoreResponse> getLocalPlayerScore(String id, LeaderboardFilter filter) {
		Long score = best.get(id);
		return new AGResponseHandle<>(new GetPlayerScoreResponse(check(id), score == null ? -1 : score, score == null ? -1 : 1));
	}

	public void showLeaderboardsOverlay() {
		AmazonGamesClient.log("would show the leaderboards overlay");
	}

	private static ErrorCode check(String id) {
		return AmazonGamesClient.check(AmazonGamesFeature.Leaderboards, "gamecircle.leaderboard." + id);
	}
}
