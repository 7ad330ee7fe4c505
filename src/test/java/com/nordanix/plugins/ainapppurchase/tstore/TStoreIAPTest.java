/*
 * Exercises TStoreIAP with a map from game SKUs to T Store product IDs. Catalog lines are fed
 * through storeData in the form tstore.product.<id>=<kind>|<price>|<title>.
 * PaidTStore.answerPayments sets the code that payments are answered with. Its reset after each
 * test restores the default code and empties the static purchase list held in IapPlugin. Because
 * purchases live there rather than in the store, a second store built later sees what an earlier
 * one bought.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.common.collect.ImmutableMap;
import com.nordanix.plugins.GameTestBase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseFeature;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.OwnedItemsResponse;
import com.nordanix.plugins.ainapppurchase.PropertiesReader;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.skplanet.dodo.PaidTStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class TStoreIAPTest extends GameTestBase {
	/**
	 * "lost" maps to P3, which no catalog line describes.
	 */
	private static final Map<String, String> SKUS = ImmutableMap.of("sword", "P1", "coins", "P2", "lost", "P3");
	private static final String[] CATALOG = {"tstore.product.P1=non-consumable|3300|Sword",
			"tstore.product.P2=consumable|1000|Coins"};

	/**
	 * Data must be stored before the store is built. Init is expected to answer onInitSuccessful
	 * before any settle, and those answers are then cleared so each test sees only its own.
	 */
	private TStoreIAP start(Map<String, String> skus, String... data) throws Exception {
		storeData(data);
		host.answers.clear();
		TStoreIAP store = new TStoreIAP(host.environment, host.callbacks, "APP", skus);
		store.init();
		assertEquals("onInitSuccessful", answerNames().get(0));
		host.answers.clear();
		return store;
	}

	@After
	public void reset() {
		PaidTStore.reset();
	}

	@Test
	public void initMakesThePluginOrFails() throws Exception {
		TStoreIAP store = start(SKUS);
		assertTrue(store.isSupported(InAppPurchaseFeature.BILLING));
		// A second destroy on the same store must not throw.
		store.destroy();
		store.destroy();

		// getCurrentActivity throws, so init has to fail. The test expects the answer to carry the
		// exception's text and BILLING to be reported as unsupported afterwards.
		AInAppPurchasePlatformEnvironment broken = new AInAppPurchasePlatformEnvironment() {
			@Override
			public Activity getCurrentActivity() {
				throw new IllegalStateException("no activity");
			}

			@Override
			public PropertiesReader getBuildProperties() {
				return null;
			}
		};
		TStoreIAP failing = new TStoreIAP(broken, host.callbacks, "APP", SKUS);
		failing.init();
		assertTrue((String) onlyAnswer("onInitFailed")[0], ((String) onlyAnswer("onInitFailed")[0]).contains("no activity"));
		assertTrue(!failing.isSupported(InAppPurchaseFeature.BILLING));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void queryStoreItemsBatchesByFortyAndDescribesProducts() throws Exception {
		Map<String, String> skus = new HashMap<>();
		List<String> data = new ArrayList<>();
		List<String> asked = new ArrayList<>();
		// Builds 41 SKUs, one more than a batch of forty, so two sends are logged. Item 0 is
		// non-consumable, item 1 is a subscription and the rest are consumable; each price is i *
		// 100.
		for (int i = 0; i < 41; ++i) {
			skus.put("gem" + i, "G" + i);
			data.add("tstore.product.G" + i + "=" + (i == 0 ? "non-consumable" : i == 1 ? "subscription" : "consumable")
					+ "|" + i * 100 + "|Gem " + i);
			asked.add("gem" + i);
		}
		// "unknown" has no product ID. The answer echoes all 42 SKUs that were asked for but
		// describes only the 41 known ones.
		asked.add("unknown");
		TStoreIAP store = start(skus, data.toArray(new String[0]));
		store.queryStoreItems(asked);
		host.settle();
		Object[] answer = onlyAnswer("onQueryStoreItemsSuccessful");
		assertEquals(asked, answer[0]);
		List<ItemDescription> items = (List<ItemDescription>) answer[1];
		assertEquals(41, items.size());
		assertEquals(2, output().split("TStoreIAP.queryStoreItems: sending").length - 1);
		ItemDescription first = items.get(0);
		assertEquals(Arrays.asList("gem0", "Gem 0", null, InAppPurchaseType.INAPPPURCHASE_MANAGED, "\u20a90"),
				Arrays.asList(first.getSku(), first.getTitle(), first.getDescription(), first.getType(), first.getPrice()));
		// A subscription product is typed UNKNOWN, and consumable items become unmanaged.
		assertEquals(InAppPurchaseType.UNKNOWN, items.get(1).getType());
		assertEquals(InAppPurchaseType.INAPPPURCHASE_UNMANAGED, items.get(40).getType());
		assertEquals("gem40", items.get(40).getSku());
	}

	@Test
	public void requestPurchaseFailsAtOnceOrByTheStoresAnswer() throws Exception {
		TStoreIAP store = start(SKUS, CATALOG);
		// The first two requests fail before reaching the store. The third reaches it while the
		// code left by reset() is in force and fails as "Payment not available". The fourth is
		// answered with 9100 and comes back as a cancellation. Both of these last two report
		// unmanaged, since P2 is consumable.
		store.requestPurchase("coins", InAppPurchaseType.SUBSCRIPTION, null);
		store.requestPurchase("gems", InAppPurchaseType.INAPPPURCHASE, null);
		store.requestPurchase("coins", InAppPurchaseType.INAPPPURCHASE, null);
		host.settle();
		PaidTStore.answerPayments(9100);
		store.requestPurchase("coins", InAppPurchaseType.INAPPPURCHASE, null);
		host.settle();
		List<Object[]> failed = answers("onRequestPurchaseFailed");
		assertEquals(Arrays.asList("Subscriptions are not supported", "coins", InAppPurchaseType.SUBSCRIPTION), Arrays.asList(failed.get(0)));
		assertEquals(Arrays.asList("Unknown SKU", "gems", InAppPurchaseType.INAPPPURCHASE), Arrays.asList(failed.get(1)));
		assertEquals(Arrays.asList("Failed request: \"Payment not available\"", "coins", InAppPurchaseType.INAPPPURCHASE_UNMANAGED),
				Arrays.asList(failed.get(2)));
		assertEquals(Arrays.asList("coins", InAppPurchaseType.INAPPPURCHASE_UNMANAGED), Arrays.asList(answers("onRequestPurchaseCancelled").get(0)));
	}

	@Test
	public void paidPurchaseIsOwnedUntilConfirmed() throws Exception {
		TStoreIAP store = start(SKUS, CATALOG);
		// Payments answered with 0 succeed and produce a receipt.
		PaidTStore.answerPayments(0);
		store.requestPurchase("coins", InAppPurchaseType.INAPPPURCHASE, null);
		host.settle();
		Receipt receipt = (Receipt) onlyAnswer("onRequestPurchaseSuccessful")[0];
		assertEquals("coins", receipt.getSku());
		// The receipt data names the product ID, P2, not the game SKU.
		assertEquals("receipt for P2", receipt.getData());
		assertEquals(InAppPurchaseType.INAPPPURCHASE_UNMANAGED, receipt.getType());

		host.answers.clear();
		store.requestPurchase("coins", InAppPurchaseType.INAPPPURCHASE, null);
		// An unconfirmed consumable still counts as owned, so buying it again fails at once.
		assertEquals("Already owned", onlyAnswer("onRequestPurchaseFailed")[0]);

		host.answers.clear();
		// Confirming the token releases the consumable, so the next purchase of it succeeds.
		store.confirm(receipt.getToken(), "coins", InAppPurchaseType.INAPPPURCHASE_UNMANAGED);
		host.settle();
		store.requestPurchase("coins", InAppPurchaseType.INAPPPURCHASE, null);
		host.settle();
		assertEquals("coins", ((Receipt) onlyAnswer("onRequestPurchaseSuccessful")[0]).getSku());
	}

	@Test
	public void confirmIgnoresManagedItems() throws Exception {
		TStoreIAP store = start(SKUS, CATALOG);
		PaidTStore.answerPayments(0);
		store.requestPurchase("sword", InAppPurchaseType.INAPPPURCHASE_MANAGED, null);
		host.settle();
		// For a managed item confirm changes nothing, and the sword remains owned.
		store.confirm("t", "sword", InAppPurchaseType.INAPPPURCHASE_MANAGED);
		host.settle();
		host.answers.clear();
		store.requestPurchase("sword", InAppPurchaseType.INAPPPURCHASE_MANAGED, null);
		assertEquals("Already owned", onlyAnswer("onRequestPurchaseFailed")[0]);
	}

	@Test
	public void queryOwnedItemsGivesReceiptsWithGeneratedTokens() throws Exception {
		// Set before start so that this store, and the later one, can read "sword" as a managed
		// item.
		host.buildProperties.setProperty("IAP_MANAGED_ITEMS", "sword");
		TStoreIAP buyer = start(SKUS, CATALOG);
		PaidTStore.answerPayments(0);
		buyer.requestPurchase("sword", InAppPurchaseType.INAPPPURCHASE, null);
		buyer.requestPurchase("coins", InAppPurchaseType.INAPPPURCHASE, null);
		host.settle();

		// A fresh store sees the earlier purchases, because they stay in IapPlugin until reset().
		TStoreIAP store = start(SKUS, CATALOG);
		store.queryOwnedItems();
		host.settle();
		List<Receipt> receipts = ((OwnedItemsResponse) onlyAnswer("onQueryOwnedItemsSuccessful")[0]).getReceipts();
		assertEquals(2, receipts.size());
		// Tokens are generated as "FAKE_" plus the receipt's index, in receipt order.
		assertEquals(Arrays.asList("sword", "FAKE_0", InAppPurchaseType.INAPPPURCHASE_MANAGED),
				Arrays.asList(receipts.get(0).getSku(), receipts.get(0).getToken(), receipts.get(0).getType()));
		assertEquals(Arrays.asList("coins", "FAKE_1", InAppPurchaseType.INAPPPURCHASE_UNMANAGED),
				Arrays.asList(receipts.get(1).getSku(), receipts.get(1).getToken(), receipts.get(1).getType()));
	}

	@Test
	public void queryOwnedItemsReportsAFailedHistoryRequest() throws Exception {
		// With no catalog data the history request fails. The failure arrives as an error inside a
		// successful answer whose receipts list is empty.
		TStoreIAP store = start(SKUS);
		store.queryOwnedItems();
		host.settle();
		OwnedItemsResponse response = (OwnedItemsResponse) onlyAnswer("onQueryOwnedItemsSuccessful")[0];
		assertTrue(response.getReceipts().isEmpty());
		assertTrue(response.getErrors().get(0).getMessage().startsWith("Store not reachable"));
	}
}
