// Stand-in for Amazon GameCircle's RevertMultiFileCallback, used only to run the plug-in here (the game brings the real SDK).
package com.amazon.ags.api.whispersync;

import com.amazon.ags.api.ErrorCode;

public interface RevertMultiFileCallback {
	void onPlayerCancelled();
	void onRevertFailure(ErrorCode error);
	void onRevertedGameData();
}
