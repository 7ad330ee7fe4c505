package com.amazon.inapp.purchasing;

import java.util.Arrays;

/**
 * Test code only: what makes the Amazon stand-in answer as if purchases had been paid.
 */
public class PaidAmazon {
	public static BasePurchasingObserver observer() {
		return PurchasingManager.observer;
	}

	public static void own(Receipt... receipts) {
		PurchasingManager.owned.clear();
		PurchasingManager.owned.addAll(Arrays.asList(receipts));
	}
}
