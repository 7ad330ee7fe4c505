// Stand-in for Amazon GameCircle's WhisperSyncClient, used only to run the plug-in here (the game brings the real SDK).
package com.amazon.ags.api.whispersync;

import com.amazon.ags.api.*;
import com.amazon.ags.constants.whispersync.ConflictStrategy;

import java.io.IOException;

public class WhisperSyncClient {
	// Only on the main looper; "gamecircle.cloudsave" names one saved before this run.
	private boolean cloudSave = AmazonGamesClient.data("gamecircle.cloudsave") != null;

	// With a cloud save: AUTO_RESOLVE_TO_CLOUD gets new data, no strategy nothing; else upload.
	public void synchronize(SynchronizeMultiFileRequest request) {
		ErrorCode error = AmazonGamesClient.check(AmazonGamesFeature.Whispersync, null);
		AmazonGamesClient.post(() -> {
			if (error != null) {
				request.callback.onSynchronizeFailure(error);
			} else if (cloudSave && request.strategy == ConflictStrategy.AUTO_RESOLVE_TO_CLOUD) {
				request.callback.onNewGameData();
			} else if (cloudSave && request.strategy == null) {
				request.callback.onAlreadySynchronized();
			} else {
				cloudSave = true;
				request.callback.onGameUploadSuccess();
			}
		});
	}

	public void synchronizeProgress(SynchronizeMultiFileProgressRequest request) {
		synchronize(request);
	}

	// "gamecircle.unpack.error" names the I/O error that unpacking meets, if any.
	public void unpackNewMultiFileGameData() throws IOException {
		String error = AmazonGamesClient.data("gamecircle.unpack.error");
		if (error != null) {
			throw new IOException(error);
		}
		AmazonGamesClient.log("would unpack the cloud data");
	}

	public void requestRevert(RevertMultiFileCallback callback) {
		AmazonGamesClient.post(() -> {
			if (cloudSave) {
				callback.onRevertedGameData();
			} else {
				callback.onRevertFailure(ErrorCode.NO_CLOUD_DATA);
			}
		});
	}
}
