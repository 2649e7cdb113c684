/*
 * Reads four fields from one store product JSON entry; missing fields become empty strings or 0
 * instead of errors, and only malformed JSON throws. getSku is package-private and used by
 * Inventory to key entries.
 */
package com.velvovia.vpn.subscription;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store lists them (one entry of getSkuDetails' DETAILS_LIST).
 */
public class SkuInfo {
    private String sku;
    private String price;
    private long priceAmountMicros;
    private String subscriptionPeriod;

    public SkuInfo(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        price = o.optString("price");
        // Price in millionths of the currency unit: 35990000 is 35.99.
        priceAmountMicros = o.optLong("price_amount_micros");
        subscriptionPeriod = o.optString("subscriptionPeriod");
    }

    String getSku() {
        return sku;
    }

    /**
     * The formatted store price, e.g. "$35.99".
     */
    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    /**
     * The store's ISO 8601 period, e.g. "P1M" or "P1Y".
     */
    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }
}
