// Stand-in for Amazon GameCircle's SynchronizeMultiFileRequest, used only to run the plug-in here (the game brings the real SDK).
package com.amazon.ags.api.whispersync;

import com.amazon.ags.constants.whispersync.ConflictStrategy;

public class SynchronizeMultiFileRequest {
	final SynchronizeMultiFileCallback callback;
	ConflictStrategy strategy;

	public SynchronizeMultiFileRequest(SynchronizeMultiFileCallback callback) {
		this.callback = callback;
	}

	public void setConflictStrategy(ConflictStrategy strategy) {
		this.strategy = strategy;
	}
}
