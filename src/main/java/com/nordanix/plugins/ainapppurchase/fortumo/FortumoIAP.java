/*
 * Implements the plugin's in-app purchase interface on top of the Fortumo Android SDK, as a Guava
 * idle service whose state gates the purchase and query calls. init starts the service: startUp
 * advertises BILLING and enables the payment broadcast, and a listener reports the result to the
 * callbacks. destroy stops the service, and shutDown then disables the broadcast and stops the
 * query pool. A purchase launches the SDK's payment activity and finishes through
 * onActivityResult, which the host must forward. Owned managed items are found by querying each
 * one's purchase history on a small thread pool and merging the receipts.
 */
package com.nordanix.plugins.ainapppurchase.fortumo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fortumo.android.Fortumo;
import com.fortumo.android.PaymentRequest;
import com.fortumo.android.PaymentRequestBuilder;
import com.fortumo.android.PaymentResponse;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchaseCallbacks;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseFeature;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.OwnedItemsResponse;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Service;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONStringer;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Fortumo in-app purchase
 */
public class FortumoIAP extends AbstractIdleService implements AInAppPurchase {
	/**
	 * Request code for starting the purchase activity
	 */
	private static final int REQUEST_CODE = 0x1803;

	/**
	 * Timeout when getting purchase history
	 */
	private static final int PURCHASE_HISTORY_TIMEOUT_MS = 5000;

	/**
	 * Maximum number of requests to query owned items that run concurrently
	 */
	private static final int MAX_CONCURRENT_QUERY_OWNED_ITEMS_REQUEST_COUNT = 5;

	private final XLogger _log = XLoggerFactory.getXLogger(getClass());

	private final AInAppPurchasePlatformEnvironment _platformEnvironment;

	private final AInAppPurchaseCallbacks _callbacks;

	/**
	 * Map of SKU to item information
	 */
	private final Map<String, FortumoItemInfo> _itemInfoMap;

	private final boolean _debug;

	/**
	 * Holds only PURCHASE_MULTIPLE_ITEMS until startUp adds BILLING, so isSupported(BILLING) is
	 * false before the service is running.
	 */
	private final Set<InAppPurchaseFeature> _featureSet;

	/**
	 * This field is not final because shutDown clears it. Each queryOwnedItems call submits one
	 * task per managed item; at most five run at once and the rest wait in the queue.
	 */
	private ListeningExecutorService _queryOwnedItemsExecutor;

	/**
	 * @param platformEnvironment environment on which IAP will run
	 * @param callbacks needs to receive callbacks from the purchase flow.
	 */
	public FortumoIAP(AInAppPurchasePlatformEnvironment platformEnvironment, AInAppPurchaseCallbacks callbacks,
			List<FortumoItemInfo> itemInfoList, boolean debug) {
		_platformEnvironment = Preconditions.checkNotNull(platformEnvironment, "platformEnvironment == null");
		_callbacks = Preconditions.checkNotNull(callbacks, "callbacks == null");

		Preconditions.checkNotNull(itemInfoList, "itemInfoList == null");
		// Keyed by SKU, so if two items share a SKU the later one in the list replaces the
		// earlier. requestPurchase, queryOwnedItems and the cancel lookup all read item data from
		// here.
		_itemInfoMap = Maps.newHashMap();
		for (FortumoItemInfo item : itemInfoList) {
			_itemInfoMap.put(item.getSku(), item);
		}

		_debug = debug;

		_featureSet = EnumSet.of(InAppPurchaseFeature.PURCHASE_MULTIPLE_ITEMS);

		// The pool is created here rather than in startUp, so it exists even if init is never
		// called.
		_queryOwnedItemsExecutor = MoreExecutors.listeningDecorator(
				Executors.newFixedThreadPool(MAX_CONCURRENT_QUERY_OWNED_ITEMS_REQUEST_COUNT));
	}

	/**
	 * Debug rendering of every response field, used when logging each purchase history entry.
	 */
	private static String toString(PaymentResponse response) {
		return MoreObjects.toStringHelper(PaymentResponse.class)
				.add("billingStatus", response.getBillingStatus())
				.add("creditAmount", response.getCreditAmount())
				.add("creditName", response.getCreditName())
				.add("date", response.getDate())
				.add("messageId", response.getMessageId())
				.add("paymentCode", response.getPaymentCode())
				.add("priceAmount", response.getPriceAmount())
				.add("priceCurrency", response.getPriceCurrency())
				.add("productName", response.getProductName())
				.add("serviceId", response.getServiceId())
				.add("sku", response.getSku())
				.add("userId", response.getUserId())
				.toString();
	}

	/**
	 * Serializes the same twelve fields as toString into one JSON object, which becomes a
	 * receipt's data in queryOwnedItems.
	 */
	private static String toJson(PaymentResponse response) {
		JSONStringer json = new JSONStringer();
		try {
			json.object()
					.key("billingStatus").value(response.getBillingStatus())
					.key("creditAmount").value(response.getCreditAmount())
					.key("creditName").value(response.getCreditName())
					.key("date").value(response.getDate())
					.key("messageId").value(response.getMessageId())
					.key("paymentCode").value(response.getPaymentCode())
					.key("priceAmount").value(response.getPriceAmount())
					.key("priceCurrency").value(response.getPriceCurrency())
					.key("productName").value(response.getProductName())
					.key("serviceId").value(response.getServiceId())
					.key("sku").value(response.getSku())
					.key("userId").value(response.getUserId())
					.endObject();
		} catch (JSONException e) {
			// JSONException is checked, so it is wrapped in an unchecked exception to keep this
			// method's signature free of it.
			throw new RuntimeException("Invalid JSON", e); // should never happen
		}
		return json.toString();
	}

	@Override
	public boolean isSupported(InAppPurchaseFeature feature) {
		return _featureSet.contains(feature);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Returns <code>null</code>.
	 */
	@Override
	public String getUserId() {
		return null;
	}

	/**
	 * Initializes the instance. In-app purchases will not operate in any way
	 * until this method has been called, and it returned successfully.
	 */
	@Override
	public void init() {
		// A second init() throws IllegalStateException rather than reporting through the
		// callbacks. startAsync() runs startUp() asynchronously, so either callback may arrive on
		// another thread.
		Preconditions.checkState(state() == Service.State.NEW, "Can initialize only once");
		// The listener is registered before startAsync, so the RUNNING or FAILED transition cannot
		// happen before anything is listening.
		addListener(new Service.Listener() {
			@Override
			public void running() {
				_callbacks.onInitSuccessful();
			}

			@Override
			public void failed(Service.State from, Throwable throwable) {
				// Receives whatever startUp threw and passes on only its message, which can be
				// null.
				_callbacks.onInitFailed(throwable.getMessage());
			}
		}, MoreExecutors.directExecutor());
		startAsync();
	}

	@Override
	public void destroy() {
		// stopAsync() is asynchronous; shutDown() runs later on the service thread.
		stopAsync();
	}

	@Override
	public void queryStoreItems(List<String> skus) {
		assertRunning();
		Preconditions.checkNotNull(skus, "skus == null");

		// After the same state and null checks as the other calls, this reports failure through
		// the callback instead of throwing.
		_callbacks.onQueryStoreItemsFailed("queryStoreItems() is not supported");
	}

	@Override
	public void requestPurchase(String sku, InAppPurchaseType type, String developerPayload) {
		assertRunning();
		Preconditions.checkNotNull(sku, "sku == null");

		// Subscriptions are rejected before the SKU lookup, so an unknown subscription SKU still
		// gets the subscriptions message.
		if (type == InAppPurchaseType.SUBSCRIPTION) {
			String m = "Subscriptions are not supported";
			_log.warn(m);
			_callbacks.onRequestPurchaseFailed(m, sku, type);
		} else {
			FortumoItemInfo serviceInfo = _itemInfoMap.get(sku);
			if (serviceInfo == null) {
				String m = "Unknown SKU";
				_log.warn(m);
				_callbacks.onRequestPurchaseFailed(m, sku, type);
			} else {
				// The same current activity builds the intent and launches it. The result comes
				// back with REQUEST_CODE to onActivityResult.
				Context context = _platformEnvironment.getCurrentActivity();
				PaymentRequestBuilder builder = new PaymentRequestBuilder();
				builder.setService(serviceInfo.getServiceId(), serviceInfo.getInApplicationSecret());
				if (serviceInfo.getDisplayString() != null) {
					builder.setDisplayString(serviceInfo.getDisplayString());
				}
				// Only managed items are non-consumable; developerPayload is not used.
				builder.setConsumable(serviceInfo.getType() != InAppPurchaseType.INAPPPURCHASE_MANAGED);
				if (serviceInfo.getProductName() != null) {
					builder.setProductName(serviceInfo.getProductName());
				}
				// An icon id of 0 is treated as no icon, so the SDK default is kept.
				if (serviceInfo.getIconId() != 0) {
					builder.setIcon(serviceInfo.getIconId());
				}
				PaymentRequest request = builder.build();
				_platformEnvironment.getCurrentActivity().startActivityForResult(
						request.toIntent(context), REQUEST_CODE);
			}
		}
	}

	@Override
	public void confirm(String token, String sku, InAppPurchaseType type) {
		// Only checks state; no confirmation is sent anywhere.
		assertRunning();
	}

	@Override
	public void queryOwnedItems() {
		assertRunning();

		// Only items configured as INAPPPURCHASE_MANAGED are queried. With none, success is
		// reported at once with OwnedItemsResponse(null), and no pool thread is used.
		List<FortumoItemInfo> managedItems = Lists.newArrayList(Iterables.filter(
				_itemInfoMap.values(), new ManagedItemPredicate()));
		if (managedItems.isEmpty()) {
			OwnedItemsResponse response = new OwnedItemsResponse(null);
			_callbacks.onQueryOwnedItemsSuccessful(response);
		} else {
			// Filled by the per-item failure callbacks and passed into the final response.
			final List<Throwable> errors = Lists.newArrayList();
			List<ListenableFuture<Receipt>> responses = Lists.newArrayList();
			// Used only as a progress counter for log lines. With three managed items, the logs
			// show [1/3], [2/3] and [3/3] in the order the tasks start.
			final AtomicInteger requestCount = new AtomicInteger();
			final int managedItemsCount = managedItems.size();
			for (final FortumoItemInfo item : managedItems) {
				// Each task blocks in getPurchaseHistory for up to PURCHASE_HISTORY_TIMEOUT_MS on
				// a pool thread. It returns a receipt for the first billed entry of its own
				// service ID, or null when there is none.
				ListenableFuture<Receipt> future = _queryOwnedItemsExecutor.submit(new Callable<Receipt>() {
					@Override
					public Receipt call() {
						Context context = _platformEnvironment.getCurrentActivity();
						synchronized (requestCount) {
							_log.debug("getPurchaseHistory({}) [{}/{}]", item.getSku(), requestCount.incrementAndGet(), managedItemsCount);
						}
						List<PaymentResponse> paymentResponses = Fortumo.getPurchaseHistory(context,
								item.getServiceId(),  item.getInApplicationSecret(),
								PURCHASE_HISTORY_TIMEOUT_MS);
						for (PaymentResponse paymentResponse : paymentResponses) {
							_log.debug("{}", FortumoIAP.toString(paymentResponse));
							// Entries for a different service ID are logged as errors and skipped,
							// so they never become receipts.
							if (item.getServiceId().equals(paymentResponse.getServiceId())) {
								// 2 = billed
								if (paymentResponse.getBillingStatus() == 2) {
									// The token is the payment code, the type comes from the
									// configured item, and the data is the JSON of the whole
									// response.
									Receipt receipt = new Receipt();
									receipt.setSku(item.getSku());
									receipt.setToken(paymentResponse.getPaymentCode());
									receipt.setType(item.getType());
									receipt.setData(toJson(paymentResponse));
									return receipt;
								}
							} else {
								_log.error("getPurchaseHistory({}) Requested service ID '{}', got service ID '{}'",
										item.getSku(), item.getServiceId(), paymentResponse.getServiceId());
							}
						}
						_log.debug("getPurchaseHistory({}) - don't own", item.getSku());
						return null;
					}
				});
				responses.add(future);
				// This callback only collects exceptions; returned values are gathered by
				// successfulAsList below.
				Futures.addCallback(future, new FutureCallback<Receipt>() {
					@Override
					public void onSuccess(Receipt receipt) {
					}

					@Override
					public void onFailure(Throwable throwable) {
						errors.add(throwable);
					}
				}, MoreExecutors.directExecutor());
			}
			// successfulAsList completes once every task has finished and puts null in place of
			// each failed one. Failures therefore become nulls that are filtered out, and their
			// exceptions appear in the errors list. For example, with three items where one is
			// billed, one is not owned and one throws, the response holds one receipt and one
			// error.
			Futures.addCallback(
					Futures.successfulAsList(responses),
					new FutureCallback<List<Receipt>>() {
						@Override
						public void onSuccess(List<Receipt> receipts) {
							List<Receipt> ownedItems = Lists.newArrayList(
									Iterables.filter(receipts, new NotNullPredicate()));
							OwnedItemsResponse response = new OwnedItemsResponse(
									ownedItems, null, errors);
							_callbacks.onQueryOwnedItemsSuccessful(response);
						}

						@Override
						public void onFailure(Throwable throwable) {
							_callbacks.onQueryStoreItemsFailed(throwable.getMessage());
						}
					}, MoreExecutors.directExecutor()
			);
		}
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Results with any other request code are ignored, so other activities' results can be
		// forwarded here as well.
		if (requestCode == REQUEST_CODE) {
			// Without an intent, neither the SKU nor the type is known, so the failure is reported
			// with a null SKU and UNKNOWN.
			if (data == null) {
				_callbacks.onRequestPurchaseFailed("No data", null, InAppPurchaseType.UNKNOWN);
			} else {
				Bundle extras = data.getExtras();
				for (String key : extras.keySet()) {
					_log.debug("{} = {}", key, extras.get(key) != null ? extras.get(key).toString() : "<null>");
				}
				switch (resultCode) {
				case Activity.RESULT_OK:
					// Billed and pending statuses are only logged. Status 3 is the only one that
					// reaches the callbacks, and any other value does nothing. Result codes other
					// than OK and CANCELED are ignored.
					PaymentResponse response = new PaymentResponse(data);
					// Billing status: 1 = pending, 2 = billed, 3 = failed
					switch (response.getBillingStatus()) {
					case 2:
						_log.debug("Billed");
						break;
					case 1:
						_log.debug("Pending");
						break;
					case 3:
						_callbacks.onRequestPurchaseFailed("Failed", null, InAppPurchaseType.UNKNOWN);
						break;
					}
					break;
				case Activity.RESULT_CANCELED:
					// A cancel is mapped back to a SKU through the service ID extra. With no
					// extra, or no item matching it, the cancel callback gets a null SKU.
					String serviceId = extras.getString("com.fortumo.android.result.SERVICE_ID");
					String sku = null;
					if (serviceId != null) {
						sku = getSkuFromServiceId(serviceId);
					}
					_callbacks.onRequestPurchaseCancelled(sku, InAppPurchaseType.UNKNOWN);
					break;
				}
			}
		}
	}

	public XLogger getXLogger() {
		return _log;
	}

	@Override
	protected void startUp() {
		// Runs on the service's own thread after startAsync. An exception thrown here moves the
		// service to FAILED, and the init listener reports that as onInitFailed.
		Context c = _platformEnvironment.getCurrentActivity();
		boolean billingSupported = true;
		if (billingSupported) {
			_featureSet.add(InAppPurchaseFeature.BILLING);

			// Prevents other apps from getting our broadcasts
			Fortumo.enablePaymentBroadcast(c, "com.nordanix.plugins.ainapppurchase.PAYMENT_BROADCAST_PERMISSION");

			// SDK logging follows the debug flag given to the constructor.
			Fortumo.setLoggingEnabled(_debug);
		}
	}

	@Override
	protected void shutDown() {
		Fortumo.disablePaymentBroadcast(_platformEnvironment.getCurrentActivity());

		// The field is cleared before shutdownNow, which interrupts running history queries and
		// drops the ones still queued.
		ListeningExecutorService exec = _queryOwnedItemsExecutor;
		_queryOwnedItemsExecutor = null;
		if (exec != null) {
			//noinspection ResultOfMethodCallIgnored
			exec.shutdownNow();
		}
	}

	/**
	 * Scans the configured items one by one and returns null when no service ID matches. If
	 * several items share a service ID, the one found first in HashMap iteration order wins.
	 */
	private String getSkuFromServiceId(final String serviceId) {
		FortumoItemInfo info = Iterables.find(_itemInfoMap.values(), new Predicate<FortumoItemInfo>() {
			@Override
			public boolean apply(FortumoItemInfo fortumoItemInfo) {
				return serviceId.equals(fortumoItemInfo.getServiceId());
			}
		}, null);
		return info != null ? info.getSku() : null;
	}

	private void assertRunning() {
		// Throws IllegalStateException unless the service is RUNNING, so calls made while starting
		// or after stopping fail at once.
		Preconditions.checkState(isRunning(), "Not running");
	}

	private static class ManagedItemPredicate implements Predicate<FortumoItemInfo> {
		@Override
		public boolean apply(FortumoItemInfo fortumoItemInfo) {
			// Selects the items queryOwnedItems checks, since only managed items are looked up in
			// purchase history.
			return fortumoItemInfo.getType() == InAppPurchaseType.INAPPPURCHASE_MANAGED;
		}
	}

	private static class NotNullPredicate implements Predicate<Object> {
		@Override
		public boolean apply(Object o) {
			// Removes the null placeholders left by items that are not owned or whose query
			// failed.
			return o != null;
		}
	}
}
