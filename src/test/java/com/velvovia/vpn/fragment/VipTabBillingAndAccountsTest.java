/*
 * Opens the VIP tab with one Google account on the device and no billing service to bind. A plan
 * tap must explain the missing billing service in a dialog with both buttons and leave the user
 * non-VIP. The account entry must open a popup menu that lists the account plus an add entry, and
 * the add entry must open the system's add-account settings. setUp adds the account before the
 * activity is built, waits out the splash and selects the tab by its tag. tearDown clears the
 * statics the tab sets.
 */
package com.velvovia.vpn.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.mellevel.lib.utils.VpnData;

import com.velvovia.vpn.activity.MainActivity;
import com.velvovia.vpn.view.MyTabHost;

import free.vpn.unblock.proxy.hinduvpn.R;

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
 * The VIP tab when Google Play billing cannot be bound (no store on the device), and its account
 * menu, which lists the device's Google accounts and leads to the system's add-account screen.
 */
@RunWith(RobolectricTestRunner.class)
public class VipTabBillingAndAccountsTest {
    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Added before the activity is built, so the account menu can list it.
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@gmail.com", "com.google"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 20 s of looper time for the splash and stops early once it is gone.
        for (int i = 0; i < 20 && activity.isSplashShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        ((MyTabHost) activity.findViewById(R.id.tabhost)).setCurrentTabByTag("vip");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        MainActivity.splashFragment = null;
        VpnData.user = null;
    }

    @Test
    public void planTapWithoutBillingExplainsWithOkAndCancel() {
        // Any plan would do; the single-month plan is tapped.
        activity.findViewById(R.id.vip_sku_list_single_month_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_no_bill_service_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A visible negative button shows that the dialog has Cancel as well as OK.
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // OK only dismisses the dialog, and the user stays non-VIP.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(VpnData.isVipUser());
    }

    @Test
    public void accountMenuListsTheGoogleAccountsAndLeadsToAddingOne() {
        activity.findViewById(R.id.fragment_vip_account_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the menu is the support library's popup: a list in a popup window
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Two rows: the one device account, then the add-account entry.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("user@gmail.com", ((MenuItem) list.getAdapter().getItem(0)).getTitle().toString());
        assertEquals(activity.getString(R.string.vip_add_account), ((MenuItem) list.getAdapter().getItem(1)).getTitle().toString());

        // Position 1 is the add-account entry; a null view is enough for the list's click listener
        // here.
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // The add entry must open the system's add-account settings screen.
        assertEquals("android.settings.ADD_ACCOUNT_SETTINGS", opened.getAction());
    }
}
