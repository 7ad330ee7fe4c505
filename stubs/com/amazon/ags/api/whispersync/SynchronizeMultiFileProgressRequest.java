// Stand-in for Amazon GameCircle's SynchronizeMultiFileProgressRequest, used only to run the plug-in here (the game brings the real SDK).
package com.amazon.ags.api.whispersync;

import com.amazon.ags.api.AmazonGamesClient;

public class SynchronizeMultiFileProgressRequest extends SynchronizeMultiFileRequest {
	public SynchronizeMultiFileProgressRequest(SynchronizeMultiFileCallback callback) {
		super(callback);
	}

	public void setDescription(String description) {
		AmazonGamesClient.log("progress sync: " + description);
	}
}
