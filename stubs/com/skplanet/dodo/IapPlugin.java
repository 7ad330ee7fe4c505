// Stand-in for the T Store in-app purchase SDK's plug-in, a billing service, used only to run the
// plug-in here; the game brings the real SDK.
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import stubdata.StubData;

public class IapPlugin {
    /** The answer to payments: 9999, not available; only test code sets 0 (paid) or 9100 (cancelled). */
    static int paymentCode = 9999;
    /** Product IDs bought, kept by the store for the user; used on the main looper only. */
    static final Set<String> purchased = new LinkedHashSet<>();

    public interface RequestCallback {
        void onResponse(String requestId, String response);

        void onError(String requestId, String errorCode, String message);
    }

    /**
     * The products come from the run's data, read once when the plug-in is made, not from the
     * store's server.
     */
    private final Properties catalog = StubData.load();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AtomicInteger lastId = new AtomicInteger();
    private volatile boolean exited;

    private IapPlugin()
    {
    }

    public static IapPlugin getPlugin(Context context)
    {
        return new IapPlugin();
    }

    public void exit()
    {
        exited = true;
    }

    /** Returns the request id under "req.id", or null after exit(). */
    public Bundle sendCommandRequest(String request, RequestCallback callback)
    {
        return send(callback, () -> command(request));
    }

    /** The request is "appid=KEY&product_id=ID&api_version=1". */
    public Bundle sendPaymentRequest(String request, RequestCallback callback)
    {
        return send(callback, () -> payment(request));
    }

    private Bundle send(RequestCallback callback, Supplier<String> answer)
    {
        if (exited) {
            return null;
        }

        String id = "req-" + lastId.incrementAndGet();
        handler.post(() -> {
            // A run that names no catalog has no store to reach.
            if (catalog.stringPropertyNames().stream().noneMatch(key -> key.startsWith("tstore.product."))) {
                callback.onError(id, "network", "Store not reachable");
                return;
            }
            String response;
            try {
                response = answer.get();
            }
            catch (RuntimeException e) {
                callback.onError(id, "bad_request", e.toString());
                return;
            }
            callback.onResponse(id, response);
        });

        Bundle ret = new Bundle();
        ret.putString("req.id", id);
        return ret;
    }

    private String command(String request)
    {
        JsonObject r = JsonParser.parseString(request).getAsJsonObject();
        String method = r.get("method").getAsString();
        JsonArray ids = r.has("products") ? r.getAsJsonArray("products") : new JsonArray();
        JsonArray products = new JsonArray();

        if (method.equals("request_product_info")) {
            for (JsonElement id : ids) {
                JsonObject p = product(id.getAsString(), 0);
                if (p != null) {
                    products.add(p);
                }
            }
        }
        else if (method.equals("request_purchase_history")) {
            // The history is only what this process bought and is lost when it ends, whereas the
            // real store keeps purchases on its server.
            for (String id : purchased) {
                products.add(product(id, 1));
            }
        }
        else if (method.equals("change_product_properties")
                 && String.valueOf(r.get("action")).equals("\"subtract_points\"")) {
            for (JsonElement id : ids) {
                purchased.remove(id.getAsString());
            }
        }
        else {
            throw new IllegalArgumentException("Unknown method " + method);
        }

        JsonObject ret = result(0, "OK");
        ret.add("products", products);
        return answer(ret);
    }

    private String payment(String request)
    {
        String productId = null;
        for (String pair : request.split("&")) {
            if (pair.startsWith("product_id=")) {
                productId = pair.substring("product_id=".length());
            }
        }

        // No payment screen opens here: the answer comes at once from the run's catalog and
        // paymentCode, whereas the real plug-in has the user pay through the store's own screen.
        if (productId == null || product(productId, 1) == null) {
            return answer(result(9999, "Payment not available"));
        }
        if (paymentCode != 0) {
            return answer(result(paymentCode, "Payment not available"));
        }

        purchased.add(productId);
        JsonObject ret = result(0, "OK");
        ret.addProperty("receipt", "receipt for " + productId);
        ret.addProperty("token", "token-" + lastId.incrementAndGet());
        return answer(ret);
    }

    /** From "tstore.product.ID=kind|price|name"; null if the catalog has no such ID. */
    private JsonObject product(String id, int validity)
    {
        String value = catalog.getProperty("tstore.product." + id);
        if (value == null) {
            return null;
        }

        String[] parts = value.split("\\|", 3);
        JsonObject ret = new JsonObject();
        ret.addProperty("id", id);
        ret.addProperty("kind", parts[0]);
        ret.addProperty("price", parts[1]);
        ret.addProperty("name", parts[2]);
        ret.addProperty("validity", validity);
        return ret;
    }

    private static JsonObject result(int code, String message)
    {
        JsonObject ret = new JsonObject();
        ret.addProperty("code", code);
        ret.addProperty("message", message);
        return ret;
    }

    private static String answer(JsonObject result)
    {
        return "{\"result\":" + result + "}";
    }
}
