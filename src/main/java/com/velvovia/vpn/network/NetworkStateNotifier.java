/*
 * Broadcasts the network type with throttling. A check that runs more than 2 seconds after the
 * last one stored in the ad preferences saves the new time first. It then detects the current type
 * with NetworkTypeDetector and sends it to the registered observers as an Integer.
 */
package com.velvovia.vpn.network;

import android.content.Context;

import com.velvovia.vpn.app.AppContext;

import java.util.Observable;

public class NetworkStateNotifier extends Observable {
    /**
     * check network state and notify observers
     */
    public void checkNetworkState(Context context) {
        long now = System.currentTimeMillis();
        long lastNotifyTime = AppContext.getAdPrefs().getLong("start_time", 0);


        if (now - lastNotifyTime > 2000) {
            // at most one check every 2 seconds
            AppContext.getAdPrefs().edit().putLong("start_time", now).apply();

            NetworkTypeDetector detector = new NetworkTypeDetector(context);
            int networkType = detector.getNetworkType();
            // Observable ignores notifyObservers unless the changed flag has been set first.
            setChanged();
            notifyObservers(networkType);
        }
    }
}
