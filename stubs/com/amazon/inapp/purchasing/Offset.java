/*
 * Stand-in for Amazon's in-app purchasing SDK (a billing service), used only to run the plug-in
 * here; the game brings the real SDK.
 */
package com.amazon.inapp.purchasing;

/**
 * A position in the user's purchase history.
 */
public class Offset {
	public static final Offset BEGINNING = new Offset(0);

	final int index;

	Offset(int index) {
		this.index = index;
	}

	@Override
	public String toString() {
		return String.valueOf(index);
	}
}
