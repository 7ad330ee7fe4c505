/*
 * Stand-in for the Fortumo SDK (a billing service), used only to run the plug-in here; the game
 * brings the real SDK.
 */
package com.fortumo.android;

import android.content.Context;
import android.content.Intent;

public class PaymentRequest {
	String serviceId;
	String productName;

	/**
	 * The intent that opens the payment screen for this request.
	 */
	public Intent toIntent(Context context) {
		return new Intent(context, PaymentActivity.class)
				.putExtra(PaymentResponse.EXTRA + "SERVICE_ID", serviceId)
				.putExtra(PaymentResponse.EXTRA + "PRODUCT_NAME", productName);
	}
}
