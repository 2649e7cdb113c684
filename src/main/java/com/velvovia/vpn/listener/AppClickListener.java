/*
 * Callback that receives the AppItem whose view was tapped.
 */
package com.velvovia.vpn.listener;

import com.velvovia.vpn.apps.AppItem;

public interface AppClickListener {
    void onAppClick(AppItem app);
}
