package com.mobvista.msdk.out;

import com.mobvista.msdk.MobVistaSDK;

/**
 * Stand-in for the Mobvista SDK's factory (the ad network cannot be reached here).
 */
public class MobVistaSDKFactory {
    private static MobVistaSDK sSdk;

    public static synchronized MobVistaSDK getMobVistaSDK() {
        if (sSdk == null) {
            sSdk = new MobVistaSDK();
        }
        return sSdk;
    }
}
