// Stand-in for Amazon GameCircle's RequestPlayerProfileResponse, used only to run the plug-in here (the game brings the real SDK).
package com.amazon.ags.api.profiles;

import com.amazon.ags.api.*;

public class RequestPlayerProfileResponse extends RequestResponse {
	private final Player player;

	public RequestPlayerProfileResponse(ErrorCode error, Player player) {
		super(error);
		this.player = player;
	}

	public Player getPlayer() {
		return player;
	}
}
