// Stand-in for Amazon GameCircle's RequestResponse, used only to run the plug-in here (the game brings the real SDK).
package com.amazon.ags.api;

public class RequestResponse {
	private final ErrorCode error;

	public RequestResponse(ErrorCode error) {
		this.error = error;
	}

	public boolean isError() {
		return error != null;
	}
}
