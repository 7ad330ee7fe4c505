/*
 * Unchangeable description of one item sold through Fortumo. It maps the game's SKU to the Fortumo
 * service id and in-application secret that bill it, along with the display text, purchase type,
 * product name and icon id that go with the item.
 */
package com.nordanix.plugins.ainapppurchase.fortumo;

import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;

/**
 * One Fortumo item: the game's SKU and the Fortumo service that sells it.
 */
public class FortumoItemInfo {
	private final String sku;
	private final String serviceId;
	private final String inApplicationSecret;
	private final String displayString;
	private final InAppPurchaseType type;
	private final String productName;
	/**
	 * A drawable resource id; 0 for none.
	 */
	private final int iconId;

	/**
	 * The display string comes before the type here, not after. UnityHostExample splits
	 * "FORTUMO_ITEM.gold=svc|sec|INAPPPURCHASE_UNMANAGED|Gold|Gold pack" into serviceId svc,
	 * secret sec, display Gold, type INAPPPURCHASE_UNMANAGED and product name "Gold pack", and sku
	 * is gold.
	 */
	public FortumoItemInfo(String sku, String serviceId, String inApplicationSecret, String displayString,
			InAppPurchaseType type, String productName, int iconId) {
		this.sku = sku;
		this.serviceId = serviceId;
		this.inApplicationSecret = inApplicationSecret;
		this.displayString = displayString;
		this.type = type;
		this.productName = productName;
		this.iconId = iconId;
	}

	public String getSku() {
		return sku;
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getInApplicationSecret() {
		return inApplicationSecret;
	}

	public String getDisplayString() {
		return displayString;
	}

	public InAppPurchaseType getType() {
		return type;
	}

	public String getProductName() {
		return productName;
	}

	public int getIconId() {
		return iconId;
	}
}
