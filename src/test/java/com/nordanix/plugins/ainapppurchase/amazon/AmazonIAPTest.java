/*
 * Tests AmazonIAP through GameTestBase's host. Each test names its store data lines
 * ("amazon.user=..." and "amazon.item.<sku>=<type>|...|<title>|..."), builds the store with the
 * host's environment and recording callbacks, runs init, and uses settle() to wait before reading
 * the recorded callbacks. Tests clear host.answers after init so that onlyAnswer sees only the
 * call under test.
 */
package com.nordanix.plugins.ainapppurchase.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PaidAmazon;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.google.common.util.concurrent.MoreExecutors;
import com.nordanix.plugins.GameTestBase;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseFeature;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.OwnedItemsResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class AmazonIAPTest extends GameTestBase {
	private AmazonIAP store;

	/**
	 * storeData runs before the store is built and initialised, so the new data file is already
	 * named by then. settle() then waits for init's answer.
	 */
	private void start(String... data) throws Exception {
		storeData(data);
		store = new AmazonIAP(host.environment, host.callbacks);
		store.init();
		host.settle();
	}

	@After
	public void ownNothing() {
		// Empties the owned receipts, which are held statically and would otherwise carry into the
		// next test.
		PaidAmazon.own();
	}

	@Test
	public void initWithUserAddsBillingAndSubscriptions() throws Exception {
		start("amazon.user=u1");
		onlyAnswer("onInitSuccessful");
		assertEquals("u1", store.getUserId());
		assertTrue(store.isSupported(InAppPurchaseFeature.BILLING));
		assertTrue(store.isSupported(InAppPurchaseFeature.SUBSCRIPTIONS));
	}

	@Test
	public void initWithoutUserFails() throws Exception {
		// With no amazon.user line, init reports "Status FAILED". SUBSCRIPTIONS is then
		// unsupported while BILLING still is.
		start();
		assertEquals("Status FAILED", onlyAnswer("onInitFailed")[0]);
		assertTrue(store.isSupported(InAppPurchaseFeature.BILLING));
		assertFalse(store.isSupported(InAppPurchaseFeature.SUBSCRIPTIONS));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void queryStoreItemsJoinsBatchesInOrder() throws Exception {
		List<String> data = new ArrayList<>();
		List<String> skus = new ArrayList<>();
		// s0 to s99 are CONSUMABLE and s100 is ENTITLED. The answer must repeat the full requested
		// list, unknown SKU included, while items holds only the 101 that the store described.
		for (int i = 0; i < 101; ++i) {
			data.add("amazon.item.s" + i + "=" + (i == 100 ? "ENTITLED" : "CONSUMABLE") + "|$1|Title " + i + "|Item " + i);
			skus.add("s" + i);
		}
		skus.add("unknown");
		start(data.toArray(new String[0]));
		host.answers.clear();

		store.queryStoreItems(skus);
		Object[] answer = onlyAnswer("onQueryStoreItemsSuccessful");
		assertEquals(skus, answer[0]);
		List<ItemDescription> items = (List<ItemDescription>) answer[1];
		assertEquals(101, items.size());
		// The second batch (s100 and the unknown SKU) comes last.
		ItemDescription last = items.get(100);
		assertEquals("s100", last.getSku());
		assertEquals("Title 100", last.getTitle());
		// ENTITLED maps to INAPPPURCHASE_MANAGED and CONSUMABLE to INAPPPURCHASE_UNMANAGED.
		assertEquals(InAppPurchaseType.INAPPPURCHASE_MANAGED, last.getType());
		assertEquals(InAppPurchaseType.INAPPPURCHASE_UNMANAGED, items.get(0).getType());
	}

	@Test
	public void queryStoreItemsFailsWhenTheStoreFails() throws Exception {
		// The store data here lists no items. The query for a and b must fail with a message
		// ending in "queryStoreItems() Failed".
		start("amazon.user=u1");
		host.answers.clear();
		store.queryStoreItems(Arrays.asList("a", "b"));
		assertTrue(((String) onlyAnswer("onQueryStoreItemsFailed")[0]).endsWith("queryStoreItems() Failed"));
	}

	@Test
	public void answerToNoPendingRequestIsNotHandled() {
		// Built directly on a direct executor. Answers for the request id "none", which no request
		// is waiting on, must both return false.
		StoreItemsRequestManager manager = new StoreItemsRequestManager(MoreExecutors.newDirectExecutorService(), 100);
		assertFalse(manager.onSuccess("none", Collections.<ItemDescription>emptyList()));
		assertFalse(manager.onFailure("none", new Exception()));
	}

	@Test
	public void requestPurchaseUnpaidFailsAndPaidGivesReceipt() throws Exception {
		start("amazon.user=u1", "amazon.item.sword=ENTITLED|$1|Sword|A sword");
		host.answers.clear();
		// With nothing paid, the purchase fails with an empty SKU and UNKNOWN type, not the
		// requested sword and INAPPPURCHASE.
		store.requestPurchase("sword", InAppPurchaseType.INAPPPURCHASE, null);
		host.settle();
		assertEquals(Arrays.asList("Request failed", "", InAppPurchaseType.UNKNOWN),
				Arrays.asList(onlyAnswer("onRequestPurchaseFailed")));

		host.answers.clear();
		// Hands a SUCCESSFUL response to the observer the store registered. The answer is read
		// without settle(), so this relies on the observer reporting on this thread.
		PaidAmazon.observer().onPurchaseResponse(new PurchaseResponse("r1",
				PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt("sword", Item.ItemType.ENTITLED, "token-1")));
		com.nordanix.plugins.ainapppurchase.Receipt receipt =
				(com.nordanix.plugins.ainapppurchase.Receipt) onlyAnswer("onRequestPurchaseSuccessful")[0];
		assertEquals("token-1", receipt.getToken());
		assertEquals("sword", receipt.getSku());
		assertEquals(InAppPurchaseType.INAPPPURCHASE_MANAGED, receipt.getType());
		// getData holds the Amazon receipt as JSON, with sku, itemType and purchaseToken in that
		// order.
		assertEquals("{\"sku\":\"sword\",\"itemType\":\"ENTITLED\",\"purchaseToken\":\"token-1\"}", receipt.getData());
	}

	@Test
	public void queryOwnedItemsPagesThroughEveryReceipt() throws Exception {
		// The receipts are owned before start, so they already exist when the owned-items query
		// runs.
		PaidAmazon.own(new Receipt("a", Item.ItemType.ENTITLED, "t1"), new Receipt("b", Item.ItemType.CONSUMABLE, "t2"),
				new Receipt("c", Item.ItemType.SUBSCRIPTION, "t3"));
		start("amazon.user=u1");
		host.answers.clear();
		store.queryOwnedItems();
		host.settle();
		List<Object[]> answers = answers("onQueryOwnedItemsSuccessful");
		// Three receipts give three onQueryOwnedItemsSuccessful answers of one receipt each.
		// Tokens are compared as a set because page order is not checked.
		assertEquals(3, answers.size());
		HashSet<String> tokens = new HashSet<>();
		for (Object[] answer : answers) {
			List<com.nordanix.plugins.ainapppurchase.Receipt> receipts = ((OwnedItemsResponse) answer[0]).getReceipts();
			assertEquals(1, receipts.size());
			tokens.add(receipts.get(0).getToken());
		}
		assertEquals(new HashSet<>(Arrays.asList("t1", "t2", "t3")), tokens);
	}

	@Test
	public void queryOwnedItemsFailureGivesNoCallback() throws Exception {
		start();
		host.answers.clear();
		store.queryOwnedItems();
		host.settle();
		// Without a user, the owned-items query reports nothing at all, neither success nor
		// failure, and getUserId stays null.
		assertEquals(Collections.emptyList(), answerNames());
		assertNull(store.getUserId());
	}
}
