/*
 * Connects an in-app-purchase interface to the IapPlugin SDK. init creates the plugin on the UI
 * thread and turns on billing. Each later operation builds a RequestTask from two parts: a
 * Requester that formats the request string and sends it through the plugin, and a ResultHandler
 * inner class that turns each JSONResponse into callbacks. SKUs become store product IDs through
 * the map given at construction, and product IDs in responses go back to SKUs through its inverse.
 * An in-memory SKU-to-token map, touched only under the instance lock, records owned items:
 * purchases and owned-item queries add entries, consumption removes them, and requestPurchase
 * refuses SKUs already present.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchaseCallbacks;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseFeature;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.OwnedItemsResponse;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase._amiscutils.AndroidUtils;
import com.nordanix.plugins.ainapppurchase.common.MiscUtils;
import com.nordanix.plugins.ainapppurchase.common.ResultHandler;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.skplanet.dodo.IapPlugin;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * An implementation of the in-app-purchase plugin interface for the T Store.
 */
public class TStoreIAP implements AInAppPurchase {
    private final XLogger log = XLoggerFactory.getXLogger(getClass());

    private final AInAppPurchasePlatformEnvironment platformEnvironment;
    private final AInAppPurchaseCallbacks callbacks;
    /**
     * A copy of the caller's map, so later changes to the caller's map have no effect here.
     */
    private final Map<String, String> skuToIdMapping;
    /**
     * Inverse of skuToIdMapping, used by the handlers to turn product IDs in responses back into
     * SKUs.
     */
    private final Map<String, String> idToSkuMapping;
    /**
     * SKU to token for items believed owned. A token is either issued by the store (setToken) or
     * generated locally (generateToken). It is only read or written inside the synchronized
     * helpers below.
     */
    private final Map<String, String> ownedItems;
    /**
     * Starts with QUERY_STORE_ITEMS only. BILLING is added in init's success path, and destroy
     * does not remove it.
     */
    private final Set<InAppPurchaseFeature> featureSet;
    private final String appKey;
    /**
     * Counter for generated tokens; it starts at 0 and grows only when generateToken creates a new
     * token.
     */
    private int currentToken;
    /**
     * Null until init succeeds and set back to null by destroy. Every Requester below calls
     * through it, so no request can be sent before init.
     */
    private IapPlugin impl;

    public TStoreIAP(AInAppPurchasePlatformEnvironment platformEnvironment,
                     AInAppPurchaseCallbacks callbacks,
                     String appKey,
                     Map<String, String> skuMapping)
    {
        Preconditions.checkNotNull(appKey, "appKey == null");

        this.platformEnvironment = platformEnvironment;
        this.callbacks = callbacks;

        this.skuToIdMapping = Maps.newHashMap(skuMapping);
        this.idToSkuMapping = invertMap(skuToIdMapping);

        this.ownedItems = Maps.newHashMap();

        this.appKey = appKey;

        this.featureSet = EnumSet.of(InAppPurchaseFeature.QUERY_STORE_ITEMS);
    }

    /**
     * If two SKUs map to the same product ID, the entry visited last wins, and HashMap iteration
     * order decides which one that is.
     */
    private static Map<String, String> invertMap(Map<String, String> map)
    {
        Map<String, String> ret = Maps.newHashMap();

        for (Map.Entry<String, String> p : map.entrySet()) {
            ret.put(p.getValue(), p.getKey());
        }

        return ret;
    }

    @Override
    public boolean isSupported(InAppPurchaseFeature feature)
    {
        return featureSet.contains(feature);
    }

    @Override
    public String getUserId()
    {
        // No user identity is available from this store integration, so the result is always null.
        return null;
    }

    @Override
    public void init()
    {
        try {
            // The runnable runs on the UI thread and this call waits for it, so onInitSuccessful
            // is delivered before init returns.
            AndroidUtils.runOnUIThreadBlocking(new Runnable() {
                @Override
                public void run()
                {
                    impl = IapPlugin.getPlugin(platformEnvironment.getCurrentActivity());
                    // BILLING is enabled only after getPlugin has returned a plugin without
                    // throwing.
                    featureSet.add(InAppPurchaseFeature.BILLING);
                    callbacks.onInitSuccessful();
                }
            });
        }
        catch (Exception e) {
            log.error("Failed to initialize", e);

            callbacks.onInitFailed(e.getMessage());

            // Any exception releases a plugin that may already have been created. destroy does
            // nothing when impl is still null.
            destroy();
        }
    }

    @Override
    public void destroy()
    {
        // The null check makes a second destroy, or destroy before init, do nothing.
        if (impl != null) {
            impl.exit();
            impl = null;
        }
    }

    @Override
    public void queryStoreItems(List<String> skus)
    {
        // Unknown SKUs are dropped from the request. The handler still gets the full original skus
        // list and reports it back in onQueryStoreItemsSuccessful.
        List<String> products = convertSKUsToIds(skus);

        RequestTask.Requester requester = new RequestTask.Requester() {

            @Override
            public String buildRequest(List<String> products)
            {
                return RequestUtils.buildRequest(appKey, "request_product_info", products);
            }

            @Override
            public Bundle sendRequest(String request, IapPlugin.RequestCallback callback)
            {
                return impl.sendCommandRequest(request, callback);
            }
        };

        ResultHandler<JSONResponse> handler = new QueryStoreItemsHandler(skus);

        RequestTask task = new RequestTask(requester, handler, "TStoreIAP.queryStoreItems");

        /* Split the products into requests of at most 40 each. */
        for (int i = 0; i < products.size(); i += 40) {
            // Batches are cut at 40 IDs. For example, 95 IDs give sub-lists [0,40), [40,80) and
            // [80,95). An empty list adds no batch.
            int to = Math.min(i + 40, products.size());
            task.addProducts(products.subList(i, to));
        }

        task.run();
    }

    @Override
    public void requestPurchase(final String sku, InAppPurchaseType type, String developerPayload)
    {
        // Subscriptions are rejected before any ownership check or request.
        if (type == InAppPurchaseType.SUBSCRIPTION) {
            String m = "Subscriptions are not supported";
            callbacks.onRequestPurchaseFailed(m, sku, type);
            log.error(m);
            return;
        }

        // Ownership is checked only against the local map, which is filled by queryOwnedItems or
        // an earlier successful purchase. An item owned at the store but never loaded passes this
        // check.
        if (hasItem(sku)) {
            log.warn("Item \"{}\" already owned, If it's unmanaged, it must be confirmed first", sku);
            callbacks.onRequestPurchaseFailed("Already owned", sku, type);
            return;
        }

        final String productId = skuToIdMapping.get(sku);
        if (productId == null) {
            log.warn("Unknown SKU \"{}\"", sku);

            callbacks.onRequestPurchaseFailed("Unknown SKU", sku, type);
            return;
        }

        RequestTask.Requester requester = new RequestTask.Requester() {

            @Override
            public String buildRequest(List<String> products)
            {
                // The payment request string is built by hand rather than through RequestUtils.
                // Only the first product is used, and the API version is fixed at 1.
                // Locale.ENGLISH keeps %d in ASCII digits.
                String ret = String.format(Locale.ENGLISH,
                                         "appid=%s&product_id=%s&api_version=%d",
                                         appKey,
                                         products.get(0),
                                         1);
                return ret;
            }

            @Override
            public Bundle sendRequest(String request, IapPlugin.RequestCallback callback)
            {
                // Purchases go through sendPaymentRequest, while the other operations use
                // sendCommandRequest.
                return impl.sendPaymentRequest(request, callback);
            }
        };

        ResultHandler<JSONResponse> handler = new RequestPurchaseHandler(sku, type);

        RequestTask task = new RequestTask(requester, handler, "TStoreIAP.requestPurchase");

        List<String> products = Lists.newArrayList();
        products.add(productId);

        task.addProducts(products);
        task.run();
    }

    @Override
    public void confirm(final String token, final String sku, InAppPurchaseType type)
    {
        // Only unmanaged (consumable) items are consumed. Other types return with no callback and
        // stay in ownedItems.
        if (type != InAppPurchaseType.INAPPPURCHASE_UNMANAGED) {
            log.debug("Item {} is not consumable - ignore", sku);
            return;
        }

        final String productId = skuToIdMapping.get(sku);
        // An unmapped SKU also returns without a callback, so it stays marked as owned.
        if (productId == null) {
            log.warn("Failed to map SKU \"{}\" to Id - ignore", sku);
            return;
        }

        List<String> products = Lists.newArrayList();
        products.add(productId);

        /* Consume the product. */

        RequestTask.Requester requester = new RequestTask.Requester() {

            @Override
            public String buildRequest(List<String> products)
            {
                return RequestUtils.buildRequest(appKey,
                                                 "change_product_properties",
                                                 "subtract_points",
                                                 products);
            }

            @Override
            public Bundle sendRequest(String request, IapPlugin.RequestCallback callback)
            {
                return impl.sendCommandRequest(request, callback);
            }
        };

        // ConsumeHandler removes the SKU from ownedItems when the task finishes.
        ResultHandler<JSONResponse> handler = new ConsumeHandler(sku);

        RequestTask task = new RequestTask(requester, handler, "TStoreIAP.confirm");

        task.addProducts(products);
        task.run();
    }

    @Override
    public void queryOwnedItems()
    {
        RequestTask.Requester requester = new RequestTask.Requester() {

            @Override
            public String buildRequest(List<String> products)
            {
                return RequestUtils.buildRequest(appKey, "request_purchase_history", products);
            }

            @Override
            public Bundle sendRequest(String request, IapPlugin.RequestCallback callback)
            {
                return impl.sendCommandRequest(request, callback);
            }
        };

        ResultHandler<JSONResponse> handler = new QueryOwnedItemsHandler();

        RequestTask task = new RequestTask(requester, handler, "TStoreIAP.queryOwnedItems");

        // A single batch with a null product list is added, so buildRequest receives null as its
        // products.
        task.addProducts(null);
        task.run();
    }

    /**
     * Nothing is done here, because this implementation handles no activity results.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
    }

    /**
     * Order is kept and unmapped SKUs are skipped. For example, ["a","x","b"] with "x" unmapped
     * gives [id(a), id(b)].
     */
    private List<String> convertSKUsToIds(List<String> skus)
    {
        List<String> ret = Lists.newArrayList();

        for (String sku : skus) {
            String productId = skuToIdMapping.get(sku);
            if (productId == null) {
                log.warn("Unknown SKU \"{}\" - ignore", sku);
                continue;
            }

            ret.add(productId);
        }

        return ret;
    }

    /**
     * The four helpers below are synchronized on this instance so that reads and writes of
     * ownedItems never interleave.
     */
    private synchronized boolean hasItem(String sku)
    {
        return ownedItems.containsKey(sku);
    }

    private synchronized void consumeItem(String sku)
    {
        ownedItems.remove(sku);
    }

    /**
     * An existing token is returned unchanged, so repeated owned-item queries keep a SKU's token
     * stable. Otherwise a new one is made from the counter; for example, the first two new SKUs
     * get FAKE_0 and FAKE_1. Either way the SKU ends up in ownedItems.
     */
    private synchronized String generateToken(String sku)
    {
        String ret = ownedItems.get(sku);
        if (ret == null) {
            ret = String.format(Locale.ENGLISH, "FAKE_%d", currentToken);
            currentToken++;

            ownedItems.put(sku, ret);
        }

        return ret;
    }

    /**
     * Overwrites any earlier token, including a generated one, and returns the token so the caller
     * can use it inline.
     */
    private synchronized String setToken(String sku, String token)
    {
        ownedItems.put(sku, token);
        return token;
    }

    /* Handlers */

    private class QueryStoreItemsHandler implements ResultHandler<JSONResponse> {
        private final XLogger log = XLoggerFactory.getXLogger(getClass());
        private final List<String> skus;
        /**
         * Items from every batch collect here and are reported together in onDone.
         */
        private final List<ItemDescription> items;

        public QueryStoreItemsHandler(List<String> skus)
        {
            this.skus = skus;
            this.items = Lists.newArrayList();
        }

        @Override
        public void onResult(JSONResponse result)
        {
            for (JSONResponse.Product product : result.getResult().getProducts()) {
                String sku = idToSkuMapping.get(product.getId());
                if (sku == null) {
                    log.warn("Unknown product ID {} - ignore", product.getId());
                    continue;
                }

                String title = product.getName();
                // The response is not read for a description, so it is always null.
                String description = null;
                String kind = product.getKind();
                // The raw price value from the response gets a currency symbol, written as a
                // Unicode escape, in front of it.
                String price = String.format(Locale.ENGLISH, "\u20a9%s", product.getPrice());

                // Any kind other than the two matched strings stays UNKNOWN.
                InAppPurchaseType iapType = InAppPurchaseType.UNKNOWN;
                if (kind.equals("consumable")) {
                    iapType = InAppPurchaseType.INAPPPURCHASE_UNMANAGED;
                }
                else if (kind.equals("non-consumable")) {
                    iapType = InAppPurchaseType.INAPPPURCHASE_MANAGED;
                }

                ItemDescription desc = new ItemDescription(sku,
                                                           title,
                                                           description,
                                                           iapType,
                                                           price);
                items.add(desc);
            }
        }

        @Override
        public void onError(Throwable throwable)
        {
            log.error("queryStoreItems() failed", throwable);
            // The throwable's toString is used as the message, so its class name is included.
            callbacks.onQueryStoreItemsFailed(throwable.toString());
        }

        @Override
        public void onDone()
        {
            callbacks.onQueryStoreItemsSuccessful(skus, items);
        }
    }

    /**
     * Product lists from every batch are gathered in onResult and turned into receipts only in
     * onDone. onError reports the failure as a response with no receipts and the error.
     */
    private class QueryOwnedItemsHandler implements ResultHandler<JSONResponse> {
        private final XLogger log = XLoggerFactory.getXLogger(getClass());
        private final List<JSONResponse.Product> products;

        public QueryOwnedItemsHandler()
        {
            this.products = Lists.newArrayList();
        }

        @Override
        public void onResult(JSONResponse result)
        {
            // getProducts returns an array, and each batch's array is appended.
            Collections.addAll(products, result.getResult().getProducts());
        }

        @Override
        public void onError(Throwable throwable)
        {
            log.error("queryOwnedItems() failed", throwable);
            callbacks.onQueryOwnedItemsSuccessful(new OwnedItemsResponse(Lists.<Receipt>newArrayList(), null,
                                                                         Lists.newArrayList(throwable)));
        }

        @Override
        public void onDone()
        {
            List<String> skus = Lists.newArrayList();
            List<InAppPurchaseType> types = Lists.newArrayList();

            for (JSONResponse.Product product : products) {
                int validity = product.getValidity();
                // Products with validity 0 are not reported as owned and get no token.
                if (validity == 0) {
                    continue;
                }

                String sku = idToSkuMapping.get(product.getId());
                if (sku == null) {
                    log.warn("Unknown product ID: \"{}\" - ignore", product.getId());
                    continue;
                }

                skus.add(sku);

                String kind = product.getKind();

                InAppPurchaseType type = InAppPurchaseType.UNKNOWN;
                // Both consumable and non-consumable become the generic INAPPPURCHASE here;
                // adjustTypes may then change each entry.
                if (kind.equals("consumable") || kind.equals("non-consumable")) {
                    type = InAppPurchaseType.INAPPPURCHASE;
                }

                types.add(type);
            }

            // skus and types are parallel lists, and the loop below reads types.get(i) for
            // skus.get(i). adjustTypes must therefore return a list aligned with skus.
            types = MiscUtils.adjustTypes(platformEnvironment.getBuildProperties(), skus, types);

            int count = skus.size();
            List<Receipt> receipts = Lists.newArrayList();

            for (int i = 0; i < count; i++) {
                String sku = skus.get(i);
                // generateToken also records the SKU as owned, so after this query requestPurchase
                // refuses it until confirm consumes it.
                String token = generateToken(sku);

                Receipt receipt = new Receipt();

                receipt.setToken(token);
                receipt.setSku(sku);
                receipt.setType(types.get(i));

                receipts.add(receipt);
            }

            callbacks.onQueryOwnedItemsSuccessful(new OwnedItemsResponse(receipts));
        }
    }

    private class RequestPurchaseHandler implements ResultHandler<JSONResponse> {
        private final XLogger log = XLoggerFactory.getXLogger(getClass());
        private final String sku;
        private final InAppPurchaseType type;

        /**
         * The type is adjusted once, with the same adjustTypes rule as owned-item queries. Every
         * callback from this handler reports the adjusted type, not the caller's.
         */
        public RequestPurchaseHandler(String sku, InAppPurchaseType type)
        {
            List<String> skus = Lists.newArrayList(sku);
            List<InAppPurchaseType> types = MiscUtils.adjustTypes(platformEnvironment.getBuildProperties(),
                                                                  skus,
                                                                  Lists.newArrayList(type));

            this.sku = sku;
            this.type = types.get(0);
        }

        @Override
        public void onResult(JSONResponse result)
        {
            switch (result.getResult().getCode()) {
            case 0:
                String data = result.getResult().getReceipt();
                // The store-issued token replaces any generated token and marks the SKU as owned.
                String token = setToken(sku, result.getResult().getToken());

                Receipt receipt = new Receipt();

                receipt.setToken(token);
                receipt.setSku(sku);
                receipt.setData(data);
                receipt.setType(type);

                callbacks.onRequestPurchaseSuccessful(receipt);
                break;

            case 9100:
                /* The user cancelled the payment. */
                callbacks.onRequestPurchaseCancelled(sku, type);
                break;

            // Any other result code is reported as a failure that carries the store's message.
            default:
                String m = String.format(Locale.ENGLISH,
                                         "Failed request: \"%s\"",
                                         result.getResult().getMessage());

                callbacks.onRequestPurchaseFailed(m, sku, type);
                break;
            }
        }

        @Override
        public void onError(Throwable throwable)
        {
            log.error("requestPurchase() failed", throwable);
            // getMessage may be null, and it is passed on as it is.
            callbacks.onRequestPurchaseFailed(throwable.getMessage(), sku, type);
        }

        @Override
        public void onDone()
        {
        }
    }

    private class ConsumeHandler implements ResultHandler<JSONResponse> {
        private final XLogger log = XLoggerFactory.getXLogger(getClass());
        private final String sku;

        public ConsumeHandler(String sku)
        {
            Preconditions.checkNotNull(sku, "sku == null");
            this.sku = sku;
        }

        /**
         * The response content is ignored, so consumption is recorded in onDone whatever result
         * code came back.
         */
        @Override
        public void onResult(JSONResponse result)
        {
        }

        @Override
        public void onError(Throwable throwable)
        {
            // Only logged; the caller of confirm receives no failure callback.
            log.error("confirm() failed", throwable);
        }

        @Override
        public void onDone()
        {
            // The local ownership entry is removed, so requestPurchase accepts this SKU again.
            consumeItem(sku);
        }
    }
}
