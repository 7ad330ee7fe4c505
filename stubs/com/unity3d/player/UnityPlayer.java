package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player (the game brings the real one): the game's current
 * activity, and messages to the game's objects, which it prints.
 */
public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
	}
}
