package com.velvovia.vpn.subscription.b;

public class PeriodParser {
    private static Object lock = new Object();

    /**
     * Only the two vip SKUs map to months; any other value, null included, gives -1.
     */
    public static int getMonths(String periodSku) {
        if ("vip_12_months".equals(periodSku)) {
            return 12;
        } else if ("vip_1_month".equals(periodSku)) {
            return 1;
        }

        return -1;
    }
}
