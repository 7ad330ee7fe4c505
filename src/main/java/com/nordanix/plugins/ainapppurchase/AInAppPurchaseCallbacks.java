/*
 * Declares the results that a store reports back to the game. Init, store-item queries and
 * purchases each have a success and a failure, purchases can also be cancelled, and owned-item
 * queries report only success.
 */
package com.nordanix.plugins.ainapppurchase;

import java.util.List;

/**
 * Where a store reports its results; implemented by the game.
 */
public interface AInAppPurchaseCallbacks {
	void onInitSuccessful();

	void onInitFailed(String message);

	void onQueryStoreItemsSuccessful(List<String> skus, List<ItemDescription> items);

	void onQueryStoreItemsFailed(String message);

	void onRequestPurchaseSuccessful(Receipt receipt);

	void onRequestPurchaseFailed(String message, String sku, InAppPurchaseType type);

	void onRequestPurchaseCancelled(String sku, InAppPurchaseType type);

	void onQueryOwnedItemsSuccessful(OwnedItemsResponse response);
}
