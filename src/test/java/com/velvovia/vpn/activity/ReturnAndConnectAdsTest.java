/*
 * Exercises ads and the rate prompt around connecting and returning to the app, plus the Protector
 * screen. It runs against a local API server with a single free us server and the ad SDK
 * initialised from the defaults XML. setUp starts the server, zeroes the success count and nulls
 * three singletons through reflection before re-initialising the ad SDK, so nothing cached by an
 * earlier test remains. startApp builds the main screen, waits for servers and splash, then
 * creates the engine service. connect taps connect, hands the captured engine start to that
 * service and waits for the success layout. Tests check ads by their title text, and analytics by
 * FirebaseAnalytics log lines. tearDown resets the static state, including the rewound last pause
 * time.
 */
package com.velvovia.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdSdkManager;
import co.mellevel.lib.ad.config.AdConfigManager;
import co.mellevel.lib.net.CheckServerThread;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.rate.RateDialogFragment;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.lib.vip.engine.VipSharePref;
import co.mellevel.stub.server.ApiServer;
import co.mellevel.stub.server.ApiServerSetup;

import com.velvovia.vpn.app.BaseActivity;
import com.velvovia.vpn.app.ProtectorActivity;
import com.velvovia.vpn.apps.VpnConfig;
import com.velvovia.vpn.dialog.VpnDisconnectDialog;
import com.velvovia.vpn.util.AppNotificationHelper;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.io.File;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The ads around a connection and a return to the app, with the ad network stand-ins answering the
 * defaults XML's placements: the return-to-app interstitial, the post-connect native ad, the
 * disconnect dialog's ad, and the rate prompt that takes the return ad's place when there is none.
 * Also the Protector panel with the app started: its app list from the API server, its ad card
 * while connected, and back from it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReturnAndConnectAdsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private ApiServer api;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Created by startApp and used by connect; still null if a test never calls startApp.
     */
    private ServiceController<OpenVpnService> engine;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowVpnService.setPrepareResult(null);
        String list = "{\"countries\":[\"us\"],\"servers\":[{\"host\":\"127.0.0.1\",\"flag\":\"us\","
                + "\"country\":\"United States\",\"area\":\"New York\",\"vip\":false,"
                + "\"ports\":[{\"proto\":\"tcp\",\"port\":" + ApiServerSetup.freePort() + "}]}]}";
        api = ApiServerSetup.start(app, tmp, list);
        VipSharePref.getInstance().setConnectSuccessTimes(0);
        // process-wide singletons bound to an earlier Application: start them afresh
        resetSingletons();
        AdSdkManager.init(app, 0, R.xml.remote_ad_config_default, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        OpenVpnService.stopVpnService();
        // controller is only set by startApp, so it is null if a test failed before reaching it.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        api.stop();
        // The singletons are nulled again so the next test class's setup starts without them too.
        resetSingletons();
        // The static timestamp the return tests rewind is put back to zero.
        BaseActivity.lastPauseTime = 0;
        MainActivity.splashFragment = null;
        VipSharePref.getInstance().setConnectSuccessTimes(0);
        VpnConfig.currentNode = null;
        VpnConfig.builtinApps.clear();
        VpnData.user = null;
        VpnData.visibleServers.clear();
        VpnData.visibleNodes.clear();
    }

    /**
     * Walks two parallel arrays: types[i] has a static field named names[i], set to null. A new
     * entry needs both arrays changed at the same index. The loop runs on types.length, so names
     * must be at least as long.
     */
    private static void resetSingletons() throws Exception {
        Class<?>[] types = {AdConfigManager.class, FirebaseConfigManager.class, AppNotificationHelper.class};
        String[] names = {"sInstance", "sInstance", "instance"};
        for (int i = 0; i < types.length; i++) {
            Field field = types[i].getDeclaredField(names[i]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void returningAfterHalfAMinuteShowsTheBackAppInterstitialAfterALoadingDialog() throws Exception {
        startApp();
        // leaving preloads the return ad
        controller.pause().stop();
        idleSeconds(1);
        // the user comes back more than 30 s after leaving
        BaseActivity.lastPauseTime -= 31000;
        // Clears the log so logged() sees only events from this return.
        ShadowLog.clear();
        controller.start();
        // The loading dialog is already up after start, before resume.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals(activity.getString(R.string.loading_text), shadowOf(loading).getMessage().toString());
        controller.resume();
        idleSeconds(1);
        // One virtual second after resume the loading dialog is gone, the ad flag is set and the
        // show event has been logged.
        assertFalse(loading.isShowing());
        assertTrue(activity.backAdShown);
        assertTrue(logged("event sdk100_show_back_app"));
    }

    @Test
    public void fourthConnectionShowsTheCachedPostConnectNativeAd() throws Exception {
        // three earlier successes, and the rate prompt's last showing was today
        app.getSharedPreferences("rate.prefs", 0).edit()
                .putLong("conn_succ_last_shown", System.currentTimeMillis()).commit();
        startApp();
        // Set after startApp, so this connection is the fourth success.
        VipSharePref.getInstance().setConnectSuccessTimes(3);
        connect();
        // the ad goes on top of the connect screen's extra frame
        ViewGroup extra = activity.findViewById(R.id.connect_extra_layout);
        // The last child of the frame is the one drawn on top.
        View top = extra.getChildAt(extra.getChildCount() - 1);
        assertTrue(top.isShown());
        assertEquals("Ad vpn-conn-succ-native", title(top));
    }

    @Test
    public void disconnectFromTheHomeTabOpensTheDialogWithTheDisconnectAd() throws Exception {
        startApp();
        connect();
        // With the VPN up, the connect button opens the disconnect dialog as its own activity.
        activity.findViewById(R.id.connect_btn_layout).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(VpnDisconnectDialog.class.getName(), page.getComponent().getClassName());
        // Robolectric does not launch started activities, so the dialog is built from the captured
        // intent.
        VpnDisconnectDialog dialog = Robolectric.buildActivity(VpnDisconnectDialog.class, page).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ad vpn-disconnect-native", title(dialog.findViewById(R.id.layout_native_ad)));
    }

    @Test
    public void returningConnectedWithNoReturnAdShowsTheBackAppRatePrompt() throws Exception {
        startApp();
        connect();
        // the first success's inline prompt goes; the online config has no return ad
        activity.findViewById(co.mellevel.lib.fb.R.id.tv_rate_close).performClick();
        // Removes the back_app entry from the loaded config map, leaving no return-ad placement.
        AdConfigManager.getInstance(app, 0, 0).getAdConfigMap().remove("back_app");
        controller.pause().stop();
        idleSeconds(1);
        // the user comes back more than 30 s after leaving
        BaseActivity.lastPauseTime -= 31000;
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The prompt is found by its fragment tag "rate".
        Fragment prompt = activity.getSupportFragmentManager().findFragmentByTag("rate");
        assertTrue(prompt instanceof RateDialogFragment);
        assertTrue(prompt.isAdded());
        // backAdShown stays false, so the prompt took the ad's place rather than following it.
        assertFalse(activity.backAdShown);
    }

    @Test
    public void protectorListsTheApiServersAppsAndCachesThem() throws Exception {
        startApp();
        ProtectorActivity protector = Robolectric.buildActivity(ProtectorActivity.class).setup().get();
        GridView grid = protector.findViewById(R.id.gridViewProtectorApps);
        // Polls up to 100 times at 50 ms of real time, about 5 s, since the app list arrives from
        // another thread.
        for (int i = 0; i < 100 && grid.getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the stand-in's three apps (not the four shipped ones) and the "add" tile
        assertEquals(4, grid.getCount());
        // getView is called straight on the adapter, so the tile need not be on screen.
        View tile = grid.getAdapter().getView(1, null, grid);
        assertEquals("Firefox", ((TextView) tile.findViewById(R.id.textViewProtectorAppName)).getText().toString());
        // The fetched list is cached as apps.json in the app's cache directory.
        assertTrue(new File(app.getCacheDir(), "apps.json").exists());
    }

    @Test
    public void protectorWhileConnectedShowsItsConnectedAdOnTheNextStart() throws Exception {
        startApp();
        connect();
        ActivityController<ProtectorActivity> protector = Robolectric.buildActivity(ProtectorActivity.class).setup();
        // The ad card is only checked after a full stop and restart of the Protector screen.
        protector.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        protector.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        View card = protector.get().findViewById(R.id.layoutProtectorAd);
        assertEquals("Ad protector-connected-native",
                ((TextView) card.findViewById(R.id.textViewAppName)).getText().toString());
    }

    @Test
    public void backFromTheProtectorMovesTheTaskBackAndTheVpnStaysUp() throws Exception {
        startApp();
        connect();
        ProtectorActivity protector = Robolectric.buildActivity(ProtectorActivity.class).setup().get();
        protector.onBackPressed();
        // Back starts the disconnect dialog for a result, with intent_is_move_task_to_back set to
        // true.
        ShadowActivity.IntentForResult asked = shadowOf(protector).getNextStartedActivityForResult();
        assertTrue(asked.intent.getBooleanExtra("intent_is_move_task_to_back", false));
        VpnDisconnectDialog quit = Robolectric.buildActivity(VpnDisconnectDialog.class, asked.intent).setup().get();
        // the dialog waits for the user's choice, then reports the quit button's OK
        assertFalse(quit.isFinishing());
        quit.findViewById(R.id.disconnect_button).performClick();
        assertTrue(quit.isFinishing());
        // Hands the dialog's result code back to the Protector screen, as the system would.
        shadowOf(protector).receiveResult(asked.intent, shadowOf(quit).getResultCode(), null);

        assertTrue(shadowOf(protector).isTaskMovedToBack());
        // Moving the task back does not disconnect: the agent still reports connected.
        assertTrue(VpnAgent.getInstance().isConnected());
    }

    private void startApp() throws Exception {
        // Same wait as HomeRulesTest.setUp: 500 ms virtual idles with 10 ms real sleeps, up to 15
        // s, until nodes are loaded, the check has ended and the splash is gone.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        long end = System.currentTimeMillis() + 15000;
        while ((VpnData.visibleNodes == null || VpnData.visibleNodes.isEmpty() || CheckServerThread.isRunning()
                || activity.isSplashShowing()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(10);
        }
        idleSeconds(1);
        assertFalse(activity.isSplashShowing());
        // The service is created after the screen so connect() has an instance to hand the start
        // intent to.
        engine = Robolectric.buildService(OpenVpnService.class).create();
    }

    /**
     * Taps connect and hands the engine's start to the service, waits for its thread to connect,
     * then lets the connecting dialog end (as ConnectSuccessTest does).
     */
    private void connect() throws Exception {
        activity.findViewById(R.id.connect_btn_layout).performClick();
        boolean started = false;
        // Each pass drains all queued service starts and feeds any engine start to the service.
        // Only while none is found does it run one main-looper task, up to 1000 tasks in all.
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
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s of real time for the foreground notification from the engine's thread.
        while (shadowOf(engine.get()).getLastForegroundNotification() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(VpnAgent.getInstance().isConnected());
        // The status 8 is sent by hand once the agent reports connected. The 12 virtual seconds
        // after it let the connecting dialog run out before the success layout is checked.
        VpnHelper.sendVpnStatus(app, 8);
        idleSeconds(12);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect_success_layout).getVisibility());
    }

    private static void idleSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Reads the native_ad_title text inside the given view; ads are told apart by the placement
     * name in that title.
     */
    private static String title(View root) {
        return ((TextView) root.findViewById(R.id.native_ad_title)).getText().toString();
    }

    /**
     * True when any FirebaseAnalytics log line starts with text; a prefix match, so anything
     * logged after the event name is ignored.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.startsWith(text)) {
                return true;
            }
        }
        return false;
    }

}
