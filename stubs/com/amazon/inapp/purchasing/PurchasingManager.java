/*
 * Stand-in for Amazon's in-app purchasing SDK (a billing service), used only to run the plug-in
 * here; the game brings the real SDK.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import stubdata.StubData;

/**
 * Answers from the run's data (stubs.data): "amazon.user" names the signed-in user, and each
 * "amazon.item.<sku>=<ItemType>|<price>|<title>|<description>" is an item of the catalog. Every
 * answer goes to the registered observer later, on the main looper. No purchase goes through.
 */
public class PurchasingManager {
	/**
	 * Owned receipts are handed out this many a page.
	 */
	static final int PAGE_SIZE = 2;
	/**
	 * The user's purchases; nothing here adds to it, since purchases answer unpaid.
	 */
	static final List<Receipt> owned = new ArrayList<>();
	static BasePurchasingObserver observer;
	private static int requestCount;

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		post(() -> observer.onSdkAvailable(true));
	}

	public static String initiateGetUserIdRequest() {
		String requestId = nextRequestId();
		String user = StubData.load().getProperty("amazon.user");
		GetUserIdResponse response = new GetUserIdResponse(requestId, user != null
				? GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL : GetUserIdResponse.GetUserIdRequestStatus.FAILED, user);
		post(() -> observer.onGetUserIdResponse(response));
		return requestId;
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		String requestId = nextRequestId();
		Map<String, Item> catalog = catalog();
		Map<String, Item> items = new HashMap<>();
		Set<String> unavailable = new HashSet<>();
		for (String sku : skus) {
			if (catalog.containsKey(sku)) {
				items.put(sku, catalog.get(sku));
			} else {
				unavailable.add(sku);
			}
		}
		// A run that names no catalog has no store to reach.
		ItemDataResponse.ItemDataRequestStatus status = catalog.isEmpty() ? ItemDataResponse.ItemDataRequestStatus.FAILED
				: unavailable.isEmpty() ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
				: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
		ItemDataResponse response = new ItemDataResponse(requestId, status, unavailable, items);
		post(() -> observer.onItemDataResponse(response));
		return requestId;
	}

	public static String initiatePurchaseRequest(String sku) {
		String requestId = nextRequestId();
		PurchaseResponse response = new PurchaseResponse(requestId, catalog().containsKey(sku)
				? PurchaseResponse.PurchaseRequestStatus.FAILED : PurchaseResponse.PurchaseRequestStatus.INVALID_SKU, null);
		post(() -> observer.onPurchaseResponse(response));
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		String requestId = nextRequestId();
		PurchaseUpdatesResponse response;
		if (StubData.load().getProperty("amazon.user") == null) {
			response = new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED,
					new HashSet<Receipt>(), offset, false);
		} else {
			int end = Math.min(offset.index + PAGE_SIZE, owned.size());
			response = new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
					new HashSet<>(owned.subList(offset.index, end)), new Offset(end), end < owned.size());
		}
		post(() -> observer.onPurchaseUpdatesResponse(response));
		return requestId;
	}

	private static Map<String, Item> catalog() {
		Map<String, Item> catalog = new HashMap<>();
		Properties data = StubData.load();
		for (String key : data.stringPropertyNames()) {
			if (key.startsWith("amazon.item.")) {
				String sku = key.substring("amazon.item.".length());
				String[] f = data.getProperty(key).split("\\|", -1);
				catalog.put(sku, new Item(sku, Item.ItemType.valueOf(f[0]), f[1], f[2], f[3]));
			}
		}
		return catalog;
	}

	private static synchronized String nextRequestId() {
		return "request-" + (++requestCount);
	}

	private static void post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
