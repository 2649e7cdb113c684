/*
 * Holds one product's id, period and price text. currency starts as "US$", and the constructor
 * leaves it unchanged.
 */
package com.velvovia.vpn.subscription.model;

public class SkuDetails {
    public String sku;
    public String price;
    public String currency = "US$";
    public String period;

    public SkuDetails(String sku, String period, String price) {
        this.sku = sku;
        this.price = price;
        this.period = period;
    }
}
