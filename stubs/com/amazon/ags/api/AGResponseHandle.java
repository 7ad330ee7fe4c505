// Stand-in for Amazon GameCircle's AGResponseHandle, used only to run the plug-in here (the game brings the real SDK).
package com.amazon.ags.api;

public class AGResponseHandle<T> {
	private final T result;

	public AGResponseHandle(T result) {
		this.result = result;
	}

	public void setCallback(AGResponseCallback<T> callback) {
		AmazonGamesClient.post(() -> callback.onComplete(result));
	}
}
