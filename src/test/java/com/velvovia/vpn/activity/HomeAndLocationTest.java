/*
 * Runs MainActivity under Robolectric against a local API server that lists a free us server and a
 * VIP de server. It checks connects from the Home button, from the Location lists, after the
 * consent screen and through AboutActivity's debug server, as well as list refreshes and the
 * connect button's pulse. setUp launches the app and runs its looper until the server check is
 * done and the splash has gone, then creates the OpenVpnService that every test's connect is
 * handed to. runUntilConnected hands the app's engine start to that service and keeps the looper
 * still while the engine connects; a receiver records every VPN status broadcast in statuses.
 * tearDown clears the static config and data the app keeps between activities, including the debug
 * host and port.
 */
package com.velvovia.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.net.CheckServerThread;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.lib.vip.engine.VipSharePref;
import co.mellevel.stub.server.ApiServer;
import co.mellevel.stub.server.ApiServerSetup;

import com.velvovia.vpn.app.AboutActivity;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.apps.VpnConfig;
import com.velvovia.vpn.dialog.VpnDisconnectDialog;
import com.velvovia.vpn.serverlist.NodeListAdapter;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.view.MyTabHost;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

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
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen's connects as the app joins them: the app starts with the API server stand-in, its
 * server check fills the lists, and the Home and Location tabs connect through VpnAgent to the
 * tunnel engine stand-in, which reaches a port the stand-in opens on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeAndLocationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private ApiServer api;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ServiceController<OpenVpnService> engine;
    private int startId;
    /**
     * Kept so the debug test can check that, once the override is dropped, the us server's port is
     * used again.
     */
    private int usPort;
    /**
     * The receiver registered in setUp fills this in arrival order, and only while the main looper
     * runs.
     */
    private final List<Integer> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A null prepare result means consent is already given, so connects skip the consent
        // screen unless a test sets an intent.
        ShadowVpnService.setPrepareResult(null);
        // one free server in the us and one VIP server in de, both on ports the stand-in opens
        usPort = ApiServerSetup.freePort();
        String list = "{\"countries\":[\"us\",\"de\"],\"servers\":["
                + "{\"host\":\"127.0.0.1\",\"flag\":\"us\",\"country\":\"United States\",\"area\":\"New York\","
                + "\"vip\":false,\"ports\":[{\"proto\":\"tcp\",\"port\":" + usPort + "}]},"
                + "{\"host\":\"127.0.0.1\",\"flag\":\"de\",\"country\":\"Germany\",\"area\":\"Frankfurt\","
                + "\"vip\":true,\"ports\":[{\"proto\":\"tcp\",\"port\":" + ApiServerSetup.freePort() + "}]}]}";
        api = ApiServerSetup.start(app, tmp, list);
        // Records the "status" extra of each status broadcast, or 0 when the extra is absent.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("status", 0));
            }
        }, new IntentFilter(VpnHelper.getVpnStatusBroadcastAction()));

        // the VIP guide takes the splash's place from the second connection on (the count is
        // kept by a process-wide instance); these runs start from none
        VipSharePref.getInstance().setConnectSuccessTimes(0);
        // the app starts: activation and the server check run, the splash ends
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The wall-clock limit is 15 s; each pass advances the looper 500 ms and sleeps 10 ms of
        // real time so the check thread can make progress.
        long end = System.currentTimeMillis() + 15000;
        while ((VpnData.visibleNodes == null || VpnData.visibleNodes.isEmpty() || CheckServerThread.isRunning()
                || activity.isSplashShowing()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(10);
        }
        // One more looper second after the splash ends, so the tabs can take in the finished check
        // before the tests begin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(VpnAgent.getInstance().isPrepared());
        assertFalse(activity.isSplashShowing());
        // the engine's service, created now: creating it later would run the main looper, and
        // with it the connecting dialog's 20 s sweep, before its thread has connected
        engine = Robolectric.buildService(OpenVpnService.class).create();
    }

    @After
    public void tearDown() {
        OpenVpnService.stopVpnService();
        controller.pause().stop().destroy();
        api.stop();
        MainActivity.splashFragment = null;
        VipSharePref.getInstance().setConnectSuccessTimes(0);
        VpnConfig.currentNode = null;
        // Resets the debug host and port that the About test sets, so later connects use the
        // listed servers.
        VpnConfig.debugHost = "";
        VpnConfig.debugPort = 0;
        VpnData.user = null;
        VpnData.visibleServers.clear();
        VpnData.visibleNodes.clear();
    }

    @Test
    public void connectButtonConnectsShowsTheTimeThenDisconnectsThroughTheDialog() throws Exception {
        View button = activity.findViewById(R.id.connect_btn_layout);
        TextView time = activity.findViewById(R.id.connect_time_view);
        View success = activity.findViewById(R.id.connect_success_layout);
        assertEquals(View.GONE, success.getVisibility());

        button.performClick();
        runUntilConnected();
        // statuses fills only while runUntilConnected runs the looper, so this check has to come
        // after it.
        assertTrue(statuses.contains(8));
        assertEquals(View.VISIBLE, success.getVisibility());
        // The elapsed time shows as two-digit fields, such as 00:00:12; on failure the actual text
        // is given as the message.
        assertTrue(time.getText().toString(), Pattern.matches("\\d\\d:\\d\\d:\\d\\d", time.getText()));

        // when connected the button opens the disconnect dialog, whose button disconnects
        button.performClick();
        // While connected, the tap starts VpnDisconnectDialog as an activity; the test builds it
        // from the recorded intent.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(VpnDisconnectDialog.class.getName(), page.getComponent().getClassName());
        Activity dialog = Robolectric.buildActivity(VpnDisconnectDialog.class, page).setup().get();
        dialog.findViewById(R.id.disconnect_button).performClick();
        // One looper second delivers the disconnect to the main screen, which hides the success
        // layout and empties the time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(dialog.isFinishing());
        assertFalse(VpnAgent.getInstance().isConnected());
        assertEquals(View.GONE, success.getVisibility());
        assertEquals("", time.getText().toString());
    }

    @Test
    public void vipOnlyCountryChosenWhileVipConnectsAFreeServerOnceVipIsOver() throws Exception {
        // de, whose only server is VIP, was chosen while the user was VIP; the API server says he is not
        AppContext.getAppPrefs().edit().putString("checked_country", "de").putBoolean("checked_vip", true).apply();
        // The API server's answer decides VIP status, so checked_vip in the preferences does not
        // make the user VIP.
        assertFalse(VpnData.isVipUser());
        activity.findViewById(R.id.connect_btn_layout).performClick();
        runUntilConnected();
        // With de's only server VIP-only, the connect falls back to us, the one free server.
        assertEquals("us", VpnAgent.getInstance().getSelectedNode().getFlag());
    }

    @Test
    public void firstConnectionsEngineNotificationOpensTheMainScreen() throws Exception {
        activity.findViewById(R.id.connect_btn_layout).performClick();
        runUntilConnected();
        // the engine's notification is rebuilt with its next traffic report, about a second on
        Notification ongoing = null;
        // Polls up to 300 times at 10 ms, about 3 s, because the notification is rebuilt on the
        // engine's thread rather than the looper.
        for (int i = 0; i < 300 && (ongoing == null || ongoing.contentIntent == null); i++) {
            Thread.sleep(10);
            ongoing = shadowOf(engine.get()).getLastForegroundNotification();
        }
        // The saved intent of the notification's PendingIntent, which is the screen a tap would
        // open.
        Intent tap = shadowOf(ongoing.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void consentIsAskedWithRequest10019AndGivenConsentConnects() throws Exception {
        Intent consent = new Intent("android.net.vpn.SETTINGS");
        // A non-null prepare result makes the connect ask for consent with this intent instead of
        // starting the engine.
        ShadowVpnService.setPrepareResult(consent);
        activity.findViewById(R.id.connect_btn_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(asked);
        assertEquals("android.net.vpn.SETTINGS", asked.intent.getAction());
        // the fragment's request code rides in the low 16 bits of the activity's
        assertEquals(10019, asked.requestCode & 0xffff);
        assertFalse(VpnAgent.getInstance().isConnected());

        // Cleared before the result arrives, so the connect that follows the consent goes straight
        // to the engine.
        ShadowVpnService.setPrepareResult(null);
        // receiveResult matches asked.intent to its recorded request code and routes RESULT_OK
        // back through the activity to the fragment.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        runUntilConnected();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect_success_layout).getVisibility());
    }

    @Test
    public void aboutsDebugServerTakesTheConnectUntilDebugModeIsOff() throws Exception {
        ServerSocket debugServer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Five taps on the logo switch debug mode on and show the debug setting; the same five
        // taps later switch it off.
        for (int i = 0; i < 5; i++) {
            about.findViewById(R.id.iv_logo).performClick();
        }
        about.findViewById(R.id.tv_debug_setting).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_host)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.et_port)).setText(String.valueOf(debugServer.getLocalPort()));
        // The positive button stores the host and port entered in the dialog's fields.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.connect_btn_layout).performClick();
        runUntilConnected();
        assertEquals("127.0.0.1 " + debugServer.getLocalPort() + " tcp", AppUtils.getRemoteServerInfo());
        debugServer.close();

        // debug mode off drops the override: the chosen server is used again
        VpnAgent.getInstance().disconnect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < 5; i++) {
            about.findViewById(R.id.iv_logo).performClick();
        }
        activity.findViewById(R.id.connect_btn_layout).performClick();
        runUntilConnected();
        assertEquals("127.0.0.1 " + usPort + " tcp", AppUtils.getRemoteServerInfo());
    }

    @Test
    public void locationTabListsVipAndFreeServersAndAFreeRowConnectsToIt() throws Exception {
        activity.findViewById(R.id.main_tab_server_Layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MyTabHost tabHost = activity.findViewById(R.id.tabhost);
        assertEquals("server", tabHost.getCurrentTabTag());
        RecyclerView vipList = activity.findViewById(R.id.vipServerRecyclerView);
        RecyclerView freeList = activity.findViewById(R.id.freeServerRecyclerView);
        // each page: the "fastest server" row, then one row per country of its kind
        NodeListAdapter vip = (NodeListAdapter) vipList.getAdapter();
        NodeListAdapter free = (NodeListAdapter) freeList.getAdapter();
        // Two rows on each page: on the VIP page the fastest-server row and de, on the free page
        // the fastest-server row and us.
        assertEquals(2, vip.getItemCount());
        assertEquals("de", vip.getNode(1).getFlag());
        assertEquals(2, free.getItemCount());
        assertEquals("us", free.getNode(1).getFlag());
        // A positive signal shows that the server check measured the us server.
        assertTrue(free.getNode(1).getSignal() > 0);

        ((ViewPager) activity.findViewById(R.id.servers_viewpager)).setCurrentItem(1);
        // Page 1 holds the free list; the 100 ms idle lays it out before its row's view holder is
        // looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        freeList.findViewHolderForAdapterPosition(1).itemView.performClick();
        runUntilConnected();

        // A row's connect returns to the Home tab and stores the row's country as the choice.
        assertEquals("connect", tabHost.getCurrentTabTag());
        assertEquals("us", AppContext.getAppPrefs().getString("checked_country", null));
        assertEquals("us", VpnAgent.getInstance().getSelectedNode().getFlag());
    }

    @Test
    public void refreshingTheListChecksTheServersOnceAndClearsTheSpinner() throws Exception {
        activity.findViewById(R.id.main_tab_server_Layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Counted first because setUp's own check has already sent its broadcast.
        int before = serverChecks();
        activity.findViewById(R.id.toolbar_btn_view).performClick();
        // The spinner shows at once on tap, before the looper has run anything.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_progress_bar).getVisibility());

        // the Home and Location tabs hear the end of the check; neither starts another one
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        // Exactly one more check, even though both tabs hear that the check ended.
        assertEquals(before + 1, serverChecks());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_progress_bar).getVisibility());
    }

    @Test
    public void refreshingTheListWhileConnectedClearsTheSpinnerToo() throws Exception {
        activity.findViewById(R.id.connect_btn_layout).performClick();
        runUntilConnected();
        activity.findViewById(R.id.main_tab_server_Layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.toolbar_btn_view).performClick();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_progress_bar).getVisibility());
        // The refresh button is shown again once the spinner is gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_btn_view).getVisibility());
    }

    @Test
    public void connectButtonPulseStopsWithTheScreenAndStartsAgainWithIt() {
        // Read by reflection; a pending message with what 1 is what the test takes as the pulse
        // being scheduled.
        Handler pulse = ReflectionHelpers.getField(activity.getConnectFragment(), "uiHandler");
        assertTrue(pulse.hasMessages(1));
        // Pausing and stopping the screen must remove the pending pulse message; restarting and
        // resuming must post it again.
        controller.pause().stop();
        assertFalse(pulse.hasMessages(1));
        controller.restart().resume();
        assertTrue(pulse.hasMessages(1));
    }

    /**
     * Counts every broadcast on the activate-status action whose step is 104 since the app
     * started, including the one from setUp's check.
     */
    private int serverChecks() {
        int n = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (VpnHelper.getActivateStatusAction().equals(sent.getAction()) && sent.getIntExtra("step", 0) == 104) {
                n++;
            }
        }
        return n;
    }

    /**
     * Runs the main looper one task at a time until the app starts the engine, and hands the
     * start to it; waits for its thread to connect without running the looper (whose clock runs
     * on while the connecting dialog animates, and would run its 20 s sweep out first); then
     * runs the looper: the status broadcasts arrive, and the dialog ends after its 10 s.
     */
    private void runUntilConnected() throws Exception {
        boolean started = false;
        for (int i = 0; !started && i < 1000; i++) {
            Intent intent;
            // The whole started-services queue is drained, even after the engine's start has been
            // handed on.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (OpenVpnService.class.getName().equals(intent.getComponent().getClassName())) {
                    engine.get().onStartCommand(intent, 0, ++startId);
                    started = true;
                }
            }
            // A looper task runs only while no start has been handed on, at most 1000 of them.
            if (!started) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // The wall-clock limit is 10 s; the foreground notification shows that the engine's thread
        // has connected.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(engine.get()).getLastForegroundNotification() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // 12 s of looper time covers the dialog's 10 s and delivers the status broadcasts before
        // isConnected is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertTrue(VpnAgent.getInstance().isConnected());
    }
}

