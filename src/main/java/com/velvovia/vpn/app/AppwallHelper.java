/*
 * Chooses between the app wall and the home ad from a history of past choices, kept as a JSON
 * array string in the app preferences. The constructor loads that history and then makes one
 * choice, so each new instance adds one entry. Each entry is 1 for the wall or -1 for the ad.
 */
package com.velvovia.vpn.app;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.stat.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;

public class AppwallHelper {
    private boolean isShowAppWall = true;
    private boolean isShowHomeAd = false;
    private JSONArray mHistoryArray;
    /**
     * Preference key for the history; when it is absent the empty default gives an empty array.
     */
    private final String key = "main_appwall_history";

    public AppwallHelper(Context context) {
        String value = AppContext.getAppPrefs().getString(key, "");
        try {
            if (TextUtils.isEmpty(value)) {
                mHistoryArray = new JSONArray();
            } else {
                mHistoryArray = new JSONArray(value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (DebugLog.isDebug()) {
            DebugLog.d("AppwallHelper", "AppwallHelper mHistoryArray = " + mHistoryArray);
        }
        updateAppWallState();
    }

    // Shows the app wall on the first entries and every sixth one after that, the home ad otherwise,
    // and records the choice in the saved history.
    public void updateAppWallState() {
        if (mHistoryArray != null) {
            try {
                int length = mHistoryArray.length();
                if (length < 1) {
                    isShowAppWall = true;
                } else {
                    // Only a stored 0 selects this branch, since this code writes only 1 or -1.
                    int last = mHistoryArray.getInt(length - 1);
                    if (last == 0) {
                        isShowAppWall = false;
                        isShowHomeAd = true;
                    } else if (length <= 2) {
                        isShowAppWall = true;
                        isShowHomeAd = false;
                    } else if ((length - 2) % 6 == 0) {
                        isShowAppWall = true;
                        isShowHomeAd = false;
                    } else {
                        isShowAppWall = false;
                        isShowHomeAd = true;
                    }
                }
                if (DebugLog.isDebug()) {
                    DebugLog.d("AppwallHelper", "AppwallHelper isShowAppWall = " + isShowAppWall + " isShowHomeAd = " + isShowHomeAd);
                }

                if (isShowAppWall) {
                    mHistoryArray.put(1);
                } else {
                    mHistoryArray.put(-1);
                }
                // commit() writes synchronously, so the history, now one entry longer, is stored
                // before the method returns.
                AppContext.getAppPrefs().edit().putString(key, mHistoryArray.toString()).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
