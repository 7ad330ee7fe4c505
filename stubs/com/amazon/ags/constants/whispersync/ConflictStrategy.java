// Stand-in for Amazon GameCircle's ConflictStrategy, used only to run the plug-in here (the game brings the real SDK).
package com.amazon.ags.constants.whispersync;

public enum ConflictStrategy {
	PLAYER_SELECT, AUTO_RESOLVE_TO_CLOUD, AUTO_RESOLVE_TO_IGNORE
}
