package com.cloudtech.ads.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Stand-in for CloudTech's CTService (the ad network cannot be reached here). A native request
 * with a slot id answers onAdviewGotAdSucceed on the main thread, one with none onAdviewGotAdFail.
 */
public class CTService {
    private static String sSlotId;

    public static void init(Context context, String slotId) {
        sSlotId = slotId;
    }

    public static void getAdvanceNative(final String slotId, final Context context, final CTAdEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                CTAdvanceNative ad = new CTAdvanceNative(context, slotId, listener);
                if (TextUtils.isEmpty(slotId)) {
                    listener.onAdviewGotAdFail(ad);
                } else {
                    listener.onAdviewGotAdSucceed(ad);
                }
            }
        });
    }
}
