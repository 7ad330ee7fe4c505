// Stand-in for Amazon GameCircle's SynchronizeMultiFileCallback, used only to run the plug-in here (the game brings the real SDK).
package com.amazon.ags.api.whispersync;

import com.amazon.ags.api.ErrorCode;

public interface SynchronizeMultiFileCallback {
	void onAlreadySynchronized();
	void onConflictDeferral();
	void onGameUploadSuccess();
	void onSynchronizeFailure(ErrorCode errorCode);
	void onNewGameData();
}
