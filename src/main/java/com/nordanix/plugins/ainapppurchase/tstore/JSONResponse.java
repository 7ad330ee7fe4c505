package com.nordanix.plugins.ainapppurchase.tstore;

import com.google.gson.Gson;

/**
 * A T Store answer, for example
 * {"result":{"code":0,"message":"OK","products":[{"id":"P1","name":"Gold","kind":"consumable",
 * "price":"1000","validity":1}]}}. A payment answer has "receipt" and "token" in "result".
 */
class JSONResponse {
    private static final Gson GSON = new Gson();

    private Result result;

    /**
     * Returns null for empty input, and throws a JsonParseException for text that is not such an
     * answer.
     */
    static JSONResponse fromJson(String json)
    {
        return GSON.fromJson(json, JSONResponse.class);
    }

    public Result getResult()
    {
        return result;
    }

    static class Result {
        private int code;
        private String message;
        private String receipt;
        private String token;
        private Product[] products;

        public int getCode()
        {
            return code;
        }

        public String getMessage()
        {
            return message;
        }

        public String getReceipt()
        {
            return receipt;
        }

        public String getToken()
        {
            return token;
        }

        /**
         * An answer without products gives an empty array.
         */
        public Product[] getProducts()
        {
            return products == null ? new Product[0] : products;
        }
    }

    static class Product {
        private String id;
        private String name;
        private String kind;
        private String price;
        private int validity;

        public String getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        public String getKind()
        {
            return kind;
        }

        public String getPrice()
        {
            return price;
        }

        public int getValidity()
        {
            return validity;
        }
    }
}
