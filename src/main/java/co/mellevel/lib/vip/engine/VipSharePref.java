/*
 * Keeps three VIP counters in a private SharedPreferences file through a singleton that is built
 * lazily. VipAgent.init stores the application context first, and the first getInstance() opens
 * the file with it. Each getter and setter reads or writes one key, and 0 is the default when
 * nothing is stored yet.
 */
package co.mellevel.lib.vip.engine;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The VIP engine's counters, in the "vip.prefs" file. VipAgent.init gives it the context, so
 * getInstance() needs none.
 */
public class VipSharePref {
    private static final String PREFS_NAME = "vip.prefs";
    private static final String KEY_GUIDE_SHOWED_TIMES = "vip_guide_showed_times";
    private static final String KEY_CONNECT_SUCCESS_TIMES = "vip_connect_success_times";
    private static final String KEY_FIRST_LAUNCH_TIME = "vip_first_launch_time";
    private static VipSharePref sInstance;
    /**
     * This holds only the application context, so the static singleton never keeps an Activity
     * alive.
     */
    private static Context sContext;

    private final SharedPreferences mPrefs;

    private VipSharePref(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * This is a precondition: if init has not run, sContext is null and the constructor's
     * getSharedPreferences call fails. The method is synchronized so that two threads cannot build
     * two instances.
     */
    public static synchronized VipSharePref getInstance() {
        if (sInstance == null) {
            sInstance = new VipSharePref(sContext);
        }
        return sInstance;
    }

    /**
     * How often the VIP guide has been shown; whoever shows it raises the count.
     */
    public int getGuideShowedTimes() {
        return mPrefs.getInt(KEY_GUIDE_SHOWED_TIMES, 0);
    }

    public void setGuideShowedTimes(int times) {
        // apply() writes to disk in the background, but mPrefs returns the new value at once, so a
        // read followed by a write of a counter sees the latest count.
        mPrefs.edit().putInt(KEY_GUIDE_SHOWED_TIMES, times).apply();
    }

    public long getConnectSuccessTimes() {
        return mPrefs.getLong(KEY_CONNECT_SUCCESS_TIMES, 0);
    }

    public void setConnectSuccessTimes(long times) {
        mPrefs.edit().putLong(KEY_CONNECT_SUCCESS_TIMES, times).apply();
    }

    long getFirstLaunchTime() {
        return mPrefs.getLong(KEY_FIRST_LAUNCH_TIME, 0);
    }

    void setFirstLaunchTime(long time) {
        mPrefs.edit().putLong(KEY_FIRST_LAUNCH_TIME, time).apply();
    }
}
