/*
 * Runs a queue of T Store requests strictly one at a time. run() sends the first request, and each
 * parsed answer goes to handler.onResult before the next send, so the chain of callbacks is the
 * loop itself. When the queue runs out, onDone is called. The chain stops and reports one
 * RequestFailedException with a RequestContext on any of these: a send that returns no Bundle, an
 * error answer, or an answer that cannot be parsed. Each request gets its own Callback, whose
 * claim() flag lets only the first answer to that request count.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import android.os.Bundle;

import com.nordanix.plugins.ainapppurchase.common.RequestContext;
import com.nordanix.plugins.ainapppurchase.common.RequestFailedException;
import com.nordanix.plugins.ainapppurchase.common.ResultHandler;
import com.google.common.collect.Lists;
import com.skplanet.dodo.IapPlugin;

import java.util.List;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Sends its requests one after another. Each answer is parsed and given to the handler's onResult
 * before the next request is sent; onDone follows the last one. The first failure is given to
 * onError, once, and nothing more is sent.
 */
class RequestTask {
    private final XLogger log = XLoggerFactory.getXLogger(getClass());

    interface Requester {
        String buildRequest(List<String> products);

        Bundle sendRequest(String request, IapPlugin.RequestCallback callback);
    }

    private final Requester requester;
    private final ResultHandler<JSONResponse> handler;
    private final String name;
    /**
     * Each entry is one request's product list, which may be null. next is the index of the next
     * entry to send and only grows, so calling run() again after onDone simply calls onDone again.
     */
    private final List<List<String>> requests = Lists.newArrayList();
    private int next;

    RequestTask(Requester requester, ResultHandler<JSONResponse> handler, String name)
    {
        this.requester = requester;
        this.handler = handler;
        this.name = name;
    }

    /** Adds one request. The list is copied; null gives a request with no product list. */
    void addProducts(List<String> products)
    {
        requests.add(products == null ? null : Lists.newArrayList(products));
    }

    void run()
    {
        sendNext();
    }

    private void sendNext()
    {
        // This also covers a task with no requests: run() then calls onDone at once without
        // sending anything.
        if (next == requests.size()) {
            handler.onDone();
            return;
        }

        // next is advanced before the send. If the callback answers inside sendRequest and
        // recurses into sendNext, it then picks the following entry instead of resending this one.
        String request = requester.buildRequest(requests.get(next++));
        Callback callback = new Callback(request);

        log.debug("{}: sending {}", name, request);
        Bundle bundle = requester.sendRequest(request, callback);
        // A null Bundle means the request did not go out. claim() is checked first, so if the
        // callback already answered during sendRequest, no second report is made.
        if (bundle == null && callback.claim()) {
            callback.fail("Request not sent", null, null, null, null);
        }
    }

    /** Takes the one answer to one request; anything after it is ignored. */
    private class Callback implements IapPlugin.RequestCallback {
        private final String request;
        private boolean answered;

        Callback(String request)
        {
            this.request = request;
        }

        /**
         * Synchronized so that checking and setting the flag is one step when sendNext and an
         * answer race. The first caller gets true and every later call gets false.
         */
        synchronized boolean claim()
        {
            boolean ret = !answered;
            answered = true;
            return ret;
        }

        @Override
        public void onResponse(String requestId, String response)
        {
            if (!claim()) {
                return;
            }

            JSONResponse parsed = null;
            RuntimeException cause = null;
            try {
                parsed = JSONResponse.fromJson(response);
            }
            catch (RuntimeException e) {
                cause = e;
            }

            // Gson gives null for empty input, and an object without "result" leaves getResult
            // null. Both count as a parse failure, with the parse exception, if there was one, as
            // the cause.
            if (parsed == null || parsed.getResult() == null) {
                fail("Cannot parse the response", cause, requestId, null, response);
            }
            else {
                handler.onResult(parsed);
                // The next request goes out only after onResult returns, which keeps results in
                // request order.
                sendNext();
            }
        }

        @Override
        public void onError(String requestId, String errorCode, String message)
        {
            if (claim()) {
                fail(message, null, requestId, errorCode, null);
            }
        }

        /* Only after claim() has returned true. */
        void fail(String message, Throwable cause, String requestId, String errorCode,
                  String response)
        {
            // The context carries the task name as the request type, plus whatever is known of the
            // request id, error code and raw response. A null-Bundle failure has only the request
            // text.
            RequestContext context = new RequestContext().setRequestType(name).setRequest(request)
                    .setRequestId(requestId).setErrorCode(errorCode).setResponse(response);
            log.warn("{} failed: {}", name, message);
            handler.onError(new RequestFailedException(message, cause).setContext(context));
        }
    }
}
