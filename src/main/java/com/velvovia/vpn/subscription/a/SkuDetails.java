package com.velvovia.vpn.subscription.a;

public class SkuDetails {
    public String sku;
    public String price;
    /**
     * Defaults to "US$"; the constructor never sets it.
     */
    public String currency = "US$";
    public String title;

    public SkuDetails(String sku, String price, String title) {
        this.sku = sku;
        this.price = price;
        this.title = title;
    }
}
