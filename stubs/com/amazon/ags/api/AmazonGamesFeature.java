// Stand-in for Amazon GameCircle's AmazonGamesFeature, used only to run the plug-in here (the game brings the real SDK).
package com.amazon.ags.api;

public enum AmazonGamesFeature {
	Whispersync, Achievements, Leaderboards
}
