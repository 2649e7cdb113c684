package com.velvovia.vpn.subscription.b;

public class PeriodParser {
    private static Object lock = new Object();

    /**
     * The two vip SKUs and the store's periods of one year and one month ("P1Y", "P1M") map to
     * months; any other value, null included, gives -1.
     */
    public static int getMonths(String periodSku) {
        if ("vip_12_months".equals(periodSku) || "P1Y".equals(periodSku)) {
            return 12;
        } else if ("vip_1_month".equals(periodSku) || "P1M".equals(periodSku)) {
            return 1;
        }

        return -1;
    }
}
