package com.nordanix.plugins.ainapppurchase;

public enum InAppPurchaseType {
	/**
	 * An in-app purchase not yet known to be managed or unmanaged.
	 */
	INAPPPURCHASE,
	INAPPPURCHASE_MANAGED,
	INAPPPURCHASE_UNMANAGED,
	SUBSCRIPTION,
	UNKNOWN
}
