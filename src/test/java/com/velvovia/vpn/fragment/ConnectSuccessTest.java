/*
 * Drives MainActivity under Robolectric through a real connect and checks what follows a success:
 * an inline rate prompt and a launcher shortcut broadcast, a speed notification that lasts as long
 * as the connection, and a like-us dialog on the fifth success. setUp starts a local API server
 * with one free server and resets the success count and the notification helper. Each test calls
 * startApp, which builds the activity, waits for nodes and the splash, and creates the
 * OpenVpnService, and then calls connect. connect hands the started service intent to that service
 * by hand and waits for the connection. tearDown resets the static node, user and config fields so
 * they do not carry into the next test.
 */
package com.velvovia.vpn.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.net.CheckServerThread;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.rate.RateDialogFragment;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.lib.vip.engine.VipSharePref;
import co.mellevel.stub.server.ApiServer;
import co.mellevel.stub.server.ApiServerSetup;

import com.velvovia.vpn.activity.MainActivity;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.ProtectorActivity;
import com.velvovia.vpn.apps.VpnConfig;
import com.velvovia.vpn.util.AppNotificationHelper;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.lang.reflect.Field;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * What follows a successful connect from the Home tab: the rate prompt, the "VPN Protector"
 * launcher shortcut after an install, the speed notification, and "like us" on the fifth success.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectSuccessTest {
    /**
     * A new directory for each test, passed to ApiServerSetup.start and removed by JUnit
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private ApiServer api;
    /**
     * Kept so tearDown can take the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Created directly instead of through startService, so connect must feed it the start intent
     * itself.
     */
    private ServiceController<OpenVpnService> engine;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A null prepare result makes VpnService.prepare report that no consent is needed, so the
        // connect tap goes on without the system permission screen.
        ShadowVpnService.setPrepareResult(null);
        // One free US server on localhost, on a port from ApiServerSetup.freePort, so the connect
        // has exactly one node to choose.
        String list = "{\"countries\":[\"us\"],\"servers\":[{\"host\":\"127.0.0.1\",\"flag\":\"us\","
                + "\"country\":\"United States\",\"area\":\"New York\",\"vip\":false,"
                + "\"ports\":[{\"proto\":\"tcp\",\"port\":" + ApiServerSetup.freePort() + "}]}]}";
        api = ApiServerSetup.start(app, tmp, list);
        // Starts every test from zero successes, so the first test sees a first connection.
        VipSharePref.getInstance().setConnectSuccessTimes(0);
        // the notification helper is a process-wide singleton bound to the first Application
        Field helper = AppNotificationHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        // The field is static, so the target object passed to set is null.
        helper.set(null, null);
    }

    private void startApp() throws Exception {
        // setup() takes the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Node loading and the server check run on other threads, so the main looper is advanced
        // in 500 ms steps while the real sleep lets those threads run. The loop stops once nodes
        // exist, no check is running and the splash is gone, or after 15 s of wall-clock time.
        long end = System.currentTimeMillis() + 15000;
        while ((VpnData.visibleNodes == null || VpnData.visibleNodes.isEmpty() || CheckServerThread.isRunning()
                || activity.isSplashShowing()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(10);
        }
        // One more second lets UI work posted after the last condition settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Fails here if the 15 s limit ran out with the splash still up.
        assertFalse(activity.isSplashShowing());
        // Only onCreate runs now; onStartCommand comes later, from connect.
        engine = Robolectric.buildService(OpenVpnService.class).create();
    }

    @After
    public void tearDown() {
        // Called even in tests that already disconnected.
        OpenVpnService.stopVpnService();
        // controller stays null if startApp never assigned it.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        api.stop();
        // Static fields that would otherwise reach the next test.
        MainActivity.splashFragment = null;
        VipSharePref.getInstance().setConnectSuccessTimes(0);
        VpnConfig.currentNode = null;
        VpnConfig.builtinApps.clear();
        VpnData.user = null;
        VpnData.visibleServers.clear();
        VpnData.visibleNodes.clear();
    }

    @Test
    public void firstConnectionShowsTheRatePromptAndAddsTheProtectorShortcut() throws Exception {
        startApp();
        connect();

        // the prompt sits inline below the button; "not now" takes it away
        ConnectFragment home = connectFragment();
        // The prompt is looked up among the Home fragment's child fragments; if there are several,
        // the last one wins.
        RateDialogFragment prompt = null;
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            if (f instanceof RateDialogFragment) {
                prompt = (RateDialogFragment) f;
            }
        }
        assertNotNull(prompt);
        // The prompt's view must be visible and attached directly to this container, not shown as
        // a separate window.
        ViewGroup extra = activity.findViewById(R.id.connect_extra_layout);
        assertTrue(prompt.getView().isShown());
        assertEquals(extra, prompt.getView().getParent());
        // The close button's id comes from the library's own R class.
        prompt.getView().findViewById(co.mellevel.lib.fb.R.id.tv_rate_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After "not now" and an idle, the fragment is no longer added to its manager.
        assertFalse(prompt.isAdded());

        // the first connection after an install asks the launcher for the Protector shortcut
        Intent install = null;
        // Every broadcast the app sent is scanned, and the last install-shortcut broadcast is
        // kept.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                install = sent;
            }
        }
        assertNotNull(install);
        assertEquals("VPN Protector", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Bitmap icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        // A width above 0 shows that a real icon bitmap was attached.
        assertTrue(icon.getWidth() > 0);
        // The shortcut must launch ProtectorActivity.
        Intent opens = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ProtectorActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void speedNotificationShowsWhileConnectedAndLeavesWithTheConnection() throws Exception {
        startApp();
        connect();
        // The shadow of this manager records posted notifications by id.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the engine reports the session's bytes once a second
        for (int i = 0; i < 50 && shadowOf(nm).getNotification(-1) == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Notification speed = shadowOf(nm).getNotification(-1);
        assertNotNull(speed);
        assertEquals(activity.getString(R.string.check_status_connected),
                shadowOf(speed).getContentTitle().toString());

        // Stops the VPN inside the test so the notification's removal can be observed.
        OpenVpnService.stopVpnService();
        // Gives the agent up to about 5 s to report that it is no longer connected.
        for (int i = 0; i < 50 && VpnAgent.getInstance().isConnected(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more second for the removal that the disconnect posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(nm).getNotification(-1));
    }

    @Test
    public void fifthConnectionAfterMuchTrafficTodayAsksToLikeUsAndOkOpensTheFacebookPage() throws Exception {
        // four earlier successes, and 31 MB through the VPN today
        AppContext.getPreferences().edit().putLong("count_connect_success", 4)
                .putLong("total_byte_count_today", 31)
                .putLong("clear_bytecount_timestamp", System.currentTimeMillis()).apply();
        startApp();
        // Set after startApp and before connect, so this connect is the fifth success; setUp had
        // reset the count to 0.
        VipSharePref.getInstance().setConnectSuccessTimes(4);
        connect();
        // Five seconds of looper time let the delayed dialog appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        AlertDialog like = null;
        // The like dialog is recognised by its message text among all shown dialogs; the last
        // match is kept.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (d.isShowing() && message != null
                    && activity.getString(R.string.text_dialog_like_us).equals(message.getText().toString())) {
                like = (AlertDialog) d;
            }
        }
        assertNotNull(like);
        // The positive button must open the mobile Facebook page and store like_client as true.
        like.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://m.facebook.com/" + activity.getString(R.string.facebook_page_id), page.getDataString());
        assertTrue(AppContext.getPreferences().getBoolean("like_client", false));
    }

    /**
     * Returns the first ConnectFragment of the activity's support fragment manager. The
     * AssertionError fails the test with a message instead of a later null dereference.
     */
    private ConnectFragment connectFragment() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConnectFragment) {
                return (ConnectFragment) f;
            }
        }
        throw new AssertionError("no Home tab");
    }

    /**
     * Taps the connect button and hands the engine's start to the service (as HomeAndLocationTest does),
     * waits for its thread to connect, then lets the connecting dialog end.
     */
    private void connect() throws Exception {
        // The tap starts a chain of main-looper tasks that ends in a startService call.
        activity.findViewById(R.id.connect_btn_layout).performClick();
        boolean started = false;
        // Each round drains every started-service intent and passes the OpenVpnService one to
        // onStartCommand with startId 1. Until it arrives, one main-looper task runs per round,
        // for at most 1000 rounds.
        for (int i = 0; !started && i < 1000; i++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (OpenVpnService.class.getName().equals(intent.getComponent().getClassName())) {
                    engine.get().onStartCommand(intent, 0, 1);
                    started = true;
                }
            }
            if (!started) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // The foreground notification shows that the engine's thread has connected; the wait is
        // limited to 10 s of wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(engine.get()).getLastForegroundNotification() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Fails if the engine did not connect within the wait.
        assertTrue(VpnAgent.getInstance().isConnected());
        // Robolectric matches receivers when a broadcast is sent, and the connecting dialog began
        // to listen after the stand-in had sent "connected": it hears it again (the agent ignores
        // a status without its session), then ends after its 10 s
        VpnHelper.sendVpnStatus(app, 8);
        // Twelve seconds cover the dialog's 10 s with a margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // The success layout must be visible once the connecting dialog has ended.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect_success_layout).getVisibility());
    }
}
