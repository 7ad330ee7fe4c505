// Stand-in for Amazon GameCircle's SubmitScoreResponse, used only to run the plug-in here (the game brings the real SDK).
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.*;

public class SubmitScoreResponse extends RequestResponse {
	public SubmitScoreResponse(ErrorCode error) {
		super(error);
	}
}
