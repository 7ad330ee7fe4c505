/*
 * Bridges a Unity game to Amazon GameCircle. Static methods called from the game start the
 * service, sync saved game files through WhisperSync, update and query achievements and
 * leaderboards, and report results back by UnitySendMessage to the game object named in Init. Init
 * must run first, since it stores that object name and fills the client fields that the other
 * methods dereference. The sync and revert callbacks share the volatile mFutureComplete flag,
 * which Init spins on until the first sync settles. Every public method is void, so query results
 * reach the game later as messages.
 */
package com.nordanix.plugins.asocial.amazon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGames;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.RequestResponse;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.GetAchievementResponse;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.leaderboards.GetPlayerScoreResponse;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.leaderboards.SubmitScoreResponse;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.profiles.Player;
import com.amazon.ags.api.profiles.RequestPlayerProfileResponse;
import com.amazon.ags.api.whispersync.RevertMultiFileCallback;
import com.amazon.ags.api.whispersync.SynchronizeMultiFileCallback;
import com.amazon.ags.api.whispersync.SynchronizeMultiFileProgressRequest;
import com.amazon.ags.api.whispersync.SynchronizeMultiFileRequest;
import com.amazon.ags.api.whispersync.WhisperSyncClient;
import com.amazon.ags.constants.LeaderboardFilter;
import com.amazon.ags.constants.whispersync.ConflictStrategy;
import com.nordanix.plugins.asocial.ASocial;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.EnumSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class AmazonGameCircleGlu {
	/**
	 * Boolean set in the "asocial" preferences on the first Init; while it is absent, the startup
	 * sync resolves conflicts toward the cloud copy.
	 */
	private static final String SHAREDPREF_KEY_HAS_DATA = "HAS_DATA";
	/**
	 * Last non-empty description passed to Sync, reused when a later Sync call passes null or an
	 * empty string.
	 */
	private static final String SHAREDPREF_KEY_PREVIOUS_SYNC_DESC = "PREVIOUS_SYNC_DESC";
	
	/**
	 * Null until Init's UI-thread runnable has run; SetPopUpLocation and GetPlayerName dereference
	 * it without a check, so they need Init first.
	 */
	private static AmazonGames agsClient;
	/**
	 * acClient and lbClient are taken from agsClient in Init, and the achievement and leaderboard
	 * methods use them without a null check.
	 */
	private static AchievementsClient acClient;
	private static LeaderboardsClient lbClient;
	/**
	 * Target of every UnitySendMessage; each send is skipped while this or the current activity is
	 * null.
	 */
	private static String unityGameObject;
	
	/**
	 * Assigned only in onServiceReady, so Sync and RequestRevert do nothing until the service is
	 * ready.
	 */
	private static WhisperSyncClient whisperSync;
	/**
	 * Shared by the startup sync and every Sync call; each of its five callbacks sets
	 * mFutureComplete.
	 */
	private static SynchronizeMultiFileCallback whisperSyncCallback;
	/**
	 * volatile makes a write from a callback thread visible to the spin loop in Init; without it
	 * the loop could keep reading a stale false.
	 */
	private static volatile boolean mFutureComplete;
	
	/**
	 * supportedGCFeatures is a bit mask: 1 for WhisperSync, 2 for achievements, 4 for
	 * leaderboards. The call does not return until the startup sync reports an outcome or the
	 * service reports it is not ready.
	 */
	public static void Init(final String gameObjectName, final int supportedGCFeatures) {
		ASocial.Log("AmazonGameCircle.Init("+gameObjectName+","+supportedGCFeatures+")");
		
		// Reset so that a true value left by an earlier sync or revert cannot end the wait below
		// at once.
		mFutureComplete = false;
		final SharedPreferences sprefs = UnityPlayer.currentActivity.getSharedPreferences("asocial", Context.MODE_PRIVATE);
		// hasData is read before the flag is written, so it keeps the first-run value that
		// onServiceReady checks even though the stored flag is now true; commit writes
		// synchronously.
		boolean hasData = sprefs.getBoolean(SHAREDPREF_KEY_HAS_DATA, false);
		if(!hasData) {
	    	final SharedPreferences.Editor editor = sprefs.edit();
	    	editor.putBoolean(SHAREDPREF_KEY_HAS_DATA, true);
	    	editor.commit();
	    }
		
		// Stored before initialization starts so that onServiceReady can already message the game.
		unityGameObject = gameObjectName;

		// Every outcome, failures included, ends by setting mFutureComplete; a path that skipped
		// it would leave Init spinning.
		whisperSyncCallback = new SynchronizeMultiFileCallback() {
			public void onAlreadySynchronized() {
                ASocial.Log("onAlreadySynchronized()");
                mFutureComplete = true;
            }
			
            public void onConflictDeferral() {
            	ASocial.Log("onConflictDeferral()");
                mFutureComplete = true;
            }
            
            public void onGameUploadSuccess() {
            	ASocial.Log("onGameUploadSuccess()");
                mFutureComplete = true;
            }
            
            public void onSynchronizeFailure(final ErrorCode errorCode) {
                ASocial.Log("onSynchronizeFailure(" + errorCode + ")");
                mFutureComplete = true;
            }
            
            
            // The cloud holds newer data: it is unpacked into the game's files before the wait is
            // released, and an unpack IOException is logged, not rethrown.
            public void onNewGameData() {
            	ASocial.Log("onNewGameData()");
                try {
                	if (whisperSync != null)
                	{
                		whisperSync.unpackNewMultiFileGameData();
                		mFutureComplete = true;
                	}
                	else{
                		ASocial.Log("ERROR: WhisperSyncClient not initialized.");
                		mFutureComplete = true;
                	}
                } catch (final IOException e) {
                	ASocial.LogError("onNewGameData() unpacking failed: " + e);
                	if(ASocial.DEBUG) {
                		e.printStackTrace();
                	}
                	mFutureComplete = true;
                }
            }
        };

		// Wrapping the runnable in a FutureTask with a null result lets this thread wait for the
		// UI-thread run through get(), and an exception thrown inside the runnable comes back
		// there as ExecutionException.
		final FutureTask<?> task = new FutureTask<Object>(new Runnable() {
			@Override
			public void run() {
				// Default when no branch below matches, which for the low three bits means masks 0
				// and 1.
				EnumSet<AmazonGamesFeature> myGameFeatures = EnumSet.of(AmazonGamesFeature.Whispersync);
				// The branches test the three low bits in turn. For example, 6 (2|4) fails this
				// test on bit 1 and matches the next, giving achievements and leaderboards without
				// WhisperSync; 7 matches here and enables all three.
				if ((supportedGCFeatures & 1) == 1 && (supportedGCFeatures & 2) == 2 && (supportedGCFeatures & 4) == 4)
				{
					myGameFeatures = EnumSet.of(AmazonGamesFeature.Whispersync, AmazonGamesFeature.Achievements, AmazonGamesFeature.Leaderboards);
				}
				else if ((supportedGCFeatures & 1) != 1 && (supportedGCFeatures & 2) == 2 && (supportedGCFeatures & 4) == 4)
				{
					myGameFeatures = EnumSet.of(AmazonGamesFeature.Achievements, AmazonGamesFeature.Leaderboards);
				}
				else if ((supportedGCFeatures & 1) == 1 && (supportedGCFeatures & 2) == 2 && (supportedGCFeatures & 4) != 4)
				{
					myGameFeatures = EnumSet.of(AmazonGamesFeature.Whispersync, AmazonGamesFeature.Achievements);
				}
				else if ((supportedGCFeatures & 1) == 1 && (supportedGCFeatures & 2) != 2 && (supportedGCFeatures & 4) == 4)
				{
					myGameFeatures = EnumSet.of(AmazonGamesFeature.Whispersync, AmazonGamesFeature.Leaderboards);
				}
				else if ((supportedGCFeatures & 2) == 2 )
				{
					// With bit 2 set, only a mask whose low bits are exactly 2 gets this far;
					// likewise only 4 reaches the leaderboards-only branch below.
					myGameFeatures = EnumSet.of(AmazonGamesFeature.Achievements);
				}
				else if ((supportedGCFeatures & 4) == 4 )
				{
					myGameFeatures = EnumSet.of(AmazonGamesFeature.Leaderboards);
				}
				
				// The chosen features are registered here, and the service state is reported later
				// through one of the two callback methods.
				agsClient = AmazonGamesClient.initialize(UnityPlayer.currentActivity.getApplication(), new AmazonGamesCallback() {
					@Override
					public void onServiceReady() {
						ASocial.Log("onServiceReady()");

						if(UnityPlayer.currentActivity != null && unityGameObject != null) {
							UnityPlayer.UnitySendMessage(unityGameObject, "onAmazonGamesClientServiceReady", "true");
						}
						
						// whisperSync is assigned only here, which is what lets Sync and
						// RequestRevert act afterwards.
						whisperSync = AmazonGamesClient.getInstance().getWhisperSyncClient();
                        final SynchronizeMultiFileRequest syncRequest = new SynchronizeMultiFileRequest(whisperSyncCallback);
                        
                        // the client has not run before, so when the sync finishes it will resolve any conflicts with the cloud data.
                        if (!hasData)
                        {
                        	syncRequest.setConflictStrategy(ConflictStrategy.AUTO_RESOLVE_TO_CLOUD);
                        }
                        
                        if (whisperSync != null)
                        {
                            // This requests that the WhisperSyncClient synchronize the game state that is being stored
                            // in the cloud with the game's local data.
                            whisperSync.synchronize(syncRequest);
                        }
                        else {
                    		ASocial.Log("ERROR: WhisperSyncClient not initialized.");
                    		mFutureComplete = true;
                    	}
					}

					@Override
					public void onServiceNotReady(final AmazonGamesStatus reason) {
						// Only these four statuses are logged. Any status sets mFutureComplete,
						// since no sync follows.
						switch(reason) {
							case CANNOT_BIND:
								ASocial.Log("CANNOT_BIND");
								break;
							case CANNOT_AUTHORIZE:
								ASocial.Log("CANNOT_AUTHORIZE");
								break;
							case NOT_AUTHORIZED:
								ASocial.Log("NOT_AUTHORIZED");
								break;
							case NOT_AUTHENTICATED:
								ASocial.Log("NOT_AUTHENTICATED");
								break;
						}
						mFutureComplete = true;
					}
				}, myGameFeatures);

				acClient = agsClient.getAchievementsClient();
				lbClient = agsClient.getLeaderboardsClient();

				// Initial popup corner, the same corner getPopUpLocation falls back to;
				// SetPopUpLocation can change it later.
				agsClient.setPopUpLocation(PopUpLocation.BOTTOM_LEFT);
			}
		}, null);

		UnityPlayer.currentActivity.runOnUiThread(task);
		try {
			ASocial.Log("Before get...");
			// get() returns once the runnable has run on the UI thread, which only starts
			// GameCircle initialization. The spin that follows holds this caller until a sync or
			// revert callback sets mFutureComplete, or the service reports that it is not ready.
			task.get();
			// wait until the initial WhisperSync request has finished
			while(!mFutureComplete) {
				
			}
			ASocial.Log("After get...");
		} catch (final InterruptedException e) {
			// Both failures are only logged, and Init still returns to its caller.
			ASocial.LogError(e.toString());
		} catch (final ExecutionException e) {
			ASocial.LogError(e.toString());
		}
		
	}
	
	/**
	 * Uploads local progress through the shared callback. conflictStrategy must be null, empty or
	 * the exact name of a ConflictStrategy constant, because valueOf throws
	 * IllegalArgumentException for any other text. For example, Sync("", "") reuses the stored
	 * description and leaves the request's default strategy.
	 */
	public static void Sync(final String description, final String conflictStrategy)
	{
		ASocial.Log("AmazonGameCircle.Sync( " + description + ", " + conflictStrategy +" )");
		final SharedPreferences sprefs = UnityPlayer.currentActivity.getSharedPreferences("asocial", Context.MODE_PRIVATE);
		String desc = description;
		
		// A non-empty description is saved and used; otherwise the saved one is used, or none if
		// nothing has been saved.
		if (desc != null && !desc.equals("") )
		{
			// grab the description param and store
	    	final SharedPreferences.Editor editor = sprefs.edit();
	    	editor.putString(SHAREDPREF_KEY_PREVIOUS_SYNC_DESC, description);
	    	editor.commit();
		}
		else
		{
			// grab the stored description
			desc = sprefs.getString(SHAREDPREF_KEY_PREVIOUS_SYNC_DESC, null);
		}
		
		// Before onServiceReady has set whisperSync, nothing is sent, although a new description
		// has already been saved above.
		if (whisperSync != null && whisperSyncCallback != null )
        {
			final SynchronizeMultiFileProgressRequest syncRequest = new SynchronizeMultiFileProgressRequest(whisperSyncCallback);
            if (desc != null)
            {
                syncRequest.setDescription(desc);
            }
            if (conflictStrategy != null && !conflictStrategy.equals("") )
            {
            	syncRequest.setConflictStrategy(ConflictStrategy.valueOf(conflictStrategy));
            }
            
            whisperSync.synchronizeProgress(syncRequest);
        }
	}
	
	/**
	 * Asks WhisperSync to revert to earlier game data. Its outcomes are only logged and set
	 * mFutureComplete; nothing is sent to the game, and nothing happens before the service is
	 * ready.
	 */
	public static void RequestRevert()
	{
		ASocial.Log("AmazonGameCircle.RequestRevert()");
		if (whisperSync != null )
        {
			whisperSync.requestRevert(new RevertMultiFileCallback(){

				@Override
				public void onPlayerCancelled() {
					ASocial.Log("onPlayerCancelled()");
					mFutureComplete = true;					
				}

				@Override
				public void onRevertFailure(ErrorCode error) {
					ASocial.Log("onRevertFailure()");
					mFutureComplete = true;
				}

				@Override
				public void onRevertedGameData() {
					// Reverted data is unpacked into the game's files the same way onNewGameData
					// unpacks cloud data.
					ASocial.Log("onRevertedGameData()");
					try {
	                	if (whisperSync != null)
	                	{
	                		whisperSync.unpackNewMultiFileGameData();
	                		mFutureComplete = true;
	                	}
	                	else{
	                		ASocial.Log("ERROR: WhisperSyncClient not initialized.");
	                	}
	                } catch (final IOException e) {
	                	ASocial.LogError("onRevertedGameData() unpacking failed: " + e);
	                	if(ASocial.DEBUG) {
	                		e.printStackTrace();
	                	}
	                	mFutureComplete = true;
	                }
				}
				
			});
        }
		
	}
	
	/**
	 * Replies onGetPlayerNameComplete with the local player's alias, or with an empty string on
	 * failure, so the game gets an answer either way once unityGameObject is set.
	 */
	public static void GetPlayerName()
	{
		ASocial.Log("AmazonGameCircle.GetPlayerName()");
		agsClient.getProfilesClient().getLocalPlayerProfile().setCallback(new AGResponseCallback<RequestPlayerProfileResponse>() {
		
			@Override
			public void onComplete(final RequestPlayerProfileResponse result) {
			
				if (result.isError()) {
					ASocial.Log("AmazonGameCircle.GetPlayerName Failed!!!");				
					
					if(UnityPlayer.currentActivity != null && unityGameObject != null) {
						UnityPlayer.UnitySendMessage(unityGameObject, "onGetPlayerNameComplete", "");
					}
					
				} else {
					final Player p = result.getPlayer();
					ASocial.Log("AmazonGameCircle.GetPlayerName Success! Player Alias = " + p.getAlias());
					if(UnityPlayer.currentActivity != null && unityGameObject != null) {
						UnityPlayer.UnitySendMessage(unityGameObject, "onGetPlayerNameComplete", p.getAlias());
					}
				}
			}
		});
	}
	
	/**
	 * Maps 1 to 6 onto bottom center, left and right, then top center, left and right. For
	 * example, 5 gives TOP_LEFT, while 0, a negative number or 7 falls back to BOTTOM_LEFT.
	 */
	private static PopUpLocation getPopUpLocation(final int locationInt) {
		PopUpLocation location;
		
		switch(locationInt) {
			case 1:
				location = PopUpLocation.BOTTOM_CENTER;
				break;
			
			case 2:
				location = PopUpLocation.BOTTOM_LEFT;
				break;
				
			case 3:
				location = PopUpLocation.BOTTOM_RIGHT;
				break;
				
			case 4:
				location = PopUpLocation.TOP_CENTER;
				break;
				
			case 5:
				location = PopUpLocation.TOP_LEFT;
				break;
			
			case 6:
				location = PopUpLocation.TOP_RIGHT;
				break;
				
			default:
				location = PopUpLocation.BOTTOM_LEFT;		
		}
		
		return location;
	}
	
	/**
	 * Uses agsClient directly, so Init must have run.
	 */
	public static void SetPopUpLocation(final int location) {
		ASocial.Log("AmazonGameCircle.SetPopUpLocation("+location+")");
		
		agsClient.setPopUpLocation(getPopUpLocation(location));
	}
	
	/**
	 * On success the reply is the id, a bar and true, e.g. "ach_1|true"; on failure it is only
	 * "false", with no id.
	 */
	public static void UpdateProgress(final String achievementID, final float percentComplete) {
		ASocial.Log("AmazonGameCircle.UpdateProgress("+achievementID+","+percentComplete+")");
		
		acClient.updateProgress(achievementID, percentComplete, UnityPlayer.currentActivity).setCallback(new AGResponseCallback<UpdateProgressResponse>() {

			@Override
			public void onComplete(final UpdateProgressResponse result) {
				
				if(result.isError()) {
					ASocial.Log("AmazonGameCircle.UpdateProgress Failed!!!");
					if(UnityPlayer.currentActivity != null && unityGameObject != null) {
						UnityPlayer.UnitySendMessage(unityGameObject, "onUpdateProgressComplete", "false");
					}
				}
				else {
					ASocial.Log("AmazonGameCircle.UpdateProgress Success!!!");
					if(UnityPlayer.currentActivity != null && unityGameObject != null) {
						UnityPlayer.UnitySendMessage(unityGameObject, "onUpdateProgressComplete", ""+achievementID+"|true");
					}
				}
			}
		});
	}
	
	/**
	 * Opens GameCircle's achievements overlay through acClient, which Init must have set.
	 */
	public static void ShowAchievementsOverlay() {
		ASocial.Log("AmazonGameCircle.ShowAchievementsOverlay()");
		
		acClient.showAchievementsOverlay();
	}
	
	/**
	 * The result is only logged; the game receives no message.
	 */
	public static void ResetAchievement(final String achievementID)
	{
		ASocial.Log("AmazonGameCircle.ResetAchievement("+achievementID+")");
		acClient.resetAchievement(achievementID, UnityPlayer.currentActivity).setCallback(new AGResponseCallback<RequestResponse>() {

			@Override
			public void onComplete(final RequestResponse result) {
				
				if(result.isError()) {
					ASocial.Log("AmazonGameCircle.ResetAchievement()- onComplete() - Achievement="+achievementID+" reset Failed!!!");
				}
				else {
					ASocial.Log("AmazonGameCircle.ResetAchievement() - onComplete() - Achievement="+achievementID+" reset successfully!!!");
				}
			}
		});
	}
	
	/**
	 * Resets every achievement for the player; as with ResetAchievement, the result is only
	 * logged.
	 */
	public static void ResetAchievements()
	{
		ASocial.Log("AmazonGameCircle.ResetAchievements()");
		acClient.resetAchievements(UnityPlayer.currentActivity).setCallback(new AGResponseCallback<RequestResponse>() {
			
			@Override
			public void onComplete(final RequestResponse result) {
				
				if(result.isError()) {
					ASocial.Log("AmazonGameCircle.ResetAchievements() - onComplete() Failed!!!");
				}
				else {
					ASocial.Log("AmazonGameCircle.ResetAchievements() - onComplete() Success!!!");
				}
			}
		});
	}
	
	/**
	 * Replies onGetAchivementPercentileComplete with the achievement's progress as text. On error
	 * it only logs, so the game gets no reply.
	 */
	public static void GetAchivementPercentileComplete(final String achievementID)
	{
		ASocial.Log("AmazonGameCircle.GetAchivementPercentileComplete("+achievementID+")");
		acClient.getAchievement(achievementID).setCallback(new AGResponseCallback<GetAchievementResponse>() {
				
				@Override
				public void onComplete(final GetAchievementResponse result) {
					if(result.isError()) {
						ASocial.LogError("AmazonGameCircle.GetAchivementPercentileComplete Error tyring to getAchievement "+achievementID);
					} else {
						ASocial.Log("AmazonGameCircle.GetAchivementPercentileComplete found achievement " + result.getAchievement().getTitle());
						
						// send it to Unity
						if(UnityPlayer.currentActivity != null && unityGameObject != null) {
							String ret = result.getAchievement().getProgress() + "";
							UnityPlayer.UnitySendMessage(unityGameObject, "onGetAchivementPercentileComplete", ret);
						}
					}
				}
		});

	}
	
	/**
	 * Same lookup as GetAchivementPercentileComplete, but replies onAchievementHiddenComplete with
	 * "true" or "false".
	 */
	public static void IsAchievementHidden(final String achievementID)
	{
		ASocial.Log("AmazonGameCircle.IsAchievementHidden("+achievementID+")");
		acClient.getAchievement(achievementID).setCallback(new AGResponseCallback<GetAchievementResponse>() {
				
				@Override
				public void onComplete(final GetAchievementResponse result) {
					if(result.isError()) {
						ASocial.LogError("AmazonGameCircle.IsAchievementHidden Error tyring to getAchievement "+achievementID);
					} else {
						ASocial.Log("AmazonGameCircle.IsAchievementHidden found achievement " + result.getAchievement().getTitle());
						
						// send it to Unity
						if(UnityPlayer.currentActivity != null && unityGameObject != null) {
							String ret = result.getAchievement().isHidden() + "";
							UnityPlayer.UnitySendMessage(unityGameObject, "onAchievementHiddenComplete", ret);
						}
					}
				}
		});

	}
	
	/**
	 * Same lookup again, replying onAchievementUnlockedComplete with "true" or "false" for the
	 * unlocked state.
	 */
	public static void IsAchievementUnlocked(final String achievementID)
	{
		ASocial.Log("AmazonGameCircle.IsAchievementUnlocked("+achievementID+")");
		acClient.getAchievement(achievementID).setCallback(new AGResponseCallback<GetAchievementResponse>() {
				
				@Override
				public void onComplete(final GetAchievementResponse result) {
					if(result.isError()) {
						ASocial.LogError("AmazonGameCircle.IsAchievementUnlocked Error tyring to getAchievement "+achievementID);
					} else {
						ASocial.Log("AmazonGameCircle.IsAchievementUnlocked found achievement " + result.getAchievement().getTitle());
						
						// send it to Unity
						if(UnityPlayer.currentActivity != null && unityGameObject != null) {
							String ret = result.getAchievement().isUnlocked() + "";
							UnityPlayer.UnitySendMessage(unityGameObject, "onAchievementUnlockedComplete", ret);
						}
					}
				}
		});

	}
	
	/**
	 * Replies like UpdateProgress: the leaderboard id followed by "|true" on success, or just
	 * "false" on failure.
	 */
	public static void SubmitScore(final String leaderboardID, final long score) {
		ASocial.Log("AmazonGameCircle.SubmitScore("+leaderboardID+","+score+")");
		
		lbClient.submitScore(leaderboardID,score).setCallback(new AGResponseCallback<SubmitScoreResponse>() {
			

			@Override
			public void onComplete(final SubmitScoreResponse result) {
				
				if(result.isError()) {
					ASocial.Log("AmazonGameCircle.SubmitScore Failed!!!");
					if(UnityPlayer.currentActivity != null && unityGameObject != null) {
						UnityPlayer.UnitySendMessage(unityGameObject, "onSubmitScoreComplete", "false");
					}
				}
				else {
					ASocial.Log("AmazonGameCircle.SubmitScore Success!!!");
					if(UnityPlayer.currentActivity != null && unityGameObject != null) {
						UnityPlayer.UnitySendMessage(unityGameObject, "onSubmitScoreComplete", ""+leaderboardID+"|true");
					}
				}
			}
		});
	}
	
	/**
	 * Opens the leaderboards overlay through lbClient, which Init must have set.
	 */
	public static void ShowLeaderboardsOverlay() {
		ASocial.Log("AmazonGameCircle.ShowLeaderboardsOverlay()");
		
		lbClient.showLeaderboardsOverlay();
	}
	
	/**
	 * Matches exactly four case-sensitive names. Any other string yields null, which is passed on
	 * to getLocalPlayerScore, and a null argument throws NullPointerException at the first equals.
	 */
	private static LeaderboardFilter getFilter(final String lbFilter) {
		ASocial.Log("AmazonGameCircle.getFilter("+lbFilter+")");
		return (lbFilter.equals("FRIENDS_ALL_TIME")) ? LeaderboardFilter.FRIENDS_ALL_TIME : ((lbFilter.equals("GLOBAL_ALL_TIME")) ? LeaderboardFilter.GLOBAL_ALL_TIME : ((lbFilter.equals("GLOBAL_DAY")) ? LeaderboardFilter.GLOBAL_DAY : ((lbFilter.equals("GLOBAL_WEEK")) ? LeaderboardFilter.GLOBAL_WEEK : null)));
	}
	
	
	/**
	 * Replies onGetLBScoreComplete with the score value as text. Errors are only logged, with no
	 * reply to the game.
	 */
	public static void GetLBScore(final String leaderboardID, final String lbFilter) {
		ASocial.Log("AmazonGameCircle.GetLBScore("+leaderboardID+","+lbFilter+")");
		
		lbClient.getLocalPlayerScore(leaderboardID, getFilter(lbFilter)).setCallback(new AGResponseCallback<GetPlayerScoreResponse>() {
		
			@Override
			public void onComplete(final GetPlayerScoreResponse result) {
				
				if(result.isError()) {
					ASocial.LogError("AmazonGameCircle.GetLBScore Error tyring to get Leaderboard "+leaderboardID);
				} else {
					
					// send it to Unity
					if(UnityPlayer.currentActivity != null && unityGameObject != null) {
						String ret = result.getScoreValue() + "";
						UnityPlayer.UnitySendMessage(unityGameObject, "onGetLBScoreComplete", ret);
					}
				}
			}
		});
	}
	
	/**
	 * Sends the same request as GetLBScore but replies with the rank in onGetLBRankComplete; its
	 * error log text still names GetLBScore.
	 */
	public static void GetLBRank(final String leaderboardID, final String lbFilter) {
		ASocial.Log("AmazonGameCircle.GetLBRank("+leaderboardID+","+lbFilter+")");
		
		lbClient.getLocalPlayerScore(leaderboardID, getFilter(lbFilter)).setCallback(new AGResponseCallback<GetPlayerScoreResponse>() {
		
			@Override
			public void onComplete(final GetPlayerScoreResponse result) {
				
				if(result.isError()) {
					ASocial.LogError("AmazonGameCircle.GetLBScore Error tyring to get Leaderboard "+leaderboardID);
				} else {
					
					// send it to Unity
					if(UnityPlayer.currentActivity != null && unityGameObject != null) {
						String ret = result.getRank() + "";
						UnityPlayer.UnitySendMessage(unityGameObject, "onGetLBRankComplete", ret);
					}
				}
			}
		});
	}
		
	
	/**
	 * Restarts the app. On the UI thread it schedules the package's launch intent two seconds
	 * ahead, then finishes the current activity.
	 */
	private static void RelaunchGame() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
						
			@Override
			public void run() {
				PendingIntent pendingIntent = PendingIntent.getActivity(UnityPlayer.currentActivity, 0, UnityPlayer.currentActivity.getPackageManager().getLaunchIntentForPackage(UnityPlayer.currentActivity.getPackageName()), 0);
				AlarmManager mgr = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
				// RTC_WAKEUP takes wall-clock time, now plus 2000 ms, and can wake the device to
				// deliver the intent.
				mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+2000, pendingIntent);
				// finish closes only this activity; the new launch comes from the alarm set above.
				UnityPlayer.currentActivity.finish();
			}
		});
	}
}
