// Stand-in for Amazon GameCircle's AmazonGamesStatus, used only to run the plug-in here (the game brings the real SDK).
package com.amazon.ags.api;

public enum AmazonGamesStatus {
	CANNOT_BIND, CANNOT_AUTHORIZE, NOT_AUTHORIZED, NOT_AUTHENTICATED
}
