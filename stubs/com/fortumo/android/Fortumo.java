/*
 * Stand-in for the Fortumo SDK (a billing service), used only to run the plug-in here; the game
 * brings the real SDK.
 */
package com.fortumo.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Fortumo {
	static final String TAG = "FortumoStandIn";
	/**
	 * The payment-status broadcast's action; the game's manifest routes it to its receiver.
	 */
	static final String ACTION_PAYMENT_STATUS = "com.fortumo.android.PAYMENT_STATUS_CHANGED";
	/**
	 * Billed payments; nothing here adds to it, since the payment screen answers unpaid.
	 */
	static final List<PaymentResponse> history = new ArrayList<>();
	/**
	 * The permission that payment-status broadcasts are sent under; null while they are disabled.
	 */
	private static String broadcastPermission;
	private static boolean loggingEnabled;

	public static void enablePaymentBroadcast(Context context, String permission) {
		broadcastPermission = permission;
		Log.i(TAG, "Payment broadcast enabled under " + permission);
	}

	public static void disablePaymentBroadcast(Context context) {
		broadcastPermission = null;
		Log.i(TAG, "Payment broadcast disabled");
	}

	public static void setLoggingEnabled(boolean enabled) {
		loggingEnabled = enabled;
	}

	public static List<PaymentResponse> getPurchaseHistory(Context context, String serviceId, String appSecret, long timeoutMs) {
		List<PaymentResponse> ret = new ArrayList<>();
		synchronized (history) {
			for (PaymentResponse response : history) {
				if (serviceId.equals(response.getServiceId())) {
					ret.add(response);
				}
			}
		}
		log("Purchase history of " + serviceId + ": " + ret.size());
		return ret;
	}

	static void sendPaymentStatus(Context context, Intent status) {
		if (broadcastPermission != null) {
			context.sendBroadcast(new Intent(ACTION_PAYMENT_STATUS).putExtras(status), broadcastPermission);
		}
	}

	static void log(String message) {
		if (loggingEnabled) {
			Log.d(TAG, message);
		}
	}
}
