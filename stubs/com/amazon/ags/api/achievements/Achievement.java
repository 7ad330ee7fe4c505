// Stand-in for Amazon GameCircle's Achievement, used only to run the plug-in here (the game brings the real SDK).
package com.amazon.ags.api.achievements;

public class Achievement {
	private final String title;
	private final float progress;
	private final boolean hidden;

	public Achievement(String title, float progress, boolean hidden) {
		this.title = title;
		this.progress = progress;
		this.hidden = hidden;
	}

	public String getTitle() {
		return title;
	}

	public float getProgress() {
		return progress;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isUnlocked() {
		return progress >= 100;
	}
}
