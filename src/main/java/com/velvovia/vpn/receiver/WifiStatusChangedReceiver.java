/*
 * Every connectivity broadcast first goes to the shared NetworkStateNotifier, which works out the
 * network type and notifies the observers added through getObservable. Then, only on Wi-Fi with
 * the VPN off, the network's extra info is checked against the trusted list, and an untrusted
 * network gets the notification.
 */
package com.velvovia.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.VpnAgent;

import com.velvovia.vpn.network.NetworkStateNotifier;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.AppNotificationHelper;

import java.util.Observable;

/**
 * Receives the system's connectivity and Wi-Fi state changes. It tells the observers of its shared
 * Observable the network type (0 offline, 1 mobile, 2 Wi-Fi) and, on a Wi-Fi network the user has
 * not trusted, posts the Wi-Fi changed notification while the VPN is off.
 */
public class WifiStatusChangedReceiver extends BroadcastReceiver {
    /**
     * A NetworkStateNotifier, since a plain Observable notifies nobody without its protected
     * setChanged(); it also keeps to one notice every 2 seconds.
     */
    private static NetworkStateNotifier observable = new NetworkStateNotifier();

    /**
     * Returned as a plain Observable, so callers can add or remove observers but cannot call the
     * notifier's own methods.
     */
    public static Observable getObservable() {
        return observable;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        observable.checkNetworkState(context);

        // No notification is posted while the VPN is connected or when the device is not on Wi-Fi.
        if (AppUtils.isWifiConnected(context) && !VpnAgent.getInstance().isConnected()) {
            // getInstance first: isTrustedWifi answers false until the helper has loaded its list.
            AppNotificationHelper helper = AppNotificationHelper.getInstance(context);
            if (!AppNotificationHelper.isTrustedWifi(AppUtils.getWifiExtraInfo(context))) {
                helper.showWifiChangedNotification();
            }
        }
    }
}
