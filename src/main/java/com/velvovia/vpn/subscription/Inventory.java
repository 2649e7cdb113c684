/*
 * Gathers query results in two maps keyed by SKU: IabHelper fills them through the package-private
 * add methods during a query, and callers read them afterwards. An entry whose SKU is already
 * present replaces the earlier one.
 */
package com.velvovia.vpn.subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the owned purchases whose signatures verified, and the store
 * details of the queried SKUs.
 */
public class Inventory {
    private Map<String, SkuInfo> skuInfos = new HashMap<String, SkuInfo>();
    private Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /**
     * The store details of a queried SKU, or null for a SKU the store did not list.
     */
    public SkuInfo getSkuInfo(String sku) {
        return skuInfos.get(sku);
    }

    public List<Purchase> getPurchases() {
        // Returns a new list in no fixed order; changing it leaves the inventory as it was.
        return new ArrayList<Purchase>(purchases.values());
    }

    void addSkuInfo(SkuInfo skuInfo) {
        skuInfos.put(skuInfo.getSku(), skuInfo);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    @Override
    public String toString() {
        return "Inventory{skus=" + skuInfos.keySet() + ", purchases=" + purchases.keySet() + "}";
    }
}
