/*
 * Registers an Observer on the receiver's static Observable and sends two connectivity broadcasts,
 * first with no active network and then with Wi-Fi connected. The observer must be told 0 and then
 * 2, in that order. The observer is removed in a finally block so it never outlives the test.
 */
package com.velvovia.vpn.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The system's connectivity broadcast reaches the manifest's receiver, which tells its observers the network type. */
@RunWith(RobolectricTestRunner.class)
public class WifiStatusChangedReceiverTest {

    @Test
    public void observersLearnTheNetworkTypeAndZeroWhenOffline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps every value the observer is told, in order; final because the anonymous Observer
        // writes to it.
        final List<Object> told = new ArrayList<>();
        Observer observer = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                told.add(arg);
            }
        };
        WifiStatusChangedReceiver.getObservable().addObserver(observer);
        try {
            // No active network: the receiver must report 0.
            shadowOf(cm).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();

            // The receiver keeps to one notice every 2 seconds of the wall clock.
            Thread.sleep(2100);
            // An active, connected Wi-Fi network; the receiver reports 2 for it.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            WifiStatusChangedReceiver.getObservable().deleteObserver(observer);
        }
        // Exactly two notices: 0 for offline, then 2 for Wi-Fi.
        assertEquals("[0, 2]", told.toString());
    }
}
