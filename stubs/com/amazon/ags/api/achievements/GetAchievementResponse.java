// Stand-in for Amazon GameCircle's GetAchievementResponse, used only to run the plug-in here (the game brings the real SDK).
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.*;

public class GetAchievementResponse extends RequestResponse {
	private final Achievement achievement;

	public GetAchievementResponse(ErrorCode error, Achievement achievement) {
		super(error);
		this.achievement = achievement;
	}

	public Achievement getAchievement() {
		return achievement;
	}
}
