/*
 * Calls the static AmazonGameCircleGlu entry points the way the game would. GameCircle data is fed
 * through storeData: the player alias, achievements as title|hidden, and leaderboards. Results
 * reach the game as UnitySendMessage lines in output(), which assertSent looks for. State that
 * outlasts a call sits in the "asocial" shared preferences. Init is expected to return once the
 * first Whispersync sync has ended, whether it succeeded or failed. host.settle() after each call
 * lets the posted answers run.
 */
package com.nordanix.plugins.asocial.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordanix.plugins.GameTestBase;

import org.junit.Test;

public class AmazonGameCircleGluTest extends GameTestBase {
	private static final String[] DATA = {"gamecircle.player=Hero", "gamecircle.achievement.a1=First|false",
			"gamecircle.achievement.hidden=Secret|true", "gamecircle.leaderboard.lb=Scores"};

	/**
	 * Data goes in first because AmazonGamesClient.initialize loads it when Init runs; the same
	 * holds for initReturns below.
	 */
	private void init(int features, String... data) throws Exception {
		storeData(data);
		AmazonGameCircleGlu.Init("Game", features);
		host.settle();
	}

	/** Init on a game thread of its own; whether it returned in time. */
	private boolean initReturns(String... data) throws Exception {
		storeData(data);
		// Running Init on its own thread turns a hang into a false return after 20 seconds instead
		// of a stuck test. Marking it daemon keeps a blocked thread from holding the JVM open.
		Thread game = new Thread(() -> AmazonGameCircleGlu.Init("Game", 7));
		game.setDaemon(true);
		game.start();
		game.join(20000);
		return !game.isAlive();
	}

	private void assertSent(String method, String message) {
		String line = "UnitySendMessage(Game, " + method + ", " + message + ")";
		assertTrue("no " + line, output().contains(line));
	}

	private SharedPreferences preferences() {
		return host.activity.getSharedPreferences("asocial", Context.MODE_PRIVATE);
	}

	@Test
	public void initAnswersServiceReadyAfterTheFirstSync() throws Exception {
		// HAS_DATA is false on a fresh install and is expected to be true once the first sync has
		// succeeded.
		assertFalse(preferences().getBoolean("HAS_DATA", false));
		init(7, DATA);
		assertSent("onAmazonGamesClientServiceReady", "true");
		assertTrue(output().contains("onGameUploadSuccess()\n"));
		// The upload has to finish before Init logs "After get...", which shows that Init waits
		// for the first sync.
		assertTrue(output().indexOf("onGameUploadSuccess()") < output().indexOf("After get..."));
		assertTrue(preferences().getBoolean("HAS_DATA", false));
	}

	@Test
	public void initReturnsWhenTheFirstSyncOrTheServiceFails() throws Exception {
		// The first run on this install takes the cloud save, which cannot be unpacked.
		assertTrue(initReturns("gamecircle.player=Hero", "gamecircle.cloudsave=old", "gamecircle.unpack.error=disk full"));
		assertTrue(output().contains("onNewGameData() unpacking failed: java.io.IOException: disk full"));
		// A status in the data makes initialize report the service as not ready; Init must still
		// return.
		assertTrue(initReturns("gamecircle.status=NOT_AUTHENTICATED"));
		assertTrue(output().contains("NOT_AUTHENTICATED"));
	}

	@Test
	public void syncStoresOrReusesTheDescriptionAndTakesTheStrategy() throws Exception {
		init(7, DATA);
		AmazonGameCircleGlu.Sync("Level 3", "AUTO_RESOLVE_TO_CLOUD");
		host.settle();
		assertEquals("Level 3", preferences().getString("PREVIOUS_SYNC_DESC", null));
		assertTrue(output().contains("onNewGameData()"));
		// An empty description makes the stored "Level 3" be reused, and a null strategy is
		// accepted.
		AmazonGameCircleGlu.Sync("", null);
		host.settle();
		assertTrue(output().contains("onAlreadySynchronized()"));
		// The second sync reused the stored description.
		assertEquals(3, output().split("progress sync: Level 3\n", -1).length);
		try {
			// Strategy names must match exactly, so lowercase is rejected with
			// IllegalArgumentException.
			AmazonGameCircleGlu.Sync("x", "auto_resolve_to_cloud");
			fail("strategy names are exact");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void requestRevertRevertsTheCloudSave() throws Exception {
		init(7, DATA);
		AmazonGameCircleGlu.RequestRevert();
		host.settle();
		assertTrue(output().contains("onRevertedGameData()"));
	}

	@Test
	public void getPlayerNameSendsAliasOrEmpty() throws Exception {
		init(7, DATA);
		AmazonGameCircleGlu.GetPlayerName();
		host.settle();
		assertSent("onGetPlayerNameComplete", "Hero");
		init(7);
		AmazonGameCircleGlu.GetPlayerName();
		host.settle();
		assertSent("onGetPlayerNameComplete", "");
	}

	@Test
	public void setPopUpLocationMapsCodesAndDefaultsToBottomLeft() throws Exception {
		init(7, DATA);
		// The expected mapping is 6 to TOP_RIGHT, 1 to BOTTOM_CENTER, and 0 to the BOTTOM_LEFT
		// default. The assertion checks only the order after the last TOP_RIGHT, since earlier
		// inits may have logged locations too.
		AmazonGameCircleGlu.SetPopUpLocation(6);
		AmazonGameCircleGlu.SetPopUpLocation(1);
		AmazonGameCircleGlu.SetPopUpLocation(0);
		String out = output();
		int top = out.lastIndexOf("TOP_RIGHT");
		assertTrue(top > 0 && out.indexOf("BOTTOM_CENTER", top) > top && out.indexOf("BOTTOM_LEFT", top) > top);
	}

	@Test
	public void achievementsKeepProgressAndAnswerUnity() throws Exception {
		init(7, DATA);
		// An unknown achievement answers a bare "false", with no ID, while a known one answers
		// "a1|true".
		AmazonGameCircleGlu.UpdateProgress("a1", 100f);
		AmazonGameCircleGlu.UpdateProgress("nope", 10f);
		AmazonGameCircleGlu.GetAchivementPercentileComplete("a1");
		AmazonGameCircleGlu.IsAchievementUnlocked("a1");
		AmazonGameCircleGlu.IsAchievementHidden("hidden");
		AmazonGameCircleGlu.ShowAchievementsOverlay();
		host.settle();
		assertSent("onUpdateProgressComplete", "a1|true");
		assertSent("onUpdateProgressComplete", "false");
		assertSent("onGetAchivementPercentileComplete", "100.0");
		assertSent("onAchievementUnlockedComplete", "true");
		assertSent("onAchievementHiddenComplete", "true");
		assertTrue(output().contains("achievements overlay"));

		AmazonGameCircleGlu.ResetAchievement("a1");
		AmazonGameCircleGlu.IsAchievementUnlocked("a1");
		AmazonGameCircleGlu.UpdateProgress("hidden", 100f);
		AmazonGameCircleGlu.ResetAchievements();
		AmazonGameCircleGlu.IsAchievementUnlocked("hidden");
		host.settle();
		assertTrue(output().contains("Achievement=a1 reset successfully"));
		assertTrue(output().contains("ResetAchievements() - onComplete() Success"));
		// Both unlocked queries after the resets answer false: "a1" after its own reset, and
		// "hidden" after resetting all achievements.
		assertEquals(2, output().split("onAchievementUnlockedComplete, false").length - 1);
	}

	@Test
	public void leaderboardsKeepScoresAndFilterByName() throws Exception {
		init(7, DATA);
		AmazonGameCircleGlu.SubmitScore("lb", 1200);
		AmazonGameCircleGlu.SubmitScore("nope", 1);
		AmazonGameCircleGlu.GetLBScore("lb", "GLOBAL_WEEK");
		AmazonGameCircleGlu.GetLBRank("lb", "FRIENDS_ALL_TIME");
		AmazonGameCircleGlu.ShowLeaderboardsOverlay();
		host.settle();
		assertSent("onSubmitScoreComplete", "lb|true");
		assertSent("onSubmitScoreComplete", "false");
		assertSent("onGetLBScoreComplete", "1200");
		// With a single submitted score on the board, the player's rank is 1.
		assertSent("onGetLBRankComplete", "1");
		assertTrue(output().contains("leaderboards overlay"));
		try {
			// A null filter name throws NullPointerException straight from the call instead of
			// being answered to the game.
			AmazonGameCircleGlu.GetLBScore("lb", null);
			fail("a null filter name throws");
		} catch (NullPointerException expected) {
		}
	}

	@Test
	public void initFeatureMaskSelectsFeatures() throws Exception {
		// 4: leaderboards alone; the first sync fails, which still ends Init.
		init(4, DATA);
		// Without Whispersync in the mask, AmazonGamesClient.check gives FEATURE_NOT_REQUESTED to
		// the sync.
		assertTrue(output().contains("onSynchronizeFailure(FEATURE_NOT_REQUESTED)"));
		AmazonGameCircleGlu.UpdateProgress("a1", 50f);
		AmazonGameCircleGlu.SubmitScore("lb", 5);
		host.settle();
		// Achievements were not requested, so progress answers "false", while leaderboards still
		// work.
		assertSent("onUpdateProgressComplete", "false");
		assertSent("onSubmitScoreComplete", "lb|true");
		// 3: Whispersync and achievements, no leaderboards.
		init(3, DATA);
		AmazonGameCircleGlu.UpdateProgress("a1", 50f);
		AmazonGameCircleGlu.SubmitScore("lb", 5);
		host.settle();
		assertSent("onUpdateProgressComplete", "a1|true");
		assertSent("onSubmitScoreComplete", "false");
	}
}
