/*
 * Stand-in for the Fortumo SDK (a billing service), used only to run the plug-in here; the game
 * brings the real SDK.
 */
package com.fortumo.android;

/**
 * The payment screen shows nothing, so only the service and the product name are kept.
 */
public class PaymentRequestBuilder {
	private final PaymentRequest request = new PaymentRequest();

	public PaymentRequestBuilder setService(String serviceId, String appSecret) {
		request.serviceId = serviceId;
		return this;
	}

	public PaymentRequestBuilder setDisplayString(String displayString) {
		return this;
	}

	public PaymentRequestBuilder setConsumable(boolean consumable) {
		return this;
	}

	public PaymentRequestBuilder setProductName(String productName) {
		request.productName = productName;
		return this;
	}

	public PaymentRequestBuilder setIcon(int iconId) {
		return this;
	}

	public PaymentRequest build() {
		return request;
	}
}
