/*
 * Builds a T Store command's JSON text with Gson. app_key and method are always written first;
 * action and products follow only when given. The three-argument overload passes a null action, so
 * that field is left out.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Builds T Store command requests, for example
 * {"app_key":"KEY","method":"change_product_properties","action":"subtract_points","products":["P1"]}.
 */
class RequestUtils {
    private RequestUtils()
    {
    }

    static String buildRequest(String appKey, String method, List<String> products)
    {
        return buildRequest(appKey, method, null, products);
    }

    /**
     * A null action or a null product list leaves that field out.
     */
    static String buildRequest(String appKey, String method, String action, List<String> products)
    {
        JsonObject ret = new JsonObject();
        ret.addProperty("app_key", appKey);
        ret.addProperty("method", method);

        if (action != null) {
            ret.addProperty("action", action);
        }

        // An empty list still writes "products":[]. Only null leaves the field out.
        if (products != null) {
            JsonArray ids = new JsonArray();
            for (String product : products) {
                ids.add(product);
            }
            ret.add("products", ids);
        }

        return ret.toString();
    }
}
