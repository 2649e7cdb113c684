/*
 * Passes every broadcast it receives to the single listener given at construction; with a null
 * listener it ignores them. It does no filtering itself, so the filter it is registered with
 * decides which broadcasts arrive.
 */
package com.velvovia.vpn.subscription;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's "purchases updated" broadcast, which the registering screen filters for,
 * and tells its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    private BillingBroadcastListener listener;

    public IabBroadcastReceiver(BillingBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.receivedBroadcast();
        }
    }

    public interface BillingBroadcastListener {
        void receivedBroadcast();
    }
}
