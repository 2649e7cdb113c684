/*
 * Wraps one private SharedPreferences file in a lazily created singleton whose puts commit
 * synchronously. The preferences and the single shared editor are static and come from the first
 * getInstance call. FirebaseConfigManager uses it to keep the alarm request code across launches.
 * Each accessor throws IllegalArgumentException if the field it uses is still null.
 */
package co.mellevel.lib.stat.config;

import android.content.Context;
import android.content.SharedPreferences;

public class StatPreferenceManager {

    public static final String PREF_KEY_ALARM_CODE = "stat_pref_alarm_code";
    private static final String SP_FILE_NAME = "stat_pref_default";
    private static volatile StatPreferenceManager sInstance = null;
    private static SharedPreferences sSharedPreference = null;
    private static SharedPreferences.Editor sEditor = null;

    private StatPreferenceManager(Context context) {
        sSharedPreference = context.getSharedPreferences(SP_FILE_NAME,
                Context.MODE_PRIVATE);
        // One editor is reused for every put; each put commits at once, so values are on disk when
        // the method returns.
        sEditor = sSharedPreference.edit();
    }

    /**
     * The first call's context opens the file; contexts passed to later calls are ignored.
     */
    public static StatPreferenceManager getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new StatPreferenceManager(context);
        }
        return sInstance;
    }

    public boolean putString(String key, String value) {
        if (sEditor == null) {
            throw new IllegalArgumentException("sEditor is null!");
        }
        // Only putString returns commit's success flag; the other puts discard it.
        return sEditor.putString(key, value).commit();
    }

    public String getString(String key, String defaultValue) {
        if (sSharedPreference == null) {
            throw new IllegalArgumentException("isSharedPreference is null!");
        }
        return sSharedPreference.getString(key, defaultValue);
    }

    public void putLong(String key, long value) {
        if (sEditor == null) {
            throw new IllegalArgumentException("sEditor is null!");
        }
        sEditor.putLong(key, value).commit();
    }

    public long getLong(String key, long defaultValue) {
        if (sSharedPreference == null) {
            throw new IllegalArgumentException("sEditor is null!");
        }

        return sSharedPreference.getLong(key, defaultValue);
    }

    /**
     * defaultValue comes back when the key is absent, which is how initAlarmCode detects a code
     * that was never stored.
     */
    public int getInt(String key, int defaultValue) {
        if (sSharedPreference == null) {
            throw new IllegalArgumentException("sEditor is null!");
        }
        return sSharedPreference.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        if (sEditor == null) {
            throw new IllegalArgumentException("sEditor is null!");
        }
        sEditor.putInt(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        if (sSharedPreference == null) {
            throw new IllegalArgumentException("sEditor is null!");
        }
        return sSharedPreference.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        if (sEditor == null) {
            throw new IllegalArgumentException("sEditor is null!");
        }
        sEditor.putBoolean(key, value).commit();
    }
}
