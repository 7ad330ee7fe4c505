// Stand-in for Amazon GameCircle's AmazonGamesClient, used only to run the plug-in here (the game brings the real SDK).
package com.amazon.ags.api;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.profiles.ProfilesClient;
import com.amazon.ags.api.whispersync.WhisperSyncClient;

import java.util.EnumSet;
import java.util.Properties;

import stubdata.StubData;

public class AmazonGamesClient implements AmazonGames {
	private static AmazonGamesClient instance;
	private static Properties data;
	private static EnumSet<AmazonGamesFeature> features;
	private final AchievementsClient achievements = new AchievementsClient();
	private final LeaderboardsClient leaderboards = new LeaderboardsClient();
	private final WhisperSyncClient whisperSync = new WhisperSyncClient();

	// New clients each time, so progress, scores and the cloud save start afresh.
	public static AmazonGamesClient initialize(Application application, AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features) {
		data = StubData.load();
		AmazonGamesClient.features = features;
		instance = new AmazonGamesClient();
		// "gamecircle.status" names why the service cannot be reached, if it cannot.
		String status = data.getProperty("gamecircle.status");
		post(status == null ? callback::onServiceReady : () -> callback.onServiceNotReady(AmazonGamesStatus.valueOf(status)));
		return instance;
	}

	public static AmazonGamesClient getInstance() {
		return instance;
	}

	public AchievementsClient getAchievementsClient() {
		return achievements;
	}

	public LeaderboardsClient getLeaderboardsClient() {
		return leaderboards;
	}

	public ProfilesClient getProfilesClient() {
		return new ProfilesClient();
	}

	public WhisperSyncClient getWhisperSyncClient() {
		return whisperSync;
	}

	public void setPopUpLocation(PopUpLocation location) {
		log("pop-ups at " + location);
	}

	// Stand-in only: the error for a call needing this feature and data key (each may be null), else null.
	public static ErrorCode check(AmazonGamesFeature feature, String key) {
		if (feature != null && !features.contains(feature)) {
			return ErrorCode.FEATURE_NOT_REQUESTED;
		}
		if (data.getProperty("gamecircle.player") == null) {
			return ErrorCode.NO_PLAYER;
		}
		return key == null || data.containsKey(key) ? null : ErrorCode.UNKNOWN_ID;
	}

	public static String data(String key) {
		return data.getProperty(key);
	}

	public static void post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}

	public static void log(String message) {
		Log.i("GameCircleStandIn", message);
	}
}
