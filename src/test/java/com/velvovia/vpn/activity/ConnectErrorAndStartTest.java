/*
 * Drives MainActivity under Robolectric against a local API server listing two free servers, and
 * checks what follows a Home-tab connect that never completes and the connect the app makes at
 * start. Each test calls startApp to build the activity and run its main looper until the server
 * check ends. It then either drops the engine start the app asks for, so the connecting dialog
 * runs out into the error dialog, or hands that start to the OpenVpnService built in setUp and
 * waits for it to connect. The helpers share the controller, activity, engine and a rising
 * startId, and the order matters: the looper is held still while the engine's thread connects.
 * tearDown resets the static and process-wide state that the next test would otherwise inherit.
 */
package com.velvovia.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.net.CheckServerThread;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.vip.engine.VipSharePref;
import co.mellevel.stub.server.ApiServer;
import co.mellevel.stub.server.ApiServerSetup;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.apps.VpnConfig;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.view.MyTabHost;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The Home tab's other connects, from the app's start with the API server stand-in and the
 * tunnel engine stand-in: a connect the engine never completes (the connecting dialog's sweep
 * runs out) and the error dialog's buttons, and the connect at start.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectErrorAndStartTest {
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards; ApiServerSetup.start is
     * given it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private ApiServer api;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ServiceController<OpenVpnService> engine;
    /**
     * Pre-incremented before each onStartCommand, so the two connects within one test reach the
     * engine with different ids.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // With a null prepare result, VpnService.prepare reports that consent is already given, so
        // a connect goes straight to the engine with no consent screen.
        ShadowVpnService.setPrepareResult(null);
        // two free countries on ports the stand-in opens: us on 127.0.0.1, gb on localhost
        String list = "{\"countries\":[\"us\",\"gb\"],\"servers\":["
                + "{\"host\":\"127.0.0.1\",\"flag\":\"us\",\"country\":\"United States\",\"area\":\"New York\","
                + "\"vip\":false,\"ports\":[{\"proto\":\"tcp\",\"port\":" + ApiServerSetup.freePort() + "}]},"
                + "{\"host\":\"localhost\",\"flag\":\"gb\",\"country\":\"United Kingdom\",\"area\":\"London\","
                + "\"vip\":false,\"ports\":[{\"proto\":\"tcp\",\"port\":" + ApiServerSetup.freePort() + "}]}]}";
        api = ApiServerSetup.start(app, tmp, list);
        // The success count lives in a process-wide instance, so it is zeroed here and again in
        // tearDown to keep the tests independent of each other.
        VipSharePref.getInstance().setConnectSuccessTimes(0);
        // Created once, before any activity exists; every connect in the test hands its start to
        // this same service.
        engine = Robolectric.buildService(OpenVpnService.class).create();
    }

    @After
    public void tearDown() {
        // The engine and the agent are stopped before the activity is destroyed, so no connect
        // outlives the test.
        OpenVpnService.stopVpnService();
        VpnAgent.getInstance().disconnect();
        if (controller != null) {
            // The null check covers a test that fails before startApp has assigned the controller.
            controller.pause().stop().destroy();
        }
        api.stop();
        MainActivity.splashFragment = null;
        VipSharePref.getInstance().setConnectSuccessTimes(0);
        VpnConfig.currentNode = null;
        VpnData.user = null;
        VpnData.visibleServers.clear();
        VpnData.visibleNodes.clear();
    }

    @Test
    public void sweepRunsOutThenTheErrorDialogRetriesTheNextServer() throws Exception {
        // At the very first launch the app asks for no engine start, so startApp returns null.
        assertNull("no connect at the very first launch", startApp());
        activity.findViewById(R.id.connect_btn_layout).performClick();
        // The IP of the server the dropped attempt chose, kept to show that the retry picks a
        // different one.
        String failed = dropEngineStart();

        AlertDialog dialog = errorDialogAfterSweep();
        // One failure so far, so the stored count is 1, and the positive button offers a retry.
        assertEquals(1, AppContext.getAppPrefs().getInt("conn_vpn_error_count", 0));
        assertEquals(app.getString(R.string.text_retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        handToEngineAndConnect();

        assertNotEquals(failed, VpnAgent.getInstance().getSelectedNode().getIp());
        // A successful connect resets the count to 0; the default of -1 makes a missing key fail
        // the check.
        assertEquals(0, AppContext.getAppPrefs().getInt("conn_vpn_error_count", -1));
    }

    @Test
    public void thirdFailureOffersVipAndTheFourthChangesTheServer() throws Exception {
        startApp();
        // Seeding the count at 2 makes the drop below the third failure: 2 becomes 3.
        AppContext.getAppPrefs().edit().putInt("conn_vpn_error_count", 2).putInt("timeout_shown", 2).apply();
        activity.findViewById(R.id.connect_btn_layout).performClick();
        dropEngineStart();

        // third failure, non-VIP user: change server, or try VIP, which opens the VIP tab
        AlertDialog dialog = errorDialogAfterSweep();
        assertEquals(app.getString(R.string.error_dialog_try_vip), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the click's posted work, so the VIP page's start is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent vip = shadowOf(activity).getNextStartedActivity();
        assertEquals("vip", vip.getStringExtra("tab"));
        // The recorded intent is delivered back to the same activity, which then has to switch its
        // tab host to the vip tab.
        controller.newIntent(vip);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MyTabHost tabHost = activity.findViewById(R.id.tabhost);
        assertEquals("vip", tabHost.getCurrentTabTag());

        // fourth failure: change server only; the next tap connects to another server
        activity.clickConnectTab();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.connect_btn_layout).performClick();
        String failed = dropEngineStart();
        dialog = errorDialogAfterSweep();
        // The count went 2 to 3 on the first drop and 3 to 4 here, with no success in between to
        // reset it.
        assertEquals(4, AppContext.getAppPrefs().getInt("conn_vpn_error_count", 0));
        // At the fourth failure only the change-server button is left; the negative button is
        // hidden.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("connect", tabHost.getCurrentTabTag());
        activity.findViewById(R.id.connect_btn_layout).performClick();
        handToEngineAndConnect();

        assertNotEquals(failed, VpnAgent.getInstance().getSelectedNode().getIp());
    }

    @Test
    public void startConnectsToTheChosenCountryOnlyWhenTheSettingIsOn() throws Exception {
        // not the first launch, same version, gb chosen earlier, and the setting off
        AppContext.getAppPrefs().edit().putLong("first_launch_app_time", System.currentTimeMillis() - 86400000L)
                .putInt(VpnConfig.versionCodeKey, AppUtils.getAppVersionCode(app))
                .putString("checked_country", "gb").putBoolean("connect_when_vpn_starts", false).apply();
        // The first launch time is set one day back (86400000 ms is 24 h) and gb is stored, but
        // the setting is off, so no engine start is asked for.
        assertNull(startApp());
        // The first launch is torn down and the static splash fragment cleared, so that the next
        // startApp is a fresh launch.
        controller.pause().stop().destroy();
        MainActivity.splashFragment = null;

        AppContext.getAppPrefs().edit().putBoolean("connect_when_vpn_starts", true).apply();
        Intent start = startApp();
        assertNotNull(start);
        // Only with the setting on does startApp return a start; the engine is handed that start
        // here, and its connect must land on gb.
        engine.get().onStartCommand(start, 0, ++startId);
        awaitConnected();
        assertEquals("gb", VpnAgent.getInstance().getSelectedNode().getFlag());
    }

    /**
     * Starts the main screen and runs its looper one task at a time until the server check is
     * done and the splash is gone, then one second more; returns the engine start the app asked
     * for meanwhile (the looper stops there, before the connecting dialog's sweep runs), or null.
     */
    private Intent startApp() throws Exception {
        // setup() runs create, start and resume before the looper is driven by hand.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Intent start = null;
        long readyAt = 0;
        // The wall-clock limit is 20 s, while the ready margin below uses looper uptime, which
        // advances only as tasks run.
        long end = System.currentTimeMillis() + 20000;
        while (start == null && (readyAt == 0 || SystemClock.uptimeMillis() < readyAt + 1000)
                && System.currentTimeMillis() < end) {
            // A next task time of 0 means nothing is queued yet; the server check runs on another
            // thread, so the loop sleeps 5 ms to let it post its work.
            if (looper.getNextScheduledTaskTime().toMillis() == 0) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
            start = nextEngineStart();
            // readyAt is taken once: when nodes are listed, the check thread has ended and the
            // splash is gone. The loop then runs one more second of looper time, for example from
            // uptime 5000 up to 6000, unless an engine start turns up first.
            if (readyAt == 0 && !(VpnData.visibleNodes == null || VpnData.visibleNodes.isEmpty()
                    || CheckServerThread.isRunning() || activity.isSplashShowing())) {
                readyAt = SystemClock.uptimeMillis();
            }
        }
        assertTrue(VpnAgent.getInstance().isPrepared());
        return start;
    }

    private Intent nextEngineStart() {
        Intent intent;
        // Drains the started-services queue; any start that is not for OpenVpnService is consumed
        // and skipped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && OpenVpnService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the main looper one task at a time until the app starts the engine. */
    private Intent awaitEngineStart() {
        Intent start = null;
        // At most 1000 looper tasks run, and a task runs only when no start was found, so the
        // looper stops at the start.
        for (int i = 0; start == null && i < 1000; i++) {
            start = nextEngineStart();
            if (start == null) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertNotNull(start);
        return start;
    }

    /** The engine never gets this start, as if the server did not answer. */
    private String dropEngineStart() {
        // The start is taken off the queue and never given to the engine, so this connect can only
        // run out.
        awaitEngineStart();
        return VpnAgent.getInstance().getSelectedNode().getIp();
    }

    /** The connecting dialog's 20 s sweep runs out; the error dialog it leads to. */
    private AlertDialog errorDialogAfterSweep() {
        // 21 s of looper time passes the 20 s sweep by one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertFalse(VpnAgent.getInstance().isConnected());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private void handToEngineAndConnect() throws Exception {
        engine.get().onStartCommand(awaitEngineStart(), 0, ++startId);
        awaitConnected();
    }

    /**
     * Waits for the engine's thread to connect without running the looper (the connecting
     * dialog's sweep would run on), then runs it: the dialog ends after its 10 s.
     */
    private void awaitConnected() throws Exception {
        // The wall-clock limit is 10 s; the engine's foreground notification is the sign that its
        // thread has connected.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(engine.get()).getLastForegroundNotification() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // 12 s covers the dialog's 10 s with 2 s to spare, and also delivers the status broadcasts
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertTrue(VpnAgent.getInstance().isConnected());
    }

}
