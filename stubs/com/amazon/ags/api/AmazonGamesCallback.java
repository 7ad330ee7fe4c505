// Stand-in for Amazon GameCircle's AmazonGamesCallback, used only to run the plug-in here (the game brings the real SDK).
package com.amazon.ags.api;

public interface AmazonGamesCallback {
	void onServiceReady();
	void onServiceNotReady(AmazonGamesStatus reason);
}
