/*
 * Capabilities a caller can check with AInAppPurchase.isSupported before using them.
 */
package com.nordanix.plugins.ainapppurchase;

public enum InAppPurchaseFeature {
	BILLING,
	SUBSCRIPTIONS,
	QUERY_STORE_ITEMS,
	PURCHASE_MULTIPLE_ITEMS
}
