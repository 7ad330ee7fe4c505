// Stand-in for Amazon GameCircle's ProfilesClient, used only to run the plug-in here (the game brings the real SDK).
package com.amazon.ags.api.profiles;

import com.amazon.ags.api.*;

public class ProfilesClient {
	public AGResponseHandle<RequestPlayerProfileResponse> getLocalPlayerProfile() {
		ErrorCode error = AmazonGamesClient.check(null, null);
		Player player = error == null ? new Player(AmazonGamesClient.data("gamecircle.player")) : null;
		return new AGResponseHandle<>(new RequestPlayerProfileResponse(error, player));
	}
}
