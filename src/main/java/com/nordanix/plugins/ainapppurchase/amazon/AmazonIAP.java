/*
 * Connects the plugin's purchase interface to the Amazon purchasing SDK, where every request is
 * started through PurchasingManager and every answer comes back later through the inner observer.
 * init must run first: it registers the observer, the SDK then reports availability, a user ID
 * request follows, and only its answer reports init success or failure. Purchases and owned-item
 * queries finish in observer callbacks that turn Amazon receipts into plugin receipts. Store item
 * queries go through a StoreItemsRequestManager, which the observer's item data callback settles
 * by request ID. The feature set and user ID are shared state that the observer fills in and
 * destroy resets.
 */
package com.nordanix.plugins.ainapppurchase.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchaseCallbacks;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseFeature;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.OwnedItemsResponse;
import com.nordanix.plugins.ainapppurchase.common.RequestFailedException;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.gson.Gson;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * AInAppPurchase implementation that relies on Amazon's in app purchase services.
 */
public class AmazonIAP implements AInAppPurchase {

    /**
     * Largest SKU chunk sent in one item data request; for example 250 SKUs become three requests
     * of 100, 100 and 50.
     */
    private static final int MAX_SKUS_PER_STORE_ITEMS_REQUEST = 100;

    /**
     * Set by init and cleared by destroy; it holds the observer instance that was registered with
     * PurchasingManager.
     */
    private AmazonPurchaseObserver mAmazonPurchaseObserver;

    private final AInAppPurchasePlatformEnvironment platformEnvironment;
    private final AInAppPurchaseCallbacks callbacks;
    private final StoreItemsRequestManager storeItemsRequestManager;

    /**
     * Starts with only QUERY_STORE_ITEMS; the observer adds BILLING when the SDK is available and
     * SUBSCRIPTIONS once a non-null user ID arrives. EnumSet.of returns a mutable set, so these
     * additions work.
     */
    private Set<InAppPurchaseFeature> featureSet;
    /**
     * Stays null until a successful user ID response, and is null again after destroy.
     */
    private String userId;

    private final XLogger log = XLoggerFactory.getXLogger(getClass());

    public AmazonIAP(AInAppPurchasePlatformEnvironment platformEnvironment, AInAppPurchaseCallbacks callbacks) {
        this.platformEnvironment = platformEnvironment;
        this.callbacks = callbacks;
        // With a direct executor, each chunk's Request runs on the thread that calls
        // queryStoreItems, and that thread waits for the chunk's item data response.
        this.storeItemsRequestManager = new StoreItemsRequestManager(MoreExecutors.newDirectExecutorService(), MAX_SKUS_PER_STORE_ITEMS_REQUEST);
        this.featureSet = EnumSet.of(InAppPurchaseFeature.QUERY_STORE_ITEMS);
    }

    @Override
    public boolean isSupported(InAppPurchaseFeature feature) {
        // Before the SDK reports availability, only store item queries count as supported.
        return this.featureSet.contains(feature);
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public void init() {
        mAmazonPurchaseObserver = new AmazonPurchaseObserver(platformEnvironment.getCurrentActivity());
        // The results of every later PurchasingManager request arrive through this observer, so it
        // must be registered before any other method here is used.
        PurchasingManager.registerObserver(mAmazonPurchaseObserver);
    }

    @Override
    public void destroy() {
        mAmazonPurchaseObserver = null;
        // Resets the feature set to its state right after construction, so isSupported reports
        // only store item queries until the SDK becomes available again.
        featureSet = EnumSet.of(InAppPurchaseFeature.QUERY_STORE_ITEMS);
        userId = null;
    }

    @Override
    public void queryStoreItems(final List<String> skus) {
        // Completes when every SKU chunk has been answered, and fails if any chunk fails.
        ListenableFuture<List<ItemDescription>> future = queryStoreItemsImpl(skus);
        Futures.addCallback(future, new FutureCallback<List<ItemDescription>>() {
            @Override
            public void onSuccess(List<ItemDescription> itemDescriptions) {
                callbacks.onQueryStoreItemsSuccessful(skus, itemDescriptions);
            }

            @Override
            public void onFailure(Throwable throwable) {
                // For an Amazon FAILED status the throwable is the ExecutionException that wraps
                // the RequestFailedException, so the message ends in "queryStoreItems() Failed".
                callbacks.onQueryStoreItemsFailed(throwable.getMessage());
            }
        }, MoreExecutors.directExecutor());

    }

    @Override
    public void requestPurchase(String sku, InAppPurchaseType type, String developerPayload ) {
        // The type and developer payload are not passed to Amazon; the result arrives later in
        // onPurchaseResponse.
        PurchasingManager.initiatePurchaseRequest(sku);
    }

    @Override
    public void confirm(String token, String sku, InAppPurchaseType type) {
        // NOP
    }


    @Override
    public void queryOwnedItems() {
        // Starting at BEGINNING asks for the full purchase history; further pages are requested in
        // onPurchaseUpdatesResponse.
        PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * Maps Amazon item types to plugin types: ENTITLED becomes managed, CONSUMABLE becomes
     * unmanaged, and SUBSCRIPTION stays a subscription.
     */
    private InAppPurchaseType convertIAPType(Item.ItemType type) {
        InAppPurchaseType iapType;
        switch (type) {
            case ENTITLED:
                iapType = InAppPurchaseType.INAPPPURCHASE_MANAGED;
                break;
            case SUBSCRIPTION:
                iapType = InAppPurchaseType.SUBSCRIPTION;
                break;
            case CONSUMABLE:
                iapType = InAppPurchaseType.INAPPPURCHASE_UNMANAGED;
                break;
            // Any other type is logged and reported as UNKNOWN instead of throwing.
            default:
                log.error("Unknown item type {}", type);
                iapType = InAppPurchaseType.UNKNOWN;
        }
        return iapType;
    }

    private ListenableFuture<List<ItemDescription>> queryStoreItemsImpl(List<String> skus) {
        return storeItemsRequestManager.queryStoreItems(skus);
    }

    private class AmazonPurchaseObserver extends BasePurchasingObserver {
        private XLogger log = XLoggerFactory.getXLogger(getClass());

        public AmazonPurchaseObserver(Context context) {
            super(context);
        }

        @Override
        public void onSdkAvailable(boolean isTestMode) {
            log.entry(isTestMode);
            // Billing counts as supported from this point, but init is reported as complete only
            // after the user ID response.
            featureSet.add(InAppPurchaseFeature.BILLING);
            PurchasingManager.initiateGetUserIdRequest();
        }

        @Override
        public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
            log.entry(getUserIdResponse);
            log.debug("RequestId: {}", getUserIdResponse.getRequestId());
            log.debug("IdRequestStatus: {}", getUserIdResponse.getUserIdRequestStatus());
            if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                String userId = getUserIdResponse.getUserId();
                // A successful status with a null user ID still reports init success, but without
                // subscription support.
                if (userId != null) {
                    featureSet.add(InAppPurchaseFeature.SUBSCRIPTIONS);
                }
                AmazonIAP.this.userId = userId;
                callbacks.onInitSuccessful();
            }
            else {
                String message = String.format("Status %s", getUserIdResponse.getUserIdRequestStatus());
                callbacks.onInitFailed(message);
            }
        }

        @Override
        public void onItemDataResponse(ItemDataResponse itemDataResponse) {
            log.entry(itemDataResponse);
            log.debug("ItemDataRequestStatus: {}", itemDataResponse.getItemDataRequestStatus());
            log.debug("ItemDataRequestId: {}", itemDataResponse.getRequestId());

            // No case handles other statuses, so a response with any other status settles no
            // pending request.
            switch (itemDataResponse.getItemDataRequestStatus()) {

                // Falls through on purpose: unavailable SKUs are only logged, and the items that
                // were found still complete the request.
                case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                    for (String s : itemDataResponse.getUnavailableSkus()) {
                        log.warn("Unavailable SKU: {}", s);
                    }

                case SUCCESSFUL:
                    // Items come from the map's values, so their order follows the map and not the
                    // order of the SKUs requested.
                    final Map<String, Item> items = itemDataResponse.getItemData();
                    final List<ItemDescription> iapItems = Lists.newArrayList();
                    for (Item item : items.values()) {
                        ItemDescription desc = new ItemDescription(item.getSku(), item.getTitle(), item.getDescription(), convertIAPType(item.getItemType()), item.getPrice());
                        iapItems.add(desc);
                    }
                    // A false result means no pending Request carries this ID, for example when it
                    // was already settled.
                    if (!storeItemsRequestManager.onSuccess(itemDataResponse.getRequestId(), iapItems)) {
                        log.error("onItemDataResponse() not handled ID={}", itemDataResponse.getRequestId());
                    }
                    break;

                case FAILED:
                    // Settling with an exception makes the combined store items future fail.
                    if (!storeItemsRequestManager.onFailure(itemDataResponse.getRequestId(), new RequestFailedException("queryStoreItems() Failed"))) {
                        log.error("onItemDataResponse() not handled ID={}", itemDataResponse.getRequestId());
                    }
                    break;
            }
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
            log.entry(purchaseResponse);
            log.debug("PurchaseRequestStatus: {}", purchaseResponse.getPurchaseRequestStatus());
            switch (purchaseResponse.getPurchaseRequestStatus()) {
                case SUCCESSFUL:
                    handleReceipt(purchaseResponse.getReceipt(), false);
                    break;
                default:
                    // Every non-successful status gives the same failure callback, with an empty
                    // SKU and an UNKNOWN type.
                    callbacks.onRequestPurchaseFailed("Request failed", "", InAppPurchaseType.UNKNOWN);
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
            log.entry(purchaseUpdatesResponse);
            log.debug("PurchaseUpdatesRequestStatus: {}", purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
            log.debug("RequestID: {}", purchaseUpdatesResponse.getRequestId());
            switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
                case SUCCESSFUL:
                    // Each receipt is reported in its own owned items callback with a one-element
                    // list, not in a single combined list.
                    for (Receipt r : purchaseUpdatesResponse.getReceipts()) {
                        handleReceipt(r, true);
                    }

                    final Offset off = purchaseUpdatesResponse.getOffset();

                    // Pages are chained: each further request starts at the offset that Amazon
                    // returned, and its answer comes back into this method.
                    if (purchaseUpdatesResponse.isMore())
                    {
                        log.debug("Initiating Another Purchase Updates with offset: {}", off.toString());
                        PurchasingManager.initiatePurchaseUpdatesRequest(off);
                    }

                    break;

                default:
                    // A failed updates request is only logged, so no owned items callback is made.
                    log.error("Request failed");
            }
        }

        /**
         * Serializes the whole Amazon receipt with Gson and uses it as the receipt data; a null
         * receipt gives an empty JSON object.
         */
        private String genJSON(Receipt r) {
            final String json;
            if (r == null) {
                json = "{}";
            }
            else {
                final Gson gson = new Gson();
                json = gson.toJson(r);
            }
            return json;
        }

        private void handleReceipt(Receipt receipt, boolean queried) {
            if (receipt == null) {
                // A null receipt is reported as a purchase failure even when it came from an owned
                // items query.
                callbacks.onRequestPurchaseFailed("No receipt", null, InAppPurchaseType.UNKNOWN);
            }
            else {
                final com.nordanix.plugins.ainapppurchase.Receipt gluReceipt = new com.nordanix.plugins.ainapppurchase.Receipt();
                gluReceipt.setToken(receipt.getPurchaseToken());
                gluReceipt.setSku(receipt.getSku());
                gluReceipt.setData(genJSON(receipt));
                gluReceipt.setType(convertIAPType(receipt.getItemType()));
                if (queried) {
                    callbacks.onQueryOwnedItemsSuccessful(new OwnedItemsResponse(Lists.newArrayList(gluReceipt)));
                }
                else {
                    callbacks.onRequestPurchaseSuccessful(gluReceipt);
                }
            }
        }
    }

}
