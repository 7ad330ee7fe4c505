package com.nordanix.plugins.asocial;

import android.util.Log;

/**
 * Logging shared by the social plug-ins.
 */
public class ASocial {
	public static final String TAG = "ASocial";

	/**
	 * Stack traces are printed only when this is true.
	 */
	public static boolean DEBUG = false;

	public static void Log(String message) {
		Log.d(TAG, message);
	}

	public static void LogError(String message) {
		Log.e(TAG, message);
	}
}
