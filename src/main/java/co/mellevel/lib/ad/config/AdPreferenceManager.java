/*
 * Keeps one private SharedPreferences file behind a lazily created singleton and offers typed
 * getters and setters. The first getInstance call opens the file and stores the preferences object
 * and one shared editor in static fields. Later calls return the same instance and ignore their
 * context argument. Each put method writes through that shared editor and commits synchronously,
 * so the value is on disk when the method returns.
 */
package co.mellevel.lib.ad.config;

import android.content.Context;
import android.content.SharedPreferences;

public class AdPreferenceManager {
    /**
     * Assigned on the first getInstance call and never reassigned afterwards.
     */
    private static volatile AdPreferenceManager sInstance = null;

    private static SharedPreferences sSharedPreference = null;
    /**
     * One editor reused by every put method; each write commits at once, so no changes are left
     * pending between calls.
     */
    private static SharedPreferences.Editor sEditor = null;

    private static String SP_FILE_NAME = "ad_sdk_prefs";
    /**
     * Public key for callers; this class neither reads nor writes it.
     */
    public static String PREF_FIRST_LAUNCH_TIME = "adsdk_first_launch_time";

    private AdPreferenceManager(Context context) {
        sSharedPreference = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
        sEditor = sSharedPreference.edit();
    }

    //单例写法
    public static AdPreferenceManager getInstance(Context context) {
        if (sInstance == null) {//Single Checked
            sInstance = new AdPreferenceManager(context);
        }
        return sInstance;
    }


    public boolean putString(String key, String value) {
        if (sEditor == null) {
            throw new IllegalArgumentException("sEditor is null!");
        }
        // commit() writes synchronously and returns whether the write reached storage; the other
        // put methods discard that result.
        return sEditor.putString(key, value).commit();
    }

    public String getString(String key, String defValue) {
        if (sSharedPreference == null) {
            throw new IllegalArgumentException("isSharedPreference is null!");
        }
        return sSharedPreference.getString(key, defValue);
    }

    public void putLong(String key, final long value) {
        if (sEditor == null) {
            throw new IllegalArgumentException("sEditor is null!");
        }
        sEditor.putLong(key, value).commit();
    }

    /**
     * defValue is an int widened to long, so the default can only be within int range.
     */
    public long getLong(String key, int defValue) {
        if (sSharedPreference == null) {
            throw new IllegalArgumentException("sEditor is null!");
        }
        return sSharedPreference.getLong(key, defValue);
    }


    public int getInt(String key, int defValue) {
        if (sSharedPreference == null) {
            throw new IllegalArgumentException("sEditor is null!");
        }
        return sSharedPreference.getInt(key, defValue);
    }


    public void putInt(String key, int value) {
        if (sEditor == null) {
            throw new IllegalArgumentException("sEditor is null!");
        }
        sEditor.putInt(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        if (sSharedPreference == null) {
            throw new IllegalArgumentException("sEditor is null!");
        }
        return sSharedPreference.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        if (sEditor == null) {
            throw new IllegalArgumentException("sEditor is null!");
        }
        sEditor.putBoolean(key, value).commit();
    }
}
