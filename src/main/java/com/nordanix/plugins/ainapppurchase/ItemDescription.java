/*
 * Value holding one store item's SKU, title, description, purchase type and price. The constructor
 * sets every field once, and getters only read them back. The price is kept as text, not as a
 * number.
 */
package com.nordanix.plugins.ainapppurchase;

/**
 * An item as the store describes it.
 */
public class ItemDescription {
	private final String sku;
	private final String title;
	private final String description;
	private final InAppPurchaseType type;
	private final String price;

	public ItemDescription(String sku, String title, String description, InAppPurchaseType type, String price) {
		this.sku = sku;
		this.title = title;
		this.description = description;
		this.type = type;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public InAppPurchaseType getType() {
		return type;
	}

	public String getPrice() {
		return price;
	}
}
