/*
 * Runs MainActivity against a local API server and grants free VIP for an app installed from the
 * free-VIP ad card. First it waits until the repeated activations finish with a non-VIP user,
 * whose remain banner is gone. Then it marks the card clicked, hands the install broadcast to the
 * receiver and waits for the VIP welcome flag. Finally it pauses and resumes the activity so a new
 * activation refreshes the tab with a banner showing 1. Every wait idles the main looper between
 * short real sleeps, because activation runs on ActivateUserThread.
 */
package com.velvovia.vpn.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.net.ActivateUserThread;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.stub.server.ApiServer;

import com.velvovia.vpn.activity.MainActivity;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.view.MyTabHost;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Free VIP for installing an app from the free-VIP ad card: the API server stand-in grants the
 * bonus, and the VIP tab shows the VIP time the server answers. The device has no Play billing, so
 * only the user's activation (step 102) refreshes the tab.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeVipBonusTest {
    private ApiServer api;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Serves data from the stubs directory; start(0) returns the port actually bound.
        api = new ApiServer(new File("stubs/data/servers.json"), new File("stubs/data/apps.json"));
        int port = api.start(0);
        // The api_server meta-data sends the app's API calls to this local server.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("api_server", "http://127.0.0.1:" + port);
        // The device's id, by which the API server knows the user again at the next activation.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    @After
    public void tearDown() {
        // Stops the server and clears the user so the next test starts unactivated.
        api.stop();
        VpnData.user = null;
    }

    @Test
    public void adInstallBonusShowsOnTheReopenedVipTab() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // A fixed 20 s of looper time, with no early exit, for startup and the splash.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The user looks at the VIP tab, goes to another tab and comes back.
        MyTabHost tabs = activity.findViewById(R.id.tabhost);
        // Visiting vip, then connect, then vip again starts several activations.
        for (String tag : new String[] {"vip", "connect", "vip"}) {
            tabs.setCurrentTabByTag(tag);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Each tab visit activates the user again; the bonus comes after the last answer.
        for (int i = 0; i < 500 && (VpnData.user == null || activationRunning()); i++) {
            idleAWhile();
        }
        assertNotNull(VpnData.user);
        View remainBanner = activity.findViewById(R.id.vip_2_days_remain_layout);
        // Not VIP yet, so the remain banner is hidden.
        assertEquals(View.GONE, remainBanner.getVisibility());

        // A click on the free-VIP ad card, then the advertised app's install: the API server
        // grants the bonus, an hour of VIP time.
        DuappsAdBroadcastReceiver.setAdClicked("vip", true);
        // The system's install broadcast goes to the receiver the manifest declares (handed over
        // here: Robolectric's manifest receivers lose their <data> scheme, so sendBroadcast misses).
        Intent installed = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"));
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof DuappsAdBroadcastReceiver) {
                w.broadcastReceiver.onReceive(app, installed);
            }
        }
        // The welcome flag is set once the server's bonus answer has been applied.
        for (int i = 0; i < 500 && !AppContext.getAppPrefs().getBoolean("show_vip_welcome", false); i++) {
            idleAWhile();
        }
        assertTrue(AppContext.getAppPrefs().getBoolean("show_vip_welcome", false));
        assertTrue(VpnData.isVipUser());

        // Back on the main screen the user is activated again; its step 102 refreshes the tab.
        controller.pause().resume();
        // Waits for the activation after resume to show the banner.
        for (int i = 0; i < 500 && remainBanner.getVisibility() != View.VISIBLE; i++) {
            idleAWhile();
        }
        assertEquals(View.VISIBLE, remainBanner.getVisibility());
        // The tab shows 1 for the granted VIP time.
        assertEquals("1", ((TextView) activity.findViewById(R.id.vip_remain_days_text)).getText().toString());
    }

    private static boolean activationRunning() {
        // getAllStackTraces holds the threads alive at that moment; any live ActivateUserThread
        // means an activation is still in progress.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof ActivateUserThread && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The real sleep lets worker threads move on before the main looper runs what they posted.
     */
    private static void idleAWhile() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
