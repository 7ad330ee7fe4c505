// Stand-in for Amazon GameCircle's AchievementsClient, used only to run the plug-in here (the game brings the real SDK).
package com.amazon.ags.api.achievements;

import android.app.Activity;

import com.amazon.ags.api.*;

import java.util.HashMap;
import java.util.Map;

public class AchievementsClient {
	private static final String KEY = "gamecircle.achievement.";
	private final Map<String, Float> progress = new HashMap<>(); // 0 to 100

	public AGResponseHandle<UpdateProgressResponse> updateProgress(String id, float percent, Activity activity) {
		ErrorCode error = check(id);
		if (error == null) {
			// Progress stays only in this object's map, so a new client starts at 0; GameCircle
			// keeps it on its service.
			progress.merge(id, percent, Math::max);
		}
		return new AGResponseHandle<>(new UpdateProgressResponse(error));
	}

	public AGResponseHandle<GetAchievementResponse> getAchievement(String id) {
		ErrorCode error = check(id);
		Achievement achievement = null;
		if (error == null) {
			String[] value = AmazonGamesClient.data(KEY + id).split("\\|");
			achievement = new Achievement(value[0], progress.getOrDefault(id, 0f), value.length > 1 && Boolean.parseBoolean(value[1].trim()));
		}
		return new AGResponseHandle<>(new GetAchievementResponse(error, achievement));
	}

	public AGResponseHandle<RequestResponse> resetAchievement(String id, Activity activity) {
		ErrorCode error = check(id);
		if (error == null) {
			progress.remove(id);
		}
		return new AGResponseHandle<>(new RequestResponse(error));
	}

	public AGResponseHandle<RequestResponse> resetAchievements(Activity activity) {
		ErrorCode error = AmazonGamesClient.check(AmazonGamesFeature.Achievements, null);
		if (error == null) {
			progress.clear();
		}
		return new AGResponseHandle<>(new RequestResponse(error));
	}

	public void showAchievementsOverlay() {
		// Only logs, unlike GameCircle, which opens its achievements overlay.
		AmazonGamesClient.log("would show the achievements overlay");
	}

	private static ErrorCode check(String id) {
		return AmazonGamesClient.check(AmazonGamesFeature.Achievements, KEY + id);
	}
}
