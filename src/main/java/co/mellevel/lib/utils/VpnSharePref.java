/*
 * Wraps the library's preferences file behind a singleton built from the application context. A
 * static prefs(context) lets VpnUtils reach the same file before or without the singleton. Getters
 * return their defaults when a key was never written. Setters use apply, so writes land in memory
 * at once and on disk in the background.
 */
package co.mellevel.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's preferences, file "vpn.prefs". getInstance() takes no Context, so VpnUtils.init
 * (run by the library's start) must have been called before it.
 */
public class VpnSharePref {
    static final String FILE = "vpn.prefs";
    private static VpnSharePref sInstance;
    private final Context context;
    private final SharedPreferences prefs;

    private VpnSharePref(Context context) {
        this.context = context;
        this.prefs = prefs(context);
    }

    /**
     * Replaces the instance, so each start of the application uses its own context.
     */
    static synchronized void init(Context context) {
        // Application context, so the instance holds no activity.
        sInstance = new VpnSharePref(context.getApplicationContext());
    }

    public static VpnSharePref getInstance() {
        // Null before init; it is not synchronized, so callers depend on init having already run.
        return sInstance;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    Context getContext() {
        return context;
    }

    public boolean getNotificationStatus(boolean def) {
        return prefs.getBoolean("notification_status", def);
    }

    public void setNotificationStatus(boolean enabled) {
        prefs.edit().putBoolean("notification_status", enabled).apply();
    }

    /**
     * Time (ms) of the last server check that pinged the servers; 0 forces the next check to ping.
     */
    public long getPingServerTime() {
        return prefs.getLong("ping_server_time", 0L);
    }

    public void setPingServerTime(long time) {
        prefs.edit().putLong("ping_server_time", time).apply();
    }

    public void setAgreePrivacy(boolean agree) {
        prefs.edit().putBoolean("agree_privacy", agree).apply();
    }

    /**
     * Class name of the activity that the VPN service's notification opens.
     */
    public String getNotificationActivity() {
        // Null until setNotificationActivity has run.
        return prefs.getString("notification_activity", null);
    }

    public void setNotificationActivity(String className) {
        prefs.edit().putString("notification_activity", className).apply();
    }

    void setGoogleAccount(String account) {
        // Same key that VpnUtils.getGoogleAccount reads; public callers go through
        // VpnUtils.setGoogleAccount.
        prefs.edit().putString("google_account", account).apply();
    }
}
