/*
 * Joins two events that may fall in different process lifetimes. setAdClicked writes a placement
 * and a time to the app prefs when the ad card is clicked, and onReceive reads them back when a
 * new package is installed. A house-ad install is reported apart from that record. A record
 * younger than MAX_EFFECTIVE_TIME is cleared and turned into a bonus request on ActionThread. Its
 * callback shows the toast, sets the welcome flag and posts one of two notifications.
 */
package com.velvovia.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.vip.utils.VipConstant;

import com.velvovia.vpn.api.ActionThread;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.apps.VpnBonus;
import com.velvovia.vpn.housead.HouseAdHelper;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.AppNotificationHelper;

/**
 * Credits app installs that follow an ad click. A click on the free-VIP DU ad card (placement
 * "vip" or "vip_connected") followed within 30 minutes by a new install asks the API server for the
 * "trial_vip" bonus; a granted bonus brings the VIP welcome. An install of a clicked house ad is
 * recorded for HouseAdHelper.
 */
public class DuappsAdBroadcastReceiver extends BroadcastReceiver {
    /**
     * 30 minutes in milliseconds: 30 × 60 × 1000 = 1,800,000; the L suffix makes the product a
     * long.
     */
    private static final long MAX_EFFECTIVE_TIME = 30 * 60 * 1000L;

    /**
     * Records the clicked placement and its time in the app prefs, so an install after the process
     * died is still credited; clicked false clears the record.
     */
    public static void setAdClicked(String placement, boolean clicked) {
        // Both keys change in one edit, so the placement and the time always move together;
        // putting null removes the placement key.
        AppContext.getAppPrefs().edit().putString("du_ad_clicked_placement", clicked ? placement : null)
                .putLong("du_ad_clicked_time", clicked ? System.currentTimeMillis() : 0).apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        // An update of an installed app is no new install.
        if (!Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) || data == null
                || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            return;
        }
        // The data is "package:<name>".
        String pkg = data.getSchemeSpecificPart();

        // This is checked before the ad-card record, so one install can be credited both to a
        // house ad and to a DU click.
        if (HouseAdHelper.isClicked(pkg)) {
            HouseAdHelper.HouseAdInfo.reportInstall(pkg);
        }

        SharedPreferences prefs = AppContext.getAppPrefs();
        String placement = prefs.getString("du_ad_clicked_placement", null);
        // A missing time reads as 0, which makes the age huge and ends here. An install 31 minutes
        // after the click also ends here, while one after 29 minutes goes on.
        if (placement == null || System.currentTimeMillis() - prefs.getLong("du_ad_clicked_time", 0) > MAX_EFFECTIVE_TIME) {
            return;
        }
        // One click credits one install.
        setAdClicked(placement, false);
        StatAgent.onEvent(context, VipConstant.VIP_AD_INSTALL, "placement", placement);

        // Built here on the main thread, so the bonus comes back on it.
        new ActionThread(VipConstant.AD_ACTION_TRIAL_VIP, null, new ActionThread.ActionCallback() {
            @Override
            public void onActionDone(VpnBonus bonus) {
                // The bonus goes straight to the toast helper; the welcome flag and the
                // notification below follow whatever the bonus holds.
                AppUtils.showAdBonusToast(bonus);
                // The next screen the user opens shows the welcome (BaseActivity).
                AppContext.getAppPrefs().edit().putBoolean("show_vip_welcome", true).apply();
                // Uses the application context from AppContext, because the receiver's context is
                // not meant to be kept after onReceive.
                AppNotificationHelper helper = AppNotificationHelper.getInstance(AppContext.getInstance());
                // A running connection is on a free server: its notification leads to the
                // disconnect dialog, so the user can connect again as VIP.
                if (VpnAgent.getInstance().isConnected()) {
                    helper.showDisconnectNotification();
                } else {
                    helper.showVipWelcomeNotification();
                }
            }
        }).start();
    }
}
