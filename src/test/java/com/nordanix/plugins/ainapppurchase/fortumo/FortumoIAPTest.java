/*
 * Drives FortumoIAP through the host from GameTestBase. Each test builds a store over a list of
 * FortumoItemInfo, starts it, then calls its purchase and query methods. Results are read from the
 * callbacks recorded in host.answers and from the log in output(). PaidFortumo.bill marks service
 * IDs as billed with a code before the store starts, and billNothing runs after every test. Calls
 * made before init or after destroy throw. host.settle() lets posted work run before answers are
 * read.
 */
package com.nordanix.plugins.ainapppurchase.fortumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;

import com.fortumo.android.PaidFortumo;
import com.nordanix.plugins.GameTestBase;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseFeature;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.OwnedItemsResponse;
import com.nordanix.plugins.ainapppurchase.Receipt;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class FortumoIAPTest extends GameTestBase {
	/**
	 * The request code that onActivityResult is fed; one test also passes REQUEST_CODE + 1 among
	 * its results.
	 */
	private static final int REQUEST_CODE = 0x1803;

	private FortumoIAP store;

	/**
	 * Registers the store with the host activity and waits until it is running and posted work has
	 * run. It then drops whatever init answered, so each test sees only the answers it caused.
	 */
	private void start(FortumoItemInfo... items) throws Exception {
		store = new FortumoIAP(host.environment, host.callbacks, Arrays.asList(items), true);
		host.activity.stores.add(store);
		store.init();
		store.awaitRunning();
		host.settle();
		host.answers.clear();
	}

	private static FortumoItemInfo item(String sku, String serviceId, InAppPurchaseType type) {
		// The sku serves both as the key and as the later field. The title is "Buy " plus the sku.
		return new FortumoItemInfo(sku, serviceId, "secret", "Buy " + sku, type, sku, 0);
	}

	@After
	public void billNothing() {
		// Undoes every bill() call so billed services do not carry into the next test.
		PaidFortumo.billNothing();
	}

	@Test
	public void initStartsAndDestroyStops() throws Exception {
		// Built but not started, so the checks before init below can run.
		store = new FortumoIAP(host.environment, host.callbacks, Collections.<FortumoItemInfo>emptyList(), true);
		try {
			// Before init, a query throws IllegalStateException instead of answering through the
			// callbacks.
			store.queryStoreItems(Arrays.asList("a"));
			fail("queryStoreItems before init");
		} catch (IllegalStateException expected) {
		}
		start();
		assertEquals(Collections.emptyList(), answerNames());
		assertTrue(store.isSupported(InAppPurchaseFeature.BILLING));
		// Starting registers the payment broadcast under this permission; destroy below is
		// expected to log that it was disabled.
		assertTrue(output().contains("Payment broadcast enabled under com.nordanix.plugins.ainapppurchase.PAYMENT_BROADCAST_PERMISSION"));
		try {
			store.init();
			fail("second init");
		} catch (IllegalStateException expected) {
		}

		store.destroy();
		store.awaitTerminated();
		assertTrue(output().contains("Payment broadcast disabled"));
		try {
			store.queryOwnedItems();
			fail("queryOwnedItems after destroy");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void initReportsSuccess() throws Exception {
		// With false as the last argument, init answers exactly one onInitSuccessful once posted
		// work has settled.
		store = new FortumoIAP(host.environment, host.callbacks, Collections.<FortumoItemInfo>emptyList(), false);
		store.init();
		store.awaitRunning();
		host.settle();
		onlyAnswer("onInitSuccessful");
	}

	@Test
	public void queryStoreItemsIsNotSupported() throws Exception {
		start();
		store.queryStoreItems(Arrays.asList("a"));
		// The failure arrives through the callback with this message; the call does not throw.
		assertEquals("queryStoreItems() is not supported", onlyAnswer("onQueryStoreItemsFailed")[0]);
	}

	@Test
	public void requestPurchaseFailsAtOnceForSubscriptionAndUnknownSku() throws Exception {
		start(item("coins", "svc-coins", InAppPurchaseType.INAPPPURCHASE_UNMANAGED));
		// Both requests fail at once, with no settle needed. The first fails because subscriptions
		// are refused even for a known sku. The second fails because "gems" is not in the item
		// list. Each failure echoes the sku and type that were asked for.
		store.requestPurchase("coins", InAppPurchaseType.SUBSCRIPTION, null);
		store.requestPurchase("gems", InAppPurchaseType.INAPPPURCHASE, null);
		List<Object[]> failures = answers("onRequestPurchaseFailed");
		assertEquals(Arrays.asList("Subscriptions are not supported", "coins", InAppPurchaseType.SUBSCRIPTION), Arrays.asList(failures.get(0)));
		assertEquals(Arrays.asList("Unknown SKU", "gems", InAppPurchaseType.INAPPPURCHASE), Arrays.asList(failures.get(1)));
	}

	@Test
	public void paymentScreenCancelsAndBroadcastReachesReceiver() throws Exception {
		start(item("coins", "svc-coins", InAppPurchaseType.INAPPPURCHASE_UNMANAGED));
		store.requestPurchase("coins", InAppPurchaseType.INAPPPURCHASE_UNMANAGED, null);
		host.settle();
		// The payment screen comes back cancelled. The answer carries UNKNOWN as the type, not the
		// unmanaged type that was requested.
		assertEquals(Arrays.asList("coins", InAppPurchaseType.UNKNOWN), Arrays.asList(onlyAnswer("onRequestPurchaseCancelled")));
		// PaymentStatusReceiver logs the extras of the payment-status broadcast.
		assertTrue(output(), output().contains("PaymentStatusReceiver - com.fortumo.android.result.SERVICE_ID = svc-coins"));
	}

	@Test
	public void activityResultGivesFailedBilledOrPending() throws Exception {
		start(item("coins", "svc-coins", InAppPurchaseType.INAPPPURCHASE_UNMANAGED));
		Activity activity = host.activity;
		// These six results, across three statuses, a second request code, an intent without the
		// status extra and a null intent, are expected to give exactly three answers. In order
		// they are "Failed", a cancellation with a null message, and "No data". Billed and Pending
		// must only appear in the log.
		store.onActivityResult(activity, REQUEST_CODE, Activity.RESULT_OK, status(3));
		store.onActivityResult(activity, REQUEST_CODE, Activity.RESULT_OK, status(2));
		store.onActivityResult(activity, REQUEST_CODE, Activity.RESULT_OK, status(1));
		store.onActivityResult(activity, REQUEST_CODE + 1, Activity.RESULT_CANCELED, status(3));
		store.onActivityResult(activity, REQUEST_CODE, Activity.RESULT_CANCELED, new Intent().putExtra("x", 1));
		store.onActivityResult(activity, REQUEST_CODE, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("onRequestPurchaseFailed", "onRequestPurchaseCancelled", "onRequestPurchaseFailed"), answerNames());
		assertEquals("Failed", answers("onRequestPurchaseFailed").get(0)[0]);
		assertNull(answers("onRequestPurchaseCancelled").get(0)[0]);
		assertEquals("No data", answers("onRequestPurchaseFailed").get(1)[0]);
		assertTrue(output().contains("FortumoIAP - Billed"));
		assertTrue(output().contains("FortumoIAP - Pending"));
	}

	/**
	 * Builds a result intent whose only extra is the billing-status key that onActivityResult
	 * reads.
	 */
	private static Intent status(int billingStatus) {
		return new Intent().putExtra("com.fortumo.android.result.BILLING_STATUS", billingStatus);
	}

	@Test
	public void queryOwnedItemsMakesReceiptsOfBilledManagedItems() throws Exception {
		// Two services are billed before start. Only "sword" must yield a receipt, because it is
		// both billed and managed. "coins" is billed but unmanaged, and "shield" is managed but
		// never billed.
		PaidFortumo.bill("svc-sword", "code-1");
		PaidFortumo.bill("svc-coins", "code-2");
		start(item("sword", "svc-sword", InAppPurchaseType.INAPPPURCHASE_MANAGED),
				item("shield", "svc-shield", InAppPurchaseType.INAPPPURCHASE_MANAGED),
				item("coins", "svc-coins", InAppPurchaseType.INAPPPURCHASE_UNMANAGED));
		store.queryOwnedItems();
		host.settle();
		OwnedItemsResponse response = (OwnedItemsResponse) onlyAnswer("onQueryOwnedItemsSuccessful")[0];
		// On this path the error list is empty rather than null.
		assertEquals(Collections.emptyList(), response.getErrors());
		assertEquals(1, response.getReceipts().size());
		Receipt receipt = response.getReceipts().get(0);
		assertEquals("sword", receipt.getSku());
		assertEquals("code-1", receipt.getToken());
		assertEquals(InAppPurchaseType.INAPPPURCHASE_MANAGED, receipt.getType());
		// The receipt data is JSON text that records the billing status of the item.
		assertTrue(receipt.getData(), receipt.getData().contains("\"billingStatus\":2"));
	}

	@Test
	public void queryOwnedItemsWithoutManagedItemsAnswersAtOnce() throws Exception {
		start(item("coins", "svc-coins", InAppPurchaseType.INAPPPURCHASE_UNMANAGED));
		store.queryOwnedItems();
		// With no managed items the answer comes at once, without settle, and its receipts are
		// null rather than an empty list.
		assertNull(((OwnedItemsResponse) onlyAnswer("onQueryOwnedItemsSuccessful")[0]).getReceipts());
	}
}
