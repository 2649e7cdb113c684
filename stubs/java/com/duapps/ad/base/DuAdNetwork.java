package com.duapps.ad.base;

import android.content.Context;

/**
 * Stand-in for the DU ad SDK's DuAdNetwork (the ad network cannot be reached here): it keeps the
 * placement config it is given.
 */
public class DuAdNetwork {
    private static String sConfigJson;

    public static void init(Context context, String configJson) {
        sConfigJson = configJson;
    }
}
