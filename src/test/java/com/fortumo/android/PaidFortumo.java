package com.fortumo.android;

import android.content.Intent;

/**
 * Test code only: what makes the Fortumo stand-in answer as if a payment had been billed.
 */
public class PaidFortumo {
	public static void bill(String serviceId, String paymentCode) {
		synchronized (Fortumo.history) {
			Fortumo.history.add(new PaymentResponse(new Intent()
					.putExtra(PaymentResponse.EXTRA + "SERVICE_ID", serviceId)
					.putExtra(PaymentResponse.EXTRA + "PAYMENT_CODE", paymentCode)
					.putExtra(PaymentResponse.EXTRA + "BILLING_STATUS", 2)));
		}
	}

	public static void billNothing() {
		synchronized (Fortumo.history) {
			Fortumo.history.clear();
		}
	}
}
