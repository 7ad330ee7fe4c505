package com.nordanix.plugins.ainapppurchase;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * In-app purchase through one store. Results are reported through the {@link AInAppPurchaseCallbacks}
 * that the store was created with.
 */
public interface AInAppPurchase {
	boolean isSupported(InAppPurchaseFeature feature);

	String getUserId();

	void init();

	void destroy();

	void queryStoreItems(List<String> skus);

	void requestPurchase(String sku, InAppPurchaseType type, String developerPayload);

	void confirm(String token, String sku, InAppPurchaseType type);

	void queryOwnedItems();

	/**
	 * The game's activity hands each of its results on here.
	 */
	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
