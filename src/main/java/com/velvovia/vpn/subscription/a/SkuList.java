/*
 * Supplies the fixed subscription product ids that ChargeTask's inventory query asks about, in a
 * new mutable list on every call.
 */
package com.velvovia.vpn.subscription.a;

import java.util.ArrayList;
import java.util.List;

public class SkuList {

    public static List<String> getSubscriptionSkus() {

        List<String> skuList = new ArrayList();
        skuList.add("vip_1_month");
        skuList.add("vip_12_months");
        skuList.add("vpn_sub_1month_trial");
        skuList.add("vpn_sub_1month_trial_3");

        return skuList;
    }
}
