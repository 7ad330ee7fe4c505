/*
 * Stand-in for the Fortumo SDK (a billing service), used only to run the plug-in here; the game
 * brings the real SDK.
 */
package com.fortumo.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The payment screen. No payment can be made here: it answers at once that the user cancelled,
 * and, while payment broadcasts are enabled, broadcasts the payment as failed.
 */
public class PaymentActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String serviceId = getIntent().getStringExtra(PaymentResponse.EXTRA + "SERVICE_ID");
		Fortumo.log("Payment screen for service " + serviceId + ": cancelled");
		Intent result = new Intent()
				.putExtra(PaymentResponse.EXTRA + "SERVICE_ID", serviceId)
				.putExtra(PaymentResponse.EXTRA + "PRODUCT_NAME", getIntent().getStringExtra(PaymentResponse.EXTRA + "PRODUCT_NAME"))
				.putExtra(PaymentResponse.EXTRA + "BILLING_STATUS", 3);
		setResult(RESULT_CANCELED, result);
		Fortumo.sendPaymentStatus(this, result);
		finish();
	}
}
