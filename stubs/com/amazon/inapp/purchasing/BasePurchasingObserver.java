/*
 * Stand-in for Amazon's in-app purchasing SDK (a billing service), used only to run the plug-in
 * here; the game brings the real SDK.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public class BasePurchasingObserver {
	public BasePurchasingObserver(Context context) {
	}

	public void onSdkAvailable(boolean isTestMode) {
	}

	public void onGetUserIdResponse(GetUserIdResponse response) {
	}

	public void onItemDataResponse(ItemDataResponse response) {
	}

	public void onPurchaseResponse(PurchaseResponse response) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
	}
}
