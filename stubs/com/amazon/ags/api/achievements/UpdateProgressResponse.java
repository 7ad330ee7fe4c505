// Stand-in for Amazon GameCircle's UpdateProgressResponse, used only to run the plug-in here (the game brings the real SDK).
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.*;

public class UpdateProgressResponse extends RequestResponse {
	public UpdateProgressResponse(ErrorCode error) {
		super(error);
	}
}
