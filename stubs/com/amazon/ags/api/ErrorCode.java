// Stand-in for Amazon GameCircle's ErrorCode, used only to run the plug-in here (the game brings the real SDK).
package com.amazon.ags.api;

public enum ErrorCode {
	FEATURE_NOT_REQUESTED, NO_PLAYER, UNKNOWN_ID, NO_CLOUD_DATA
}
