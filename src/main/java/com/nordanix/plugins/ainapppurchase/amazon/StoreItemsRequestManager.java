/*
 * Matches Amazon store item requests with the item data responses that arrive later through the
 * observer. queryStoreItems splits the SKUs into chunks of at most maxSKUs and submits one Request
 * per chunk to the executor. Each Request starts an item data request, keeps the ID it returns,
 * and waits on its own future. onSuccess and onFailure find the pending Request with the
 * response's ID, settle its future and remove it from the set. The chunk results are then
 * concatenated in chunk order.
 */
package com.nordanix.plugins.ainapppurchase.amazon;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

public class StoreItemsRequestManager {

    private ListeningExecutorService executorService;
    private int maxSKUs;
    /**
     * Holds the Requests that have been submitted but not yet answered; access is synchronized on
     * the set, because Requests are added here and removed by observer callbacks.
     */
    private final Set<Request> requests;
    /**
     * Stateless, so one instance is shared by all queries.
     */
    private final ListConcatenator<ItemDescription> cachedResponseConcatenator = new ListConcatenator<ItemDescription>();

    public StoreItemsRequestManager(ExecutorService executorService, int maxSKUs) {
        this.executorService = MoreExecutors.listeningDecorator(executorService);
        this.requests = Sets.newHashSet();
        this.maxSKUs = maxSKUs;
    }

    public ListenableFuture<List<ItemDescription>> queryStoreItems(List<String> skus) {
        final List<ListenableFuture<List<ItemDescription>>> futures = Lists.newArrayList();
        // Lists.partition needs a positive maxSKUs; an empty SKU list gives no chunks, so the
        // returned future succeeds with an empty list.
        for (List<String> sub : Lists.partition(skus, maxSKUs)) {
            final Request request = new Request(sub);
            // The Request is added before it is submitted, so it is already in the set when its
            // response comes back.
            synchronized (requests) {
                requests.add(request);
            }
            final ListenableFuture<List<ItemDescription>> requestFuture = executorService.submit(request);
            futures.add(requestFuture);

        }
        // allAsList keeps the order of the chunks and fails as soon as any chunk fails.
        return Futures.transform(Futures.allAsList(futures), cachedResponseConcatenator, MoreExecutors.directExecutor());
    }

    public boolean onSuccess(final String requestId, final List<ItemDescription> items) {
        return propagateCallToRequests(new Predicate<Request>() {
            @Override
            public boolean apply(Request request) {
                return request.onSuccess(requestId, items);
            }

        });
    }

    public boolean onFailure(final String requestId, final Throwable throwable) {
        return propagateCallToRequests(new Predicate<Request>() {
            @Override
            public boolean apply(Request request) {
                return request.onFailure(requestId, throwable);
            }

        });
    }

    private boolean propagateCallToRequests(Predicate<Request> predicate) {
        synchronized (requests) {
            boolean ret;
            // Only the first Request whose ID matches is settled; a false result leaves the set
            // unchanged.
            final Request handledBy = Iterables.find(requests, predicate, null);
            if (handledBy != null) {
                // Removing the settled Request means a second response with the same ID is
                // reported as not handled.
                requests.remove(handledBy);
                ret = true;
            }
            else {
                ret = false;
            }
            return ret;
        }
    }

    /**
     * Joins the chunk result lists in order; for example [[a, b], [c]] becomes [a, b, c].
     */
    private static class ListConcatenator<V> implements Function<List<List<V>>,List<V>> {
        @Override
        public List<V> apply(List<List<V>> lists) {
            final List<V> ret = Lists.newArrayList();
            for (List<V> sub : lists) {
                ret.addAll(sub);
            }
            return ret;
        }

    }

    /**
     * Request does not override equals, so the pending set compares Requests by identity.
     */
    private static class Request implements Callable<List<ItemDescription>>{
        private String requestId;
        private Set<String> skus;
        private SettableFuture<List<ItemDescription>> future = SettableFuture.create();

        public Request(List<String> skus) {
            // Copying into a set removes duplicate SKUs within a chunk before they are sent to
            // Amazon.
            this.skus = Sets.newHashSet(skus);
        }

        public synchronized boolean onSuccess(String requestId, List<ItemDescription> items) {
            boolean handled;
            // Objects.equal also compares null values, and the ID is null until call has started
            // the request.
            if (!Objects.equal(this.requestId, requestId)) {
                handled = false;
            }
            else {
                future.set(items);
                handled = true;
            }
            return handled;
        }

        public synchronized boolean onFailure(String requestId, Throwable throwable) {
            boolean handled;
            if (!Objects.equal(this.requestId, requestId)) {
                handled = false;
            }
            else {
                future.setException(throwable);
                handled = true;
            }
            return handled;
        }

        @Override
        public List<ItemDescription> call() throws InterruptedException, ExecutionException {
            // The ID is stored under this Request's lock, which onSuccess and onFailure wait for,
            // so that a response arriving at once still finds it. This call blocks until one of
            // them settles the future.
            synchronized (this) {
                requestId = PurchasingManager.initiateItemDataRequest(skus);
            }
            return future.get();
        }
    }

}
