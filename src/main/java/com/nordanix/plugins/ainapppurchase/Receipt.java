package com.nordanix.plugins.ainapppurchase;

/**
 * A purchase. The token identifies it to confirm(); data is the store's own receipt, where it gives one.
 */
public class Receipt {
	private String token;
	private String sku;
	private String data;
	private InAppPurchaseType type;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public InAppPurchaseType getType() {
		return type;
	}

	public void setType(InAppPurchaseType type) {
		this.type = type;
	}
}
