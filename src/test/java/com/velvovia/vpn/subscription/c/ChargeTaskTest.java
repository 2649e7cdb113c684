/*
 * Starts ApiServer from two JSON data files on a free port, points the api_server meta-data at it,
 * and has ChargeTask charge a purchase built here. The test idles the main looper until
 * ChargeTask's progress dialog closes. It then checks four things: VpnData holds a user, that user
 * is not VIP, no ChargeCallback method ran, and no consumed.json was written. tearDown stops the
 * server and clears the static VpnData.user so the user set here does not carry into later tests.
 */
package com.velvovia.vpn.subscription.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import co.mellevel.lib.utils.VpnData;
import co.mellevel.stub.server.ApiServer;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.subscription.IabHelper;
import com.velvovia.vpn.subscription.Inventory;
import com.velvovia.vpn.subscription.Purchase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The second gate after the signature check: the API server verifies each purchase ChargeTask
 * charges, and its stand-in refuses every one (HTTP 402).
 */
@RunWith(RobolectricTestRunner.class)
public class ChargeTaskTest {
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both data file paths are relative to the working directory the tests run in.
        api = new ApiServer(new File("stubs/data/servers.json"), new File("stubs/data/apps.json"));
        // start(0) takes any free port and returns the one chosen.
        int port = api.start(0);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("api_server", "http://127.0.0.1:" + port);
    }

    @After
    public void tearDown() {
        api.stop();
        // VpnData.user is static and this test leaves it non-null.
        VpnData.user = null;
    }

    @Test
    public void purchaseGivenByTheTestIsRefusedByTheServerAndNothingIsCharged() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<String>();
        // RecordingCallback notes the name of each callback that runs, so an empty list afterwards
        // shows that none fired.
        ChargeTask task = new ChargeTask(activity, new RecordingCallback(calls));
        String data = "{\"orderId\":\"GPA.7\",\"packageName\":\"" + activity.getPackageName()
                + "\",\"productId\":\"vip_1_month\",\"purchaseTime\":1,\"purchaseState\":0,"
                + "\"developerPayload\":\"p\",\"purchaseToken\":\"t\"}";

        // The purchase data uses this app's package and a SKU the app sells. chargePurchase shows
        // a progress dialog and finishes its server work later, off the calling thread.
        task.chargePurchase(new Purchase("subs", data, "c2lnbmF0dXJl"));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress);
        // Polls for up to 500 × 10 ms, about five seconds, idling the main looper so the task's
        // completion can close the dialog. If time runs out, the isShowing assertion below fails.
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The user was activated for the charge, the server refused the purchase: a result of 0,
        // no callback, no VIP, and the order is not recorded as charged.
        assertFalse(progress.isShowing());
        assertNotNull(VpnData.user);
        // Activation alone gives a user without VIP.
        assertFalse(VpnData.isVipUser());
        assertEquals(new ArrayList<String>(), calls);
        assertFalse(new File(AppContext.getFilePath("consumed.json")).exists());
    }

    /**
     * Records only method names, in call order, and ignores every argument.
     */
    private static class RecordingCallback implements ChargeTask.ChargeCallback {
        private final List<String> calls;

        RecordingCallback(List<String> calls) {
            this.calls = calls;
        }

        public void onChargeResult(boolean autoRenew) {
            calls.add("onChargeResult");
        }

        public void onChargeDone(List<Purchase> items, boolean autoRenew) {
            calls.add("onChargeDone");
        }

        public void onPurchased(Purchase purchase) {
            calls.add("onPurchased");
        }

        public void onInProgress(String message) {
            calls.add("onInProgress");
        }

        public void onInventory(Inventory inventory) {
            calls.add("onInventory");
        }

        public void onNotReady() {
            calls.add("onNotReady");
        }

        public void onSetupReady(IabHelper iabHelper) {
            calls.add("onSetupReady");
        }

        public void onQueryFailed() {
            calls.add("onQueryFailed");
        }
    }
}
