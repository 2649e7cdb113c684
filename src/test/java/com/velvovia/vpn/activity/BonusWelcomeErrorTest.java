/*
 * Runs MainActivity against a local ApiServer that lists one free and one VIP server, and follows
 * three flows: the VIP welcome after a bonus, the bonus notification's target when connected or
 * not, and the toast when no port answers. setUp waits, in real and looper time, for the user, the
 * nodes, the server check and the end of the splash. tearDown undoes every static and preference
 * the flows touch. Helpers poll with short real sleeps between looper idles, and runEngineUntil
 * hands engine start intents to the service by hand.
 */
package com.velvovia.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.net.CheckServerThread;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.vip.engine.VipSharePref;
import co.mellevel.stub.server.ApiServer;
import co.mellevel.stub.server.ApiServerSetup;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.VipWelcomeActivity;
import com.velvovia.vpn.apps.VpnConfig;
import com.velvovia.vpn.dialog.VpnDisconnectDialog;
import com.velvovia.vpn.receiver.DuappsAdBroadcastReceiver;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/**
 * From the app's start with the API server stand-in: the VIP welcome screen, the
 * notification after a granted bonus (connected and not), and the Home tab's toast when the
 * engine reaches no port.
 */
@RunWith(RobolectricTestRunner.class)
public class BonusWelcomeErrorTest {
    /**
     * A new folder for each test holds servers.json and is deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private ApiServer api;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ServiceController<OpenVpnService> engine;
    /**
     * Incremented for each start command handed to the engine, so every command gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // With a null prepare result, VpnService.prepare reports that no consent is needed, so
        // connecting does not stop at the system dialog.
        ShadowVpnService.setPrepareResult(null);
        // Set before the activity is built below, so every read of it during the run sees the same
        // value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // one free server in the us and one VIP server in de, on ports the stand-in opens
        String list = "{\"countries\":[\"us\",\"de\"],\"servers\":["
                + "{\"host\":\"127.0.0.1\",\"flag\":\"us\",\"country\":\"United States\",\"area\":\"New York\","
                + "\"vip\":false,\"ports\":[{\"proto\":\"tcp\",\"port\":" + ApiServerSetup.freePort() + "}]},"
                + "{\"host\":\"127.0.0.1\",\"flag\":\"de\",\"country\":\"Germany\",\"area\":\"Frankfurt\","
                + "\"vip\":true,\"ports\":[{\"proto\":\"tcp\",\"port\":" + ApiServerSetup.freePort() + "}]}]}";
        // Starts the server and points the app's api_server setting at it before the activity is
        // built.
        api = ApiServerSetup.start(app, tmp, list);
        // Reset here and again in tearDown, because VipSharePref keeps the count across tests.
        VipSharePref.getInstance().setConnectSuccessTimes(0);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Polls for up to 15 s of real time: each pass advances the looper half a second, then
        // sleeps 10 ms so work outside the looper can deliver the user, the nodes and the end of
        // the server check.
        long end = System.currentTimeMillis() + 15000;
        while ((VpnData.user == null || VpnData.visibleNodes == null || VpnData.visibleNodes.isEmpty()
                || CheckServerThread.isRunning() || activity.isSplashShowing()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(10);
        }
        // One more looper second runs any tasks posted by the last results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.isSplashShowing());
        // Only created here: started services are recorded rather than run, so runEngineUntil
        // delivers each start to this instance.
        engine = Robolectric.buildService(OpenVpnService.class).create();
    }

    @After
    public void tearDown() {
        OpenVpnService.stopVpnService();
        // The activity is taken through pause, stop and destroy, just as the framework would do
        // it.
        controller.pause().stop().destroy();
        api.stop();
        MainActivity.splashFragment = null;
        VipSharePref.getInstance().setConnectSuccessTimes(0);
        // commit rather than apply, so the removal is written before the next test reads the flag.
        AppContext.getAppPrefs().edit().remove("show_vip_welcome").commit();
        VpnConfig.currentNode = null;
        VpnData.user = null;
        VpnData.visibleServers.clear();
        VpnData.visibleNodes.clear();
    }

    @Test
    public void welcomeScreenOpensOnTheNextResumeOnceAndEnjoyLeadsToTheVipTab() throws Exception {
        // the user refreshes the Location tab (a check with a ping), then a bonus asks for the welcome
        activity.findViewById(R.id.main_tab_server_Layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Starts the server check, which the loop below waits on for up to 1000 passes of 10 ms,
        // about 10 s.
        activity.findViewById(R.id.toolbar_btn_view).performClick();
        // Id 4 is the notification that opens the welcome screen, as the second test shows through
        // its intent.
        bonusNotification((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE), 4);
        for (int i = 0; i < 1000 && CheckServerThread.isRunning(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A pause and resume makes the main screen start the welcome and clear show_vip_welcome.
        controller.pause().resume();
        Intent welcome = nextStarted(VipWelcomeActivity.class);
        assertTrue(welcome.getBooleanExtra("free_vip", false));
        assertFalse(AppContext.getAppPrefs().getBoolean("show_vip_welcome", true));
        controller.pause().resume();
        // The flag is cleared now, so a second resume starts no welcome.
        assertEquals(null, nextStarted(VipWelcomeActivity.class));

        VipWelcomeActivity screen = Robolectric.buildActivity(VipWelcomeActivity.class, welcome).setup().get();
        screen.findViewById(R.id.textViewEnjoy).performClick();
        // the pinged VIP server answered, so the main screen opens on the VIP tab
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The tab extra names the tab the main screen opens on.
        assertEquals("vip", main.getStringExtra("tab"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void grantedBonusNotifiesTheDisconnectDialogWhileConnectedElseTheWelcome() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Starts connecting; runEngineUntil(true) delivers the engine's start intents until the
        // VPN is connected.
        activity.findViewById(R.id.connect_btn_layout).performClick();
        runEngineUntil(true);
        assertTrue(VpnAgent.getInstance().isConnected());
        // While connected, the bonus posts id 0, whose intent opens VpnDisconnectDialog, and
        // show_vip_welcome is set for the next resume.
        Notification disconnect = bonusNotification(nm, 0);
        assertEquals(VpnDisconnectDialog.class.getName(),
                shadowOf(disconnect.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(AppContext.getAppPrefs().getBoolean("show_vip_welcome", false));

        VpnAgent.getInstance().disconnect();
        // A looper second lets the disconnect take effect before isConnected is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(VpnAgent.getInstance().isConnected());
        // Once disconnected, the same bonus posts id 4, which opens the welcome screen with
        // free_vip set.
        Notification welcome = bonusNotification(nm, 4);
        Intent opens = shadowOf(welcome.contentIntent).getSavedIntent();
        assertEquals(VipWelcomeActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("free_vip", false));
    }

    @Test
    public void engineReachingNoPortShowsTheNetworkToast() throws Exception {
        // the servers' ports close after the check: the engine is refused on each
        api.stop();
        activity.findViewById(R.id.connect_btn_layout).performClick();
        runEngineUntil(false);
        assertFalse(VpnAgent.getInstance().isConnected());
        // The toast text must be the app's network_empty string.
        assertEquals(activity.getString(R.string.network_empty), ShadowToast.getTextOfLatestToast());
    }

    /** A click on the free-VIP ad card, then an install: the receiver asks for the bonus. */
    private Notification bonusNotification(NotificationManager nm, int id) throws Exception {
        // Cleared first so the polling below sees only this bonus's notification.
        nm.cancelAll();
        // Marks the vip ad card as clicked, so the install that follows counts as coming from it.
        DuappsAdBroadcastReceiver.setAdClicked("vip", true);
        // An install broadcast, passed straight to each registered DuappsAdBroadcastReceiver
        // rather than broadcast, so only that receiver sees it.
        Intent installed = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"));
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof DuappsAdBroadcastReceiver) {
                w.broadcastReceiver.onReceive(app, installed);
            }
        }
        // Up to 300 passes of a 10 ms real sleep and a looper idle, about 3 s, for the
        // notification with this id to appear.
        for (int i = 0; i < 300 && shadowOf(nm).getNotification(id) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Notification n = shadowOf(nm).getNotification(id);
        assertNotNull(n);
        return n;
    }

    /**
     * Drains started activities in order and returns the first of the given class; any started
     * before it are discarded, and null means none was found.
     */
    private Intent nextStarted(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Hands each engine start to the engine service and runs the main looper one task at a time
     * (the connecting dialog's sweep must not run out first), until connected or, when not
     * expected, until the Home tab's toast.
     */
    private void runEngineUntil(boolean connected) throws Exception {
        // Gives the engine up to 20 s of real time.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (OpenVpnService.class.getName().equals(intent.getComponent().getClassName())) {
                    // Robolectric records startService without running it, so each OpenVpnService
                    // intent is passed to onStartCommand with a new start id.
                    engine.get().onStartCommand(intent, 0, ++startId);
                }
            }
            // When a connection is expected the loop ends on connecting; otherwise it ends on any
            // toast at all.
            if (connected ? VpnAgent.getInstance().isConnected() : ShadowToast.getTextOfLatestToast() != null) {
                break;
            }
            // One task at a time so the check above runs between tasks; when the looper is idle, a
            // short real sleep lets other threads post more work.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                Thread.sleep(10);
            }
        }
        // Whether or not the condition was met, 12 looper seconds then run any timers still
        // pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
    }

}
