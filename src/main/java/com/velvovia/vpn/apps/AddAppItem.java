/*
 * Builds the fixed "add app" entry that getAppList appends. Because it is installed and has the
 * largest sortRank, AppRankComparator puts it ahead of lower-ranked items.
 */
package com.velvovia.vpn.apps;

import com.velvovia.vpn.app.AppContext;

import free.vpn.unblock.proxy.hinduvpn.R;

public class AddAppItem extends AppItem {

    public AddAppItem() {
        this.appName = AppContext.getInstance().getString(R.string.main_app_add);
        this.sortRank = Integer.MAX_VALUE;
        this.packageName = "VPN_APP_ADD";
        this.iconUrl = "assets://" + "app_add.png";
        this.installed = true;
    }
}
