// Stand-in for Amazon GameCircle's Player, used only to run the plug-in here (the game brings the real SDK).
package com.amazon.ags.api.profiles;

public class Player {
	private final String alias;

	public Player(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}
}
