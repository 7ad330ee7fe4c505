// Stand-in for Amazon GameCircle's LeaderboardFilter, used only to run the plug-in here (the game brings the real SDK).
package com.amazon.ags.constants;

public enum LeaderboardFilter {
	FRIENDS_ALL_TIME, GLOBAL_ALL_TIME, GLOBAL_DAY, GLOBAL_WEEK
}
