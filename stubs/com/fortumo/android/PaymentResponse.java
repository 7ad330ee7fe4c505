/*
 * Stand-in for the Fortumo SDK (a billing service), used only to run the plug-in here; the game
 * brings the real SDK.
 */
package com.fortumo.android;

import android.content.Intent;
import android.os.Bundle;

/**
 * A payment's outcome, read from the extras of the payment screen's result.
 */
public class PaymentResponse {
	static final String EXTRA = "com.fortumo.android.result.";
	private final Bundle extras;

	public PaymentResponse(Intent data) {
		extras = data.getExtras() != null ? data.getExtras() : new Bundle();
	}

	/**
	 * 1 = pending, 2 = billed, 3 = failed.
	 */
	public int getBillingStatus() {
		return extras.getInt(EXTRA + "BILLING_STATUS");
	}

	public String getCreditAmount() {
		return extras.getString(EXTRA + "CREDIT_AMOUNT");
	}

	public String getCreditName() {
		return extras.getString(EXTRA + "CREDIT_NAME");
	}

	public String getDate() {
		return extras.getString(EXTRA + "DATE");
	}

	public long getMessageId() {
		return extras.getLong(EXTRA + "MESSAGE_ID");
	}

	public String getPaymentCode() {
		return extras.getString(EXTRA + "PAYMENT_CODE");
	}

	public String getPriceAmount() {
		return extras.getString(EXTRA + "PRICE_AMOUNT");
	}

	public String getPriceCurrency() {
		return extras.getString(EXTRA + "PRICE_CURRENCY");
	}

	public String getProductName() {
		return extras.getString(EXTRA + "PRODUCT_NAME");
	}

	public String getServiceId() {
		return extras.getString(EXTRA + "SERVICE_ID");
	}

	public String getSku() {
		return extras.getString(EXTRA + "SKU");
	}

	public String getUserId() {
		return extras.getString(EXTRA + "USER_ID");
	}
}
