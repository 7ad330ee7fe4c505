// Stand-in for Amazon GameCircle's PopUpLocation, used only to run the plug-in here (the game brings the real SDK).
package com.amazon.ags.api.overlay;

public enum PopUpLocation {
	BOTTOM_CENTER, BOTTOM_LEFT, BOTTOM_RIGHT, TOP_CENTER, TOP_LEFT, TOP_RIGHT
}
