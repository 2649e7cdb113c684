/*
 * Thin static accessors over one private SharedPreferences file, resolved through the application
 * context so that any Context works. Writes use apply(), which updates the in-memory values at
 * once and saves to disk in the background.
 */
package com.velvovia.vpn.apps;

import android.content.Context;
import android.content.SharedPreferences;

public class SnapPrefs {
    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("snap_app.prefs", Context.MODE_PRIVATE);
    }

    public static long getLongPref(Context context, String name, long defaultVal) {
        return getPrefs(context).getLong(name, defaultVal);
    }

    public static void putLongPref(Context context, String name, long val) {
        getPrefs(context).edit().putLong(name, val).apply();
    }

    public static boolean getBooleanPref(Context context, String name, boolean defaultVal) {
        return getPrefs(context).getBoolean(name, defaultVal);
    }

    public static void putBooleanPref(Context context, String name, boolean val) {
        getPrefs(context).edit().putBoolean(name, val).apply();
    }

    /**
     * Returns false until setLastVipFresh has stored a value.
     */
    public static boolean isLastVipFresh(Context context) {
        return getPrefs(context).getBoolean("pref_last_vip_fresh_flag", false);
    }

    public static void setLastVipFresh(Context context, boolean fresh) {
        getPrefs(context).edit().putBoolean("pref_last_vip_fresh_flag", fresh).apply();
    }
}
