/*
 * Application class that stores itself in a static field and gives app-wide access to preference
 * files, file and cache paths, and debug switches. onCreate runs the startup chain only when the
 * current process name equals the main package name, so any other process gets just the instance.
 * The chain covers crash reporting, Firebase, stats, VIP, ads, client config, the VPN agent, the
 * unavailable-server list, install tracking, a wake-up alarm, debug mode and AppLovin. The VIP and
 * ad setup both read first_launch_app_time from the app preferences. The static getters depend on
 * onCreate having set instance first.
 */
package com.velvovia.vpn.app;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.multidex.MultiDexApplication;

import io.fabric.sdk.android.Fabric;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdSdkManager;
import co.mellevel.lib.net.HttpsClient;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.DebugLog;
import co.mellevel.lib.utils.VpnConstants;
import co.mellevel.lib.vip.engine.VipAgent;

import com.applovin.sdk.AppLovinSdk;
import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.velvovia.vpn.serverlist.TaskExecutor;
import com.velvovia.vpn.service.LaunchService;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.ClientConfigUtils;
import com.velvovia.vpn.util.LogUtils;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.io.File;
import java.util.List;

import org.json.JSONArray;

public class AppContext extends MultiDexApplication {
    /**
     * Set at the top of onCreate in every process. The static getters dereference it, so calling
     * them before Application.onCreate throws a NullPointerException.
     */
    private static AppContext instance;

    /**
     * Only written through setLaunchTime; nothing in this class sets it, so it stays 0 until a
     * caller does.
     */
    private long launchTime;

    public static AppContext getInstance() {
        return instance;
    }

    public static SharedPreferences getAppPrefs() {
        // The framework caches SharedPreferences per file name, so each of these getters returns
        // the same shared object on every call.
        return instance.getSharedPreferences("app.prefs", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getAdPrefs() {
        return instance.getSharedPreferences("ad.prefs", Context.MODE_PRIVATE);
    }

    public static String getFilePath(String filename) {
        // Builds a path under the internal files directory; for example "house_ad_stat.json"
        // becomes <filesDir>/house_ad_stat.json. The file itself is not created.
        return instance.getFilesDir().getAbsolutePath() + File.separator + filename;
    }

    public static String getCachePath(String filename) {
        return instance.getCacheDir().getAbsolutePath() + File.separator + filename;
    }

    public static SharedPreferences getVipPrefs() {
        return instance.getSharedPreferences("vip.prefs", Context.MODE_PRIVATE);
    }

    /**
     * Other names for the two files above: keys written through one name are read through the
     * other, so they must be the same file.
     */
    public static SharedPreferences getPrefs() {
        return getAppPrefs();
    }

    public static SharedPreferences getPreferences() {
        return getAppPrefs();
    }

    public static SharedPreferences getVipPreferences() {
        return getVipPrefs();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Application.onCreate runs once in each process of the app, so the process name decides
        // whether this is the main process.
        String processName = getCurrentProcessName(getApplicationContext());
        // Any other process name, or "unknow" when the lookup fails, skips all the setup below.
        if ("free.vpn.unblock.proxy.hinduvpn".equals(processName)) {
            // startTime is reset after each logged step, so each step_N value is the milliseconds
            // of that step alone. For example, a step that starts at t and is logged at t+40
            // reports 40.
            long startTime;
            startTime = System.currentTimeMillis();
            Fabric.with(this, new Crashlytics());
            if (DebugLog.isDebug()) {
                DebugLog.d("application", "step_0 =" + (System.currentTimeMillis() - startTime));
                startTime = System.currentTimeMillis();
            }
            FirebaseApp.initializeApp(getApplicationContext());
            if (DebugLog.isDebug()) {
                DebugLog.d("application", "step_1 =" + (System.currentTimeMillis() - startTime));
                startTime = System.currentTimeMillis();
            }
            initStat();
            if (DebugLog.isDebug()) {
                DebugLog.d("application", "step_2 =" + (System.currentTimeMillis() - startTime));
                startTime = System.currentTimeMillis();
            }
            initVip();
            if (DebugLog.isDebug()) {
                DebugLog.d("application", "step_3 =" + (System.currentTimeMillis() - startTime));
                startTime = System.currentTimeMillis();
            }
            initAds();
            if (DebugLog.isDebug()) {
                DebugLog.d("application", "step_4 =" + (System.currentTimeMillis() - startTime));
                startTime = System.currentTimeMillis();
            }

            ClientConfigUtils.saveClientConfig(this);
            if (DebugLog.isDebug()) {
                DebugLog.d("application", "step_6 =" + (System.currentTimeMillis() - startTime));
                startTime = System.currentTimeMillis();
            }
            VpnAgent.init(this);
            if (DebugLog.isDebug()) {
                DebugLog.d("application", "step_7 =" + (System.currentTimeMillis() - startTime));
                startTime = System.currentTimeMillis();
            }
            if (DebugLog.isDebug()) {
                DebugLog.d("application", "step_8 =" + (System.currentTimeMillis() - startTime));
                startTime = System.currentTimeMillis();
            }
            // Failures here are only printed, so DEFAULT_UNAVAILABLE_SERVERS keeps whatever value
            // it already had.
            loadUnavailableServers();
            if (DebugLog.isDebug()) {
                DebugLog.d("application", "step_9 =" + (System.currentTimeMillis() - startTime));
                startTime = System.currentTimeMillis();
            }

            // 初始化 Apps Flyer
            AppsFlyerLib.getInstance().startTracking(this, AppUtils.getConfigValue(AppContext.getInstance(), "APPS_FLYER_KEY"));

            if (DebugLog.isDebug()) {
                DebugLog.d("application", "step_10 =" + (System.currentTimeMillis() - startTime));
                startTime = System.currentTimeMillis();
            }
            // Registers the repeating alarm that starts LaunchService.
            scheduleLaunchService();
            if (DebugLog.isDebug()) {
                DebugLog.d("application", "step_11 =" + (System.currentTimeMillis() - startTime));
                startTime = System.currentTimeMillis();
            }

            // Debug output follows the DEBUG_MODE preference that AboutActivity saves.
            setDebugMode(getAppPrefs().getBoolean("DEBUG_MODE", false));
            if (DebugLog.isDebug()) {
                DebugLog.d("application", "step_12 =" + (System.currentTimeMillis() - startTime));
                startTime = System.currentTimeMillis();
            }

            // AppLovin setup is handed to TaskExecutor instead of running inline, so step_13
            // measures only the hand-off and not the SDK start.
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    AppLovinSdk.initializeSdk(getApplicationContext());
                }
            });

            if (DebugLog.isDebug()) {
                DebugLog.d("application", "step_13 =" + (System.currentTimeMillis() - startTime));
                startTime = System.currentTimeMillis();
            }

            if (DebugLog.isDebug()) {
                DebugLog.d("application", "step_14 =" + (System.currentTimeMillis() - startTime));
            }

        }
    }

    private void initAds() {
        // Returns 0 when the key was never written; this class reads the key but does not write
        // it.
        long firstLaunchTime = getAppPrefs().getLong("first_launch_app_time", 0);
        AdSdkManager.init(getApplicationContext(), firstLaunchTime, R.xml.remote_ad_config_default, true);
    }

    private void initVip() {
        long firstLaunchTime = getAppPrefs().getLong("first_launch_app_time", 0);
        VipAgent.init(getApplicationContext(), firstLaunchTime);
    }

    private void initStat() {
        StatAgent.init(getApplicationContext(), false);
        StatAgent.setFlurryApiKey(getApplicationContext(), AppUtils.getConfigValue(this, "FLURRY_API_KEY"));
    }

    /**
     * Applies one flag to the VPN service, DebugLog and the HTTPS client. It is called at startup
     * and from AboutActivity on each toggle. LogUtils.enable() takes no flag and is called for
     * both values.
     */
    public static void setDebugMode(boolean debugMode) {
        OpenVpnService.enableDebug(debugMode);
        DebugLog.enableDebug(debugMode);
        HttpsClient.getInstance().enableDebug(debugMode);
        LogUtils.enable();
    }

    private void scheduleLaunchService() {
        Intent intent = new Intent(this, LaunchService.class);
        intent.putExtra("user_wakeup", true);
        // PendingIntents are matched by intent and request code, and extras are ignored. Each
        // startup therefore gets the same service PendingIntent, and setting the alarm again
        // replaces the earlier one rather than adding a second.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);

        // The first run is about 60,000 ms from now on the elapsed-realtime clock, which keeps
        // counting during sleep, and then roughly every 15 minutes. Inexact repeating lets the
        // system batch and shift deliveries, and the WAKEUP type wakes the device.
        long triggerAtTime = SystemClock.elapsedRealtime() + 60 * 1000;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }

    private void loadUnavailableServers() {
        try {
            // The asset must hold a JSON array, which is converted into a String array.
            VpnConstants.DEFAULT_UNAVAILABLE_SERVERS = AppUtils.jsonArrayToStringArray(new JSONArray(AppUtils.readAssetAsString("server_invalid.json")));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据系统接口获取进程名
     *
     * @param context 上下文环境
     * @return 进程名, 找不到时为 "unknow"
     */
    private String getCurrentProcessName(Context context) {
        String processName = "unknow";
        try {
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> mRunningProcess = mActivityManager.getRunningAppProcesses();
            int myPid = android.os.Process.myPid();
            // Matches the entry whose pid is this process's. getRunningAppProcesses may return
            // null; the loop then throws, and the catch leaves "unknow".
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : mRunningProcess) {
                if (runningAppProcessInfo.pid == myPid) {
                    processName = runningAppProcessInfo.processName;
                    break;
                }
            }
            if (LogUtils.isEnabled()) {
                LogUtils.logDebug("AppContext", "getProcessName() cur process name: " + processName);
            }
            return processName;
        } catch (Throwable e) {
            if (LogUtils.isEnabled()) {
                LogUtils.logDebug("AppContext", "getProcessName() Exception: " + e.getMessage());
            }
        }
        return processName;
    }

    public long getLaunchTime() {
        return launchTime;
    }

    public void setLaunchTime(long launchTime) {
        this.launchTime = launchTime;
    }
}
