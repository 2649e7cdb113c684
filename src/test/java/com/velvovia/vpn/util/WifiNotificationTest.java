/*
 * Simulates joining a connected Wi-Fi network named "Cafe" by setting the active network on the
 * shadow connectivity manager and broadcasting CONNECTIVITY_ACTION, then follows notification 1
 * through a tap and a swipe. The tap is replayed by delivering the notification's content intent
 * to a running MainActivity, and is checked through the FirebaseAnalytics log line it produces.
 * The swipe is replayed by sending the delete intent. After it, the network must appear in
 * trusted_wifi.json and a further broadcast must post nothing. AppNotificationHelper's instance
 * and MainActivity.splashFragment are static and are reset around the test.
 */
package com.velvovia.vpn.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.velvovia.vpn.activity.MainActivity;
import com.velvovia.vpn.app.AppContext;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Joining a Wi-Fi network the user has not trusted, with the VPN off, posts the Wi-Fi notification:
 * its tap opens the main screen, which counts it and clears it; swiping it away trusts the network.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiNotificationTest {

    @Before
    @After
    public void resetHelper() throws Exception {
        // the helper is a process-wide singleton bound to the first Application it saw
        Field f = AppNotificationHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        MainActivity.splashFragment = null;
    }

    @Test
    public void untrustedWifiIsNotifiedTapOpensMainScreenAndSwipeTrustsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The extra info keeps its quotes, and that same quoted string is the key expected in
        // trusted_wifi.json.
        shadowOf(wifi).setExtraInfo("\"Cafe\"");
        shadowOf(cm).setActiveNetworkInfo(wifi);

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling runs the broadcast's receivers before notification 1 is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notice = shadowOf(nm).getNotification(1);
        assertNotNull(notice);

        // the tap: the main screen hears the notification's type and clears it on resume
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The intent is delivered while the activity is paused, as when the system brings it
        // forward, and the resume that follows completes the tap.
        main.pause().newIntent(tap).resume();
        shadowOf(Looper.getMainLooper()).idle();
        boolean counted = false;
        // ShadowLog keeps log lines under the FirebaseAnalytics tag; any one that matches the
        // click event exactly counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            counted |= item.msg.equals("event stat_4_0_0_wifi_changed_notification action=click");
        }
        assertTrue(counted);
        assertNull(shadowOf(nm).getNotification(1));

        // posted again, then swiped away: the network is trusted and not notified again
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        notice = shadowOf(nm).getNotification(1);
        // Sending the delete intent replays the swipe. The cancel after it removes the
        // notification from the shadow, which sending the intent alone does not do.
        notice.deleteIntent.send();
        nm.cancel(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The trusted list is read back from the file the app wrote.
        JSONObject trusted = new JSONObject(FileUtils.readString(AppContext.getFilePath("trusted_wifi.json"), "UTF-8"));
        assertTrue(trusted.has("\"Cafe\""));
        // A third join of the same network must now post nothing.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(1));
        // Finishes the activity's life cycle so it does not outlive the test.
        main.pause().stop().destroy();
    }
}
