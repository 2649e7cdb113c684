/*
 * Decides whether and when to show the in-app update prompt. checkOnlineConfig loads a VersionInfo
 * from the remote config, and isUpdateAvailable compares it with the installed version code.
 * shouldShowDialog adds a per-day cap and a minimum gap between prompts, both tracked in the
 * update_pref preferences. showUpdateDialog shows the prompt, and recordShown updates those
 * counters. One process-wide instance holds the application context.
 */
package com.velvovia.vpn.update;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;

import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class UpdateManager {

    private static UpdateManager instance;
    private static Object lock = new Object();

    private Context appContext;
    private SharedPreferences prefs;

    private VersionInfo versionInfo;
    private int currentVersionCode;

    private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

    private UpdateDialog updateDialog;


    private UpdateManager(Context context) {
        appContext = context.getApplicationContext();
        currentVersionCode = AppUtils.getAppVersionCode(appContext);
        prefs = appContext.getSharedPreferences("update_pref", Context.MODE_PRIVATE);
        if (LogUtils.isEnabled()) {
            LogUtils.logDebug("UpdateManager", "mCurVersionCode: " + currentVersionCode);
        }
    }


    /**
     * The first caller's context only supplies the application context; contexts passed on later
     * calls are ignored.
     */
    public static UpdateManager getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new UpdateManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * Replaces versionInfo whenever a config object comes back. If parsing fails it is replaced
     * with null, which turns the prompt off. A missing config keeps the previous value.
     */
    public void checkOnlineConfig() {
        if (LogUtils.isEnabled()) {
            LogUtils.logDebug("UpdateManager", "checkOnlineUpdateConfig");
        }
        JSONObject updateJson = FirebaseConfigManager.getFirebaseConfigs("app_update_config");
        if (LogUtils.isEnabled()) {
            LogUtils.logDebug("UpdateManager", "updateJson: " + updateJson);
        }
        if (updateJson != null) {
            VersionInfo info = VersionInfo.fromJson(updateJson);
            if (info != null) {
                if (LogUtils.isEnabled()) {
                    info.logInfo();
                }
            }
            this.versionInfo = info;
        }
    }

    /**
     * True only when the config is loaded and enabled and its versionCode is higher than the
     * installed one. For example, installed 41 against config 42 is true, and 42 against 42 is
     * false.
     */
    public boolean isUpdateAvailable() {
        if (versionInfo != null) {
            if (!versionInfo.enable) {
                if (LogUtils.isEnabled()) {
                    LogUtils.logDebug("UpdateManager", "mEnable: false");
                }
                return false;
            }

            if (currentVersionCode >= versionInfo.versionCode) {
                // no new version available
                if (LogUtils.isEnabled()) {
                    LogUtils.logDebug("UpdateManager", "mCurVersionCode: no need update");
                }
                return false;
            }

            // has new version
            return true;
        }

        return false;
    }

    /**
     * Example with showsDaily 2 and intervalHours 3: the prompt is shown at 09:00 (count 1) and
     * refused at 11:00 because only 2 h have passed. It is allowed at 12:30 (count 2) and refused
     * for the rest of that day. The next date key starts again at 0. A showsDaily of 0 or less
     * never shows the prompt, and an intervalHours of 0 or less skips the gap check.
     */
    public boolean shouldShowDialog() {
        if (isUpdateAvailable()) {
            int showsDaily = versionInfo.showsDaily;
            if (LogUtils.isEnabled()) {
                LogUtils.logDebug("UpdateManager", "showsDaily: " + showsDaily);
            }
            if (showsDaily <= 0) {
                return false;
            }

            String dayKey = todayKey();

            if (LogUtils.isEnabled()) {
                LogUtils.logDebug("UpdateManager", "dayKey: " + dayKey);
            }

            int showedCount = prefs.getInt(dayKey, 0);

            if (LogUtils.isEnabled()) {
                LogUtils.logDebug("UpdateManager", "showedCount: " + showedCount);
            }

            if (showedCount >= versionInfo.showsDaily) {
                if (LogUtils.isEnabled()) {
                    LogUtils.logDebug("UpdateManager", "show too many time : skip");
                }
                return false;
            }

            if (versionInfo.intervalHours > 0) {
                long lastShowTime = prefs.getLong("update_last_show_mills", 0);
                if (System.currentTimeMillis() - lastShowTime < versionInfo.intervalHours * 60 * 60 * 1000L) {
                    if (LogUtils.isEnabled()) {
                        LogUtils.logDebug("UpdateManager", "need wait for more time");
                    }
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Increments today's counter and stores the show time that shouldShowDialog reads.
     */
    public void recordShown() {
        String key = todayKey();
        int showed = prefs.getInt(key, 0);
        prefs.edit().putInt(key, showed + 1).apply();
        prefs.edit().putLong("update_last_show_mills", System.currentTimeMillis()).apply();
        StatAgent.onEvent(appContext, "update_show");
    }

    /**
     * The yyyyMMdd key uses the device's default time zone, so the daily count resets at local
     * midnight. Locale.US keeps the digits ASCII.
     */
    private String todayKey() {
        return dayFormat.format(new Date());
    }

    /**
     * Needs a non-null versionInfo, so call it only after shouldShowDialog returns true. An
     * impression is recorded only if the new dialog was actually shown.
     */
    public void showUpdateDialog(Activity activity) {
        updateDialog = new UpdateDialog(activity, versionInfo);
        if (updateDialog.showDialog()) {
            recordShown();
        }
    }

    public boolean isDialogShowing() {
        return updateDialog != null && updateDialog.isDialogShowing();
    }
}
