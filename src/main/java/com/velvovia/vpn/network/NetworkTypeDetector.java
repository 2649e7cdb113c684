/*
 * Maps the device's active connection onto three codes: off, mobile or Wi-Fi.
 */
package com.velvovia.vpn.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class NetworkTypeDetector {

    /**
     * These are the codes that getNetworkType returns and that NetworkStateNotifier passes to its
     * observers.
     */
    public static final int RADIO_OFF = 0;
    public static final int RADIO_MOBILE = 1;
    public static final int RADIO_WIFI = 2;

    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    private TelephonyManager telephonyManager;

    /**
     * System services are looked up once here; getNetworkType reads only the connectivity manager.
     */
    public NetworkTypeDetector(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Returns RADIO_OFF in four cases: there is no connectivity manager, there is no active
     * network, the active network is unavailable, or its type is neither mobile nor Wi-Fi (for
     * example ethernet).
     */
    public int getNetworkType() {
        int type = RADIO_OFF;
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
                int networkType = activeNetworkInfo.getType();
                if (networkType == ConnectivityManager.TYPE_MOBILE) {
                    type = RADIO_MOBILE;
                } else if (networkType == ConnectivityManager.TYPE_WIFI) {
                    type = RADIO_WIFI;
                }
            }
        }
        return type;
    }
}
