/*
 * Callback that receives the list of PromoApp entries once loaded.
 */
package com.velvovia.vpn.listener;

import com.velvovia.vpn.apps.PromoApp;

import java.util.List;

public interface AppListCallback {
    void onAppListLoaded(List<PromoApp> apps);
}
