/*
 * Opens MainActivity with a local ApiServer serving JSON fixture files and the billing service
 * bound in-process. It waits for the splash to clear, switches to the "vip" tab, and waits until
 * both the user and a store price have arrived. The tests then drive the plan list three ways: an
 * unpaid purchase, a purchase result built by the test whose signature is rejected, and the
 * account menu. VpnData.user is static, so tearDown clears it and stops the server.
 */
package com.velvovia.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.mellevel.lib.utils.VpnData;
import co.mellevel.stub.server.ApiServer;

import com.android.vending.billing.BuyActivity;
import com.android.vending.billing.InAppBillingService;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * The VIP tab as MainActivity opens it, with the Play billing stand-in bound (it answers unpaid)
 * and the API server stand-in answering the user.
 */
@RunWith(RobolectricTestRunner.class)
public class VipTabTest {
    /**
     * Started on a free port for each test and stopped in tearDown.
     */
    private ApiServer api;
    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        api = new ApiServer(new File("stubs/data/servers.json"), new File("stubs/data/apps.json"));
        // start(0) returns the port it listens on, and that address is written into the app's
        // metadata under api_server so the app's requests reach this server.
        int port = api.start(0);
        // This must happen before MainActivity is built below.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("api_server", "http://127.0.0.1:" + port);
        InAppBillingService store = Robolectric.setupService(InAppBillingService.class);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), store.onBind(bind));

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View splash = activity.findViewById(R.id.layout_container_splash);
        // Advances the main looper one second at a time, for up to 20 seconds, until the splash
        // container is no longer visible; the tab is only switched after that.
        for (int i = 0; i < 20 && splash.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        ((MyTabHost) activity.findViewById(R.id.tabhost)).setCurrentTabByTag("vip");
        // The user activation and the inventory query answer from worker threads.
        for (int i = 0; i < 500 && (VpnData.user == null || text(R.id.vip_sku_list_price_single_month).isEmpty()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails setup if activation did not finish in the polling window, rather than letting each
        // test fail on its prices.
        assertNotNull(VpnData.user);
    }

    @After
    public void tearDown() {
        api.stop();
        // VpnData.user is static, so clearing it keeps a later test from seeing this user.
        VpnData.user = null;
    }

    @Test
    public void tabListsThePlansWithStorePricesAndBuyingEndsUnpaid() {
        // Names, currency symbols and prices come from the inventory answered by the bound billing
        // service.
        assertEquals("1 Month", text(R.id.vip_sku_list_name_single_month));
        assertEquals("$", text(R.id.vip_sku_list_currency_single_month));
        assertEquals("4.99", text(R.id.vip_sku_list_price_single_month));
        // The yearly plan shows a monthly price: 35.99 / 12 = 2.9991..., which reads 3.00 at two
        // decimals.
        assertEquals("12 Months", text(R.id.vip_sku_list_name_one_year));
        assertEquals("$", text(R.id.vip_sku_list_currency_one_year));
        // $35.99 a year, shown per month
        assertEquals("3.00", text(R.id.vip_sku_list_price_one_year));

        // Tapping the monthly plan starts the purchase as an IntentSender for result, which the
        // shadow activity records.
        activity.findViewById(R.id.vip_sku_list_single_month_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10019, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // The store's purchase screen closes unpaid; its result comes back through MainActivity.
        BuyActivity screen = Robolectric.buildActivity(BuyActivity.class, shadowOf(app).getNextStartedActivity())
                .create().get();
        // The result is delivered by hand under the same request code, because Robolectric does
        // not route it back.
        activity.onActivityResult(10019, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(VpnData.isVipUser());
        // An unpaid close shows no dialog at all, unlike the signature failure in the next test.
        assertNull(ShadowDialog.getLatestDialog());
        // The plan list stays visible and the success tips layout stays hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_vip_sku_list).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_vip_sussce_tips_layout).getVisibility());
    }

    @Test
    public void purchaseGivenByTheTestFailsTheSignatureCheckAndTheUserStaysNonVip() {
        activity.findViewById(R.id.vip_sku_list_one_year_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The purchase data uses the app's own package name and the yearly productId. The
        // signature extra is not one the app's check accepts.
        String data = "{\"orderId\":\"GPA.1\",\"packageName\":\"" + app.getPackageName()
                + "\",\"productId\":\"vip_12_months\",\"purchaseTime\":1,\"purchaseState\":0,"
                + "\"developerPayload\":\"bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ\",\"purchaseToken\":\"t\"}";
        // RESPONSE_CODE 0 together with RESULT_OK makes the result look completed, so the
        // rejection can only come from the signature check.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        activity.onActivityResult(10019, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();

        // The purchase-failed dialog tells why; nothing is charged and the tab stays non-VIP.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message is also passed as the assertion text, so a failure shows what the dialog
        // actually said.
        assertTrue(message, message.startsWith("Signature verification failed."));
        assertFalse(VpnData.isVipUser());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_vip_sussce_tips_layout).getVisibility());
    }

    @Test
    public void accountMenuKeepsTheAccountsCheckedBeforeSoEachCanBeChosen() throws Exception {
        // The menu checks the accounts it has not checked yet with the API server: a, then b.
        shadowOf(AccountManager.get(app)).addAccount(new Account("a@gmail.com", "com.google"));
        // The first opening checks a; the second opening has only b left to check, yet the menu
        // must still list a first.
        openAccountMenu();
        shadowOf(AccountManager.get(app)).addAccount(new Account("b@gmail.com", "com.google"));
        ListView menu = openAccountMenu();
        assertEquals("a@gmail.com", ((MenuItem) menu.getAdapter().getItem(0)).getTitle().toString());
        // Choosing the first entry stores its name under google_account in the vpn.prefs
        // preferences.
        menu.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a@gmail.com", app.getSharedPreferences("vpn.prefs", 0).getString("google_account", null));
    }

    /** Opens the account menu and waits for its check of the accounts. */
    private ListView openAccountMenu() throws Exception {
        // The click shows the checking progress bar while the accounts are checked off the main
        // thread. The loop polls for about 5 s until the bar hides.
        activity.findViewById(R.id.fragment_vip_account_layout).performClick();
        View checking = activity.findViewById(R.id.fragment_vip_checking_progressbar);
        for (int i = 0; i < 500 && checking.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The menu is read as the content view of the most recent popup window, cast to a
        // ListView.
        return (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private String text(int id) {
        TextView view = activity.findViewById(id);
        // A missing view gives an empty string, which the polling in setUp treats like a price
        // that has not loaded yet.
        return view == null ? "" : view.getText().toString();
    }
}
