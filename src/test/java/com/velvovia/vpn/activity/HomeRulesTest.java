/*
 * Drives the main screen under Robolectric against a local API server that lists one free us
 * server and one VIP de server, then checks what taps on connect, tabs and list rows lead to.
 * setUp starts the server, builds MainActivity and pumps the main looper until servers are loaded,
 * the server check has finished and the splash is gone. Each test then clicks views, idles the
 * looper and reads the side effects through shadows: started services and activities, the latest
 * dialog, scheduled alarms. tearDown resets the static state (locale, node lists, current node,
 * user, splash fragment) that would otherwise leak into the next test in the same process.
 */
package com.velvovia.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.net.CheckServerThread;
import co.mellevel.lib.net.PingService;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnUtils;
import co.mellevel.lib.vip.engine.VipSharePref;
import co.mellevel.stub.server.ApiServer;
import co.mellevel.stub.server.ApiServerSetup;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.PrivacyPolicyActivity;
import com.velvovia.vpn.apps.VpnConfig;
import com.velvovia.vpn.view.MyTabHost;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.time.Duration;
import java.util.Locale;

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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The Home and Location tabs' rules, from the app's start with the API server stand-in: the
 * mainland-China block, a refused VPN consent, the privacy link, and the VIP and "fastest" rows.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {
    /**
     * Gives each test a fresh directory for ApiServerSetup.start, deleted when the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Captured when the test object is built, before any test changes it, so tearDown can restore
     * the default locale that the China test replaces.
     */
    private final Locale locale = Locale.getDefault();
    private Application app;
    private ApiServer api;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A null prepare result makes VpnService.prepare report consent as already given, so
        // connect goes straight on; the consent test replaces it with an intent.
        ShadowVpnService.setPrepareResult(null);
        // a free server in the us and a VIP server in de, on ports the stand-in opens
        String list = "{\"countries\":[\"us\",\"de\"],\"servers\":["
                + "{\"host\":\"127.0.0.1\",\"flag\":\"us\",\"country\":\"United States\",\"area\":\"New York\","
                + "\"vip\":false,\"ports\":[{\"proto\":\"tcp\",\"port\":" + ApiServerSetup.freePort() + "}]},"
                + "{\"host\":\"127.0.0.1\",\"flag\":\"de\",\"country\":\"Germany\",\"area\":\"Frankfurt\","
                + "\"vip\":true,\"ports\":[{\"proto\":\"tcp\",\"port\":" + ApiServerSetup.freePort() + "}]}]}";
        api = ApiServerSetup.start(app, tmp, list);
        // Starts every test from zero recorded successful connections, a process-wide value that
        // earlier tests may have raised.
        VipSharePref.getInstance().setConnectSuccessTimes(0);
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The loop has a 15 s wall-clock budget. Each pass advances the main looper 500 ms of
        // virtual time, then sleeps 10 ms of real time so the server-check thread can progress. It
        // stops once nodes are visible, the check has ended and the splash is gone; if time runs
        // out first, the assert below fails.
        long end = System.currentTimeMillis() + 15000;
        while ((VpnData.visibleNodes == null || VpnData.visibleNodes.isEmpty() || CheckServerThread.isRunning()
                || activity.isSplashShowing()) && System.currentTimeMillis() < end) {
            idle(500);
            Thread.sleep(10);
        }
        // One more virtual second runs the UI work posted once loading finishes.
        idle(1000);
        assertFalse(activity.isSplashShowing());
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        // The agent and engine are stopped before the activity is destroyed, so the screen is
        // still alive while they shut down.
        VpnAgent.getInstance().disconnect();
        OpenVpnService.stopVpnService();
        controller.pause().stop().destroy();
        api.stop();
        // These statics outlive the activity and would be seen by the next test's fresh screen.
        MainActivity.splashFragment = null;
        VpnConfig.currentNode = null;
        VpnData.user = null;
        VpnData.visibleServers.clear();
        VpnData.visibleNodes.clear();
    }

    /**
     * Moves the paused main looper's clock forward by millis and runs every task that falls due in
     * that span.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Drains Robolectric's queue of started services, dropping any that are not OpenVpnService. It
     * returns the first engine start, or null when none was queued. Intents it reads are consumed,
     * so a later call will not see them again.
     */
    private Intent nextEngineStart() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && OpenVpnService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void chineseUserInChinaGetsANoticeAndNoConnection() {
        // The Chinese locale and the "cn" network country are set together, before the tap, so the
        // connect path sees both.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setNetworkCountryIso("cn");
        activity.findViewById(R.id.connect_btn_layout).performClick();
        idle(2000);

        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        TextView message = notice.findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.policy_violation), message.getText().toString());
        // No queued engine start shows the notice replaced the connection rather than following
        // it.
        assertNull(nextEngineStart());
        assertFalse(VpnAgent.getInstance().isConnected());
    }

    @Test
    public void refusedConsentOffersToAskAgainOnlyOnce() {
        // A non-null prepare result means consent is still needed, so the tap starts the consent
        // screen for a result.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.SETTINGS"));
        activity.findViewById(R.id.connect_btn_layout).performClick();
        idle(100);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // Delivers the refusal as the system would, through the activity's result callback.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        idle(100);

        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        // The positive button's label is the re-ask message text.
        assertEquals(app.getString(R.string.dialog_reauthority_msg), again.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        ShadowActivity.IntentForResult second = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(second);
        // The mask keeps only the low 16 bits of the recorded request code before comparing it.
        assertEquals(10019, second.requestCode & 0xffff);

        // a second refusal gets no offer
        shadowOf(activity).receiveResult(second.intent, Activity.RESULT_CANCELED, null);
        idle(100);
        // The latest dialog is still the first one, so the second refusal opened no new offer.
        assertEquals(again, ShadowDialog.getLatestDialog());
        assertFalse(VpnAgent.getInstance().isConnected());
    }

    @Test
    public void privacyLinkOpensThePolicy() {
        activity.findViewById(R.id.main_privacy_tv).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), page.getComponent().getClassName());
    }

    @Test
    public void vipRowTappedByAFreeUserOpensTheVipTab() {
        // Opens the Location tab; the idle lets its lists lay out, without which
        // findViewHolderForAdapterPosition returns null.
        activity.findViewById(R.id.main_tab_server_Layout).performClick();
        idle(1000);
        RecyclerView vipList = activity.findViewById(R.id.vipServerRecyclerView);
        // Taps the row at adapter position 1 of the VIP list.
        vipList.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(2000);

        MyTabHost tabHost = activity.findViewById(R.id.tabhost);
        assertEquals("vip", tabHost.getCurrentTabTag());
        assertNull(nextEngineStart());
        // The user stays non-VIP and no engine start is queued, so the tap only switched tabs.
        assertFalse(VpnData.isVipUser());
    }

    @Test
    public void fastestRowForgetsTheChosenCountryAndConnectsToTheRecommendedServer() {
        // Pre-sets a chosen country so the test can see the fastest row clear it.
        AppContext.getAppPrefs().edit().putString("checked_country", "de").apply();
        activity.findViewById(R.id.main_tab_server_Layout).performClick();
        idle(1000);
        ((ViewPager) activity.findViewById(R.id.servers_viewpager)).setCurrentItem(1);
        idle(100);
        RecyclerView freeList = activity.findViewById(R.id.freeServerRecyclerView);
        freeList.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(2000);

        // The chosen country is now stored as an empty string.
        assertEquals("", AppContext.getAppPrefs().getString("checked_country", ""));
        assertNotNull(nextEngineStart());
        // us is the only free server in the list, so it is the one the engine is given.
        assertEquals("us", VpnAgent.getInstance().getSelectedNode().getFlag());
        assertEquals("connect", ((MyTabHost) activity.findViewById(R.id.tabhost)).getCurrentTabTag());
    }

    @Test
    public void connectingSchedulesAnHourlyKeepAlivePingToTheServer() throws Exception {
        // Robolectric records startService intents without running them, so the service is built
        // by hand and later given the captured intent.
        ServiceController<OpenVpnService> engine = Robolectric.buildService(OpenVpnService.class).create();
        activity.findViewById(R.id.connect_btn_layout).performClick();
        Intent start = null;
        // Steps the main looper one task at a time, up to 1000 tasks, until the engine start
        // appears.
        for (int i = 0; start == null && i < 1000; i++) {
            start = nextEngineStart();
            if (start == null) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // the engine connects on its thread; the looper waits for it (the connecting dialog's sweep would run on)
        engine.get().onStartCommand(start, 0, 1);
        // Waits up to 10 s of real time for the engine's foreground notification, the sign its
        // thread has got far enough.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(engine.get()).getLastForegroundNotification() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Twelve virtual seconds let the connecting dialog run to its end.
        idle(12000);
        assertTrue(VpnAgent.getInstance().isConnected());

        ShadowAlarmManager.ScheduledAlarm ping = null;
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Scans every scheduled alarm for one whose PendingIntent targets PingService; if several
        // match, the last one wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && PingService.class.getName().equals(intent.getComponent().getClassName())) {
                ping = alarm;
            }
        }
        assertNotNull(ping);
        // 60 × 60 × 1000 = 3,600,000 ms, one hour between pings.
        assertEquals(60 * 60 * 1000L, ping.interval);
        // The keep-alive target is the connected server's host.
        assertEquals("127.0.0.1", VpnUtils.getKeepAliveServer(app).host);
    }
}
