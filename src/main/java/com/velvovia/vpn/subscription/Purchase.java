/*
 * Parses one purchase JSON object into fields at construction and keeps the original text and the
 * signature next to them. Only the top-level parse can fail: malformed JSON throws JSONException,
 * while a missing field takes the org.json opt default, an empty string or 0. IabHelper builds one
 * only after the signature has verified.
 */
package com.velvovia.vpn.subscription;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned or just bought item, read from the store's purchase data JSON, with the store's
 * signature of that JSON.
 */
public class Purchase {
    /**
     * Can be read directly as well as through getOrderId.
     */
    public String orderId;
    private String itemType;
    private String packageName;
    private String sku;
    private long purchaseTime;
    private int purchaseState;
    private String developerPayload;
    private String purchaseToken;
    /**
     * Kept word for word because the store's signature covers this exact text.
     */
    private String originalJson;
    private String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        orderId = o.optString("orderId");
        packageName = o.optString("packageName");
        sku = o.optString("productId");
        // Milliseconds since the epoch, as the store sends it; 0 when the field is missing.
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        purchaseToken = o.optString("purchaseToken");
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * "subs" for a subscription, "inapp" for a one-time item.
     */
    public String getItemType() {
        return itemType;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    /**
     * The same value as getSku, under the store's field name.
     */
    public String getProductId() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getDataSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "):" + originalJson;
    }
}
