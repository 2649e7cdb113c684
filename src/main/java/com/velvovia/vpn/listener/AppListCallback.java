package com.velvovia.vpn.listener;

import com.velvovia.vpn.apps.PromoApp;

import java.util.ArrayList;

/**
 * Receives the promo app list once loading has finished.
 */
public interface AppListCallback {
    void onAppListLoaded(ArrayList<PromoApp> apps);
}
