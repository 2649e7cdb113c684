/*
 * Reads configuration values from Firebase Remote Config, falls back to JSON files in the app's
 * assets, and re-fetches the remote values on a cycle driven by an AlarmManager broadcast. The
 * singleton made by getInstance registers a receiver for a private action and builds a
 * PendingIntent whose request code is kept in StatPreferenceManager. scheduleOnlineConfig fetches,
 * activates on success, tells listeners the outcome and arms a one-shot alarm; when that alarm
 * fires, the receiver calls scheduleOnlineConfig again, which keeps the cycle going. Static
 * readers use the activated values, the assets, or a JSONObject cached through setOnlineConfig.
 * Asset reads need the static sContext, which only the constructor and updateOnlineConfig(Context,
 * int) set.
 */
package co.mellevel.lib.stat.config;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import co.mellevel.lib.stat.util.DebugLog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * manage ad online config
 */
public class FirebaseConfigManager {
    // check interval, two hours
    private static final long REFRESH_PERIOD = (60L * 60L * 2) * 1000L;
    /**
     * The PendingIntent's Intent and the receiver's IntentFilter both use this action, so the two
     * must stay equal for the alarm to reach the receiver.
     */
    private static final String CONFIG_REFRESH_ALARM_ACTION = "ad_config_refresh_alarm_action";
    /**
     * Passed to fetch as the cache expiry in seconds, which is 7200 seconds, the same two hours as
     * REFRESH_PERIOD.
     */
    private static final long FIREBASE_EXPIRED_TIME_IN_SECOND = 60L * 60L * 2;
    // refresh later
    private static final long PERIOD_DELAY = 1000L * 60L;
    /**
     * Serves only as the monitor for the double-checked creation in getInstance; its boolean value
     * is not read.
     */
    private static final AtomicBoolean LOCK = new AtomicBoolean();
    /**
     * Resource id of the XML defaults; zero or a negative value means no defaults are applied.
     */
    private static int sDefaultXmlResource;
    /**
     * online config JSONObject cache
     */
    private static JSONObject sOnlineConfig;
    /**
     * request code of the alarm PendingIntent
     */
    private static int sAlarmCode = -1;
    private static String TAG = "stat_FirebaseConfigManager";
    /**
     * getJsonFromAssets dereferences this, so asset reads need getInstance or
     * updateOnlineConfig(Context, int) to have run first.
     */
    private static Context sContext;
    /**
     * The constructor creates this list, and the fetch completion callback in scheduleOnlineConfig
     * walks it.
     */
    private static ArrayList<OnFirebaseConfigLoadListener> sListenerList;
    /**
     * volatile, so a thread that sees a non-null value in the unlocked check of getInstance also
     * sees the fully built object.
     */
    private static volatile FirebaseConfigManager sInstance;
    /**
     * Alarm receiver for online config
     */
    private OnAlarmReceiver mReceiver;
    private PendingIntent mPendingIntent;
    private AlarmManager mAlarmManager;
    /**
     * Wall-clock millis of the last alarm that was armed, 0 until then; setAlarm reads it to avoid
     * re-arming within REFRESH_PERIOD.
     */
    private long mAlarmTimestamp;

    /**
     * The order matters: sContext must be set before initAlarmCode reads preferences, and
     * sAlarmCode must be set before the PendingIntent is built with it.
     */
    private FirebaseConfigManager(Context context, int defaultConfig) {
        // The application context, as updateOnlineConfig keeps: the receiver is registered and
        // unregistered on the same context, and no activity is held.
        sContext = context.getApplicationContext();
        sDefaultXmlResource = defaultConfig;
        sListenerList = new ArrayList<>();
        mAlarmManager = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);
        initAlarmCode();
        mPendingIntent = PendingIntent.getBroadcast(sContext, sAlarmCode, new Intent(CONFIG_REFRESH_ALARM_ACTION), 0);
        registerFilter();
    }

    /**
     * The arguments count only on the first call; later calls return the existing instance and
     * ignore context and defaultConfig.
     */
    public static FirebaseConfigManager getInstance(Context context, int defaultConfig) {
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    sInstance = new FirebaseConfigManager(context, defaultConfig);
                }
            }
        }
        return sInstance;
    }

    /**
     * Fetches and activates without notifying listeners or arming an alarm. It also sets sContext,
     * so asset reads work without an instance.
     */
    public static void updateOnlineConfig(Context context, final int defaultConfig) {
        sContext = context.getApplicationContext();
        FirebaseApp.initializeApp(context.getApplicationContext());
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        firebaseRemoteConfig.setConfigSettings(new FirebaseRemoteConfigSettings.Builder().build());
        if (defaultConfig > 0) {
            firebaseRemoteConfig.setDefaults(defaultConfig);
        }
        Task<Void> fetchTask = firebaseRemoteConfig.fetch(FIREBASE_EXPIRED_TIME_IN_SECOND);
        fetchTask.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    firebaseRemoteConfig.activateFetched();
                }
            }
        });
    }

    /**
     * Unlike the other overload, this one neither initializes FirebaseApp nor sets sContext; the
     * map entries become the in-app defaults.
     */
    public static void updateOnlineConfig(Map<String, Object> attributes) {
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        firebaseRemoteConfig.setConfigSettings(new FirebaseRemoteConfigSettings.Builder().build());
        firebaseRemoteConfig.setDefaults(attributes);
        Task<Void> fetchTask = firebaseRemoteConfig.fetch(FIREBASE_EXPIRED_TIME_IN_SECOND);
        fetchTask.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    firebaseRemoteConfig.activateFetched();
                }
            }
        });
    }

    /**
     * -1 marks a code that was never stored, so a random int is drawn once and saved. Later
     * launches then build the PendingIntent with the same request code, and AlarmManager can match
     * it to replace or cancel the alarm.
     */
    private void initAlarmCode() {
        StatPreferenceManager preferenceManager = StatPreferenceManager.getInstance(sContext);
        sAlarmCode = preferenceManager.getInt(StatPreferenceManager.PREF_KEY_ALARM_CODE, -1);
        if (sAlarmCode == -1) {
            sAlarmCode = new Random(System.currentTimeMillis()).nextInt();
            preferenceManager.putInt(StatPreferenceManager.PREF_KEY_ALARM_CODE, sAlarmCode);
        }

        if (DebugLog.isDebug()) {
            DebugLog.d(TAG, "initAlarmCode sAlarmCode = " + sAlarmCode);
        }
    }

    /**
     * 卸载广播
     */
    public void onDestroy() {
        // Unregisters the receiver and cancels the alarm, but sInstance keeps this object, so a
        // later getInstance returns it without registering the receiver again.
        unregisterFilter();
        if (mAlarmManager != null && mPendingIntent != null) {
            mAlarmManager.cancel(mPendingIntent);
        }
    }

    /**
     * null and duplicate listeners are ignored; the singleton is returned so calls can be chained.
     */
    public FirebaseConfigManager addOnFirebaseConfigLoadListener(OnFirebaseConfigLoadListener listener) {
        if (listener != null && !sListenerList.contains(listener)) {
            sListenerList.add(listener);
        }
        return sInstance;
    }

    /**
     * Listeners are matched by identity. The loop breaks right after remove, because going on
     * iterating the modified ArrayList would throw ConcurrentModificationException.
     */
    public void removeOnFirebaseConfigLoadListener(OnFirebaseConfigLoadListener listener) {
        for (OnFirebaseConfigLoadListener l : sListenerList) {
            if (listener == l) {
                sListenerList.remove(l);
                break;
            }
        }
    }

    /**
     * 从Firebase拉取配置，并设置两个小时后再次拉取的闹钟
     */
    public void scheduleOnlineConfig() {
        if (DebugLog.isDebug()) {
            DebugLog.d(TAG, "scheduleOnlineConfig()");
        }
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        firebaseRemoteConfig.setConfigSettings(new FirebaseRemoteConfigSettings.Builder().build());
        if (sDefaultXmlResource > 0) {
            firebaseRemoteConfig.setDefaults(sDefaultXmlResource);
        }
        Task<Void> fetchTask = firebaseRemoteConfig.fetch(FIREBASE_EXPIRED_TIME_IN_SECOND);
        fetchTask.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Listeners hear onSuccess only after activateFetched has run, and hear onFailure
                // for any fetch that did not succeed.
                boolean isSuccessfull = false;
                if (task.isSuccessful()) {
                    firebaseRemoteConfig.activateFetched();
                    isSuccessfull = true;
                }

                if (DebugLog.isDebug()) {
                    DebugLog.d(TAG, "scheduleOnlineConfig isSuccessfull = " + isSuccessfull);
                    DebugLog.d(TAG, "scheduleOnlineConfig listener size = " + sListenerList.size());
                }
                for (OnFirebaseConfigLoadListener listener : sListenerList) {
                    if (isSuccessfull) {
                        listener.onSuccess();
                    } else {
                        listener.onFailure();
                    }
                }
            }
        });
        // Runs as soon as the fetch is started, not when it completes, so the next alarm is armed
        // whether the fetch succeeds or not.
        setAlarm();
    }

    public static String getFirebaseConfigString(String key) {
        return FirebaseRemoteConfig.getInstance().getString(key);
    }

    /**
     * Returns null when the value is empty or is not valid JSON; the parse exception is only
     * printed.
     */
    public static JSONObject getFirebaseConfigs(String key) {
        if (DebugLog.isDebug()) {
            DebugLog.d(TAG, "getFirebaseConfigs name = " + key);
        }
        JSONObject jsonObject = null;
        try {
            String configString = FirebaseRemoteConfig.getInstance().getString(key);
            if (!TextUtils.isEmpty(configString)) {
                jsonObject = new JSONObject(configString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * 在业务逻辑中存储的online配置信息。
     */
    public static void setOnlineConfig(JSONObject jsonObject) {
        // The cached object is what getOnlineJson returns for an empty name, and what
        // getConfigParams reads from.
        sOnlineConfig = jsonObject;
    }

    public static JSONObject getOnlineConfig() {
        return sOnlineConfig;
    }

    /**
     * 读取 firebase 配置。
     */
    public static JSONObject getOnlineJson(@NonNull String name) {
        // Defaults to fromLocal and fromRemote both true.
        return getOnlineJson(name, true);
    }

    public static JSONObject getOnlineJson(@NonNull String name, boolean fromLocal) {
        return getOnlineJson(name, fromLocal, true);
    }

    /**
     * An empty or null name returns the cached sOnlineConfig. Otherwise remote is tried first
     * when fromRemote is set, then assets when fromLocal is set. Unparseable text counts as
     * absent, so bad remote JSON also falls back to assets.
     */
    public static JSONObject getOnlineJson(String name, boolean fromLocal, boolean fromRemote) {
        JSONObject result = null;
        JSONObject firebaseJson;
        if (TextUtils.isEmpty(name)) {
            result = sOnlineConfig;
        } else {
            String json = fromRemote ? getOnlineJsonFromFirebase(name) : null;
            firebaseJson = null;
            // Example: name "ads.json" looks up remote key "ads"; if that gives "" or unparseable
            // text, firebaseJson stays null and the asset "ads.json" is tried next.
            if (!TextUtils.isEmpty(json)) {
                try {
                    firebaseJson = new JSONObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            result = firebaseJson;
            if (result == null && fromLocal) {
                String localJson = getJsonFromAssets(name);
                if (!TextUtils.isEmpty(localJson)) {
                    firebaseJson = null;
                    try {
                        firebaseJson = new JSONObject(localJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    result = firebaseJson;
                }
            }
        }

        return result;
    }

    public static String getOnlineConfig(@NonNull String name) {
        return getOnlineConfig(name, true);
    }

    public static String getOnlineConfig(@NonNull String name, boolean fromLocal) {
        return getOnlineConfig(name, fromLocal, true);
    }

    /**
     * Returns the raw text without parsing it. An empty remote value falls back to assets, and a
     * missing asset yields null. Unlike getOnlineJson, there is no empty-name check: name goes
     * straight to indexOf.
     */
    public static String getOnlineConfig(String name, boolean fromLocal, boolean fromRemote) {
        String json = fromRemote ? getOnlineJsonFromFirebase(name) : null;
        if (TextUtils.isEmpty(json) && fromLocal) {
            json = getJsonFromAssets(name);
        }

        return json;
    }

    /**
     * fetch() is started but not awaited or activated here, so getString returns what was already
     * active or the defaults, not the result of this fetch.
     */
    public JSONObject getDefaultJsonFromFirebase(String name) {
        JSONObject jsonResult = null;
        try {
            int index = name.indexOf(".json");
            if (index != -1) {
                name = name.substring(0, index);
            }
            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            if (sDefaultXmlResource > 0) {
                firebaseRemoteConfig.setDefaults(sDefaultXmlResource);
            }
            firebaseRemoteConfig.fetch();
            String value = firebaseRemoteConfig.getString(name);
            if (!TextUtils.isEmpty(value)) {
                jsonResult = new JSONObject(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonResult;
    }

    /**
     * 优先从firebase拉取json
     */
    private static String getOnlineJsonFromFirebase(String name) {
        // Everything from the first ".json" onward is cut: "ad_config.json" becomes "ad_config",
        // and "a.json.bak" becomes "a". A name without it is used unchanged.
        int index = name.indexOf(".json");
        if (index != -1) {
            name = name.substring(0, index);
        }

        return FirebaseRemoteConfig.getInstance().getString(name);
    }

    private static String getJsonFromAssets(String name) {
        String strJson = null;
        try {
            // The asset path is the full name, ".json" included, unlike the stripped remote key.
            strJson = readString(sContext.getAssets().open(name));
        } catch (Throwable e) {
            DebugLog.d(TAG, "getJsonFromAssets:" + e.getMessage());
        }

        return strJson;
    }

    /**
     * Returns "" when nothing is cached or the key is absent; optString turns non-string values
     * into their string form.
     */
    public static String getConfigParams(String key) {
        String result = "";
        if (sOnlineConfig != null && sOnlineConfig.has(key)) {
            result = sOnlineConfig.optString(key, "");
        }

        return result;
    }

    /**
     * Decodes the whole stream as UTF-8 in 8192-char chunks until read returns -1; closing the
     * reader also closes the stream.
     */
    private static String readString(InputStream in) throws IOException {
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        StringBuilder buffer = new StringBuilder();
        try {
            char[] buf = new char[8192];
            int len;
            while ((len = reader.read(buf, 0, buf.length)) > 0) {
                buffer.append(buf, 0, len);
            }
        } catch (EOFException e) {
            e.printStackTrace();
        } finally {
            reader.close();
        }
        return buffer.toString();
    }

    /**
     * 注册更新firebase的广播
     */
    private void registerFilter() {
        if (DebugLog.isDebug()) {
            DebugLog.d(TAG, "registerFilter()");
        }
        mReceiver = new OnAlarmReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CONFIG_REFRESH_ALARM_ACTION);
        // Registered on the application context, which is also the context unregisterFilter uses,
        // so the two calls match.
        sContext.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * 卸载firebase广播
     */
    private void unregisterFilter() {
        if (DebugLog.isDebug()) {
            DebugLog.d(TAG, "unregisterFilter()");
        }
        if (mReceiver != null) {
            sContext.unregisterReceiver(mReceiver);
        }
    }

    /**
     * 利用闹钟广播定时更新集合firebase数据
     */
    public void setAlarm() {
        long now = System.currentTimeMillis();
        if (DebugLog.isDebug()) {
            DebugLog.d(TAG, "setAlarm() now = " + now);
        }
        // Skips re-arming if the last alarm was set less than REFRESH_PERIOD ago. Example: armed
        // at T, called again at T+600000 ms, 600000 is less than 7200000, so it is skipped. A
        // clock set back (now not after mAlarmTimestamp) re-arms.
        if (mAlarmTimestamp > 0 && now > mAlarmTimestamp && (now - mAlarmTimestamp) < REFRESH_PERIOD) {
            if (DebugLog.isDebug()) {
                DebugLog.d(TAG, "setAlarm() time is too short to refresh()");
            }
        } else {
            if (DebugLog.isDebug()) {
                DebugLog.d(TAG, "setAlarm() time to refresh()");
            }
            if (sContext != null && mAlarmManager != null && mPendingIntent != null) {
                // 7200000 + 60000 = 7260000 ms from now. The extra minute means that when the
                // alarm fires, now minus mAlarmTimestamp is above REFRESH_PERIOD, so the check
                // above lets the next alarm be armed.
                long nextTimeMillis = now + REFRESH_PERIOD + PERIOD_DELAY;
                DebugLog.d(TAG, "nextTriggerAt = " + nextTimeMillis + " wait = " + (nextTimeMillis - now));
                // A one-shot RTC alarm, which does not wake the device. Setting it again with the
                // same PendingIntent replaces the pending one.
                mAlarmManager.set(AlarmManager.RTC, nextTimeMillis, mPendingIntent);
                mAlarmTimestamp = now;
                if (DebugLog.isDebug()) {
                    DebugLog.d(TAG, "setAlarm() set alarm mAlarmTimestamp = " + mAlarmTimestamp);
                }
            }
        }
    }

    /**
     * Called from the fetch completion callback in scheduleOnlineConfig, once per fetch.
     */
    public interface OnFirebaseConfigLoadListener {
        void onSuccess();

        void onFailure();
    }

    /**
     * Alarm receiver for ad config
     */
    class OnAlarmReceiver extends BroadcastReceiver {

        /**
         * An inner class, so it calls scheduleOnlineConfig on the instance that registered it; the
         * action check ignores any other intent delivered to it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DebugLog.isDebug()) {
                DebugLog.d(TAG, "OnAlarmReceiver onReceive()");
            }
            if (CONFIG_REFRESH_ALARM_ACTION.equals(intent.getAction())) {
                if (DebugLog.isDebug()) {
                    DebugLog.d(TAG, "OnAlarmReceiver onReceive() ACTION hit!");
                }
                scheduleOnlineConfig();
            }
        }
    }
}
