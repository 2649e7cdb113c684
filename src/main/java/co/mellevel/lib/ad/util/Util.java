/*
 * Static helpers the ad classes call. statAd builds one event name from a prefix and a placement
 * and adds the platform, the user type and any extra values. reportOncePerDay stores the last send
 * time through AdPreferenceManager, so a unique-user event goes out at most once per calendar day.
 * startView opens a URI in a new task and reports whether any activity took it; viewApp uses this
 * to fall back from the store scheme to the web page. Country, version and meta-data come straight
 * from VipUtil.
 */
package co.mellevel.lib.ad.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;

import co.mellevel.lib.ad.base.StatName;
import co.mellevel.lib.ad.config.AdConfigManager;
import co.mellevel.lib.ad.config.AdPreferenceManager;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.vip.utils.VipUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers of the ad library: ad statistics, country and version, installed apps, the
 * "ad.prefs" file and opening an advertised app.
 */
public class Util {

    /**
     * Sends prefix + placement (for example "sdk100_load_splash") with the platform and whether
     * the user is new or old.
     */
    public static void statAd(Context context, String eventPrefix, String placement, String platform) {
        statAd(context, eventPrefix, placement, platform, (Map<String, String>) null);
    }

    /**
     * As above, with the reason why no ad was there ("loading", "cache_expired" or "error").
     */
    public static void statAd(Context context, String eventPrefix, String placement, String platform, String reason) {
        Map<String, String> extra = new HashMap<>();
        // The reason goes under the ERROR_CODE key, so the int overload below sends a code as its
        // decimal text.
        extra.put(StatName.ERROR_CODE, reason);
        statAd(context, eventPrefix, placement, platform, extra);
    }

    public static void statAd(Context context, String eventPrefix, String placement, String platform, int errorCode) {
        statAd(context, eventPrefix, placement, platform, String.valueOf(errorCode));
    }

    /**
     * The extra map may be null; its entries are sent along with the platform and user type.
     */
    public static void statAd(Context context, String eventPrefix, String placement, String platform, Map<String, String> extra) {
        Map<String, String> params = new HashMap<>();
        params.put(StatName.AD_PLATFORM, platform);
        // newOrOldUser is read at send time, so each event carries the value current at that
        // moment.
        params.put(StatName.IS_NEW_USER, AdConfigManager.newOrOldUser);
        if (extra != null) {
            // putAll runs last, so an extra key equal to AD_PLATFORM or IS_NEW_USER replaces the
            // default value.
            params.putAll(extra);
        }
        // No separator is added between the prefix and the placement.
        StatAgent.onEvent(context, eventPrefix + placement, params);
    }

    public static String getCountryCode(Context context) {
        return VipUtil.getCountryCode(context);
    }

    /**
     * Counts a user who starts an ad load, once a day.
     */
    public static void reportAdLoadStat(Context context) {
        reportOncePerDay(context, StatName.SDK101_AD_LOAD_UNIQUE_USER);
    }

    /**
     * Counts a user who gets an ad loaded, once a day.
     */
    public static void reportAdLoadedStat(Context context) {
        reportOncePerDay(context, StatName.SDK101_AD_LOADED_UNIQUE_USER);
    }

    private static void reportOncePerDay(Context context, String event) {
        AdPreferenceManager pref = AdPreferenceManager.getInstance(context);
        // A missing key reads as 0, which isToday never matches, so the first call ever sends.
        // Example: a time stored at 09:00 today blocks a call at 18:00. The first call after local
        // midnight sends and stores the new time.
        if (!DateUtils.isToday(pref.getLong(event, 0))) {
            pref.putLong(event, System.currentTimeMillis());
            StatAgent.onEvent(context, event);
        }
    }

    public static boolean isFacebookInstalled(Context context) {
        return isAppInstalled(context, "com.facebook.katana");
    }

    public static boolean isAppInstalled(Context context, String pkgName) {
        try {
            // Flags 0 asks for no extra package data; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The same "ad.prefs" file the house ads keep their show counts and click times in.
     */
    public static SharedPreferences getPres(Context context) {
        // MODE_PRIVATE keeps the file readable by this app only.
        return context.getSharedPreferences("ad.prefs", Context.MODE_PRIVATE);
    }

    /**
     * Opens an ad's tracking click URL, which leads on to the store.
     */
    public static void viewTrackedApp(Context context, String url) {
        // A null or empty URL opens nothing.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        startView(context, Uri.parse(url));
    }

    /**
     * Opens the app's store page, in the store app when there is one, else in the browser.
     */
    public static void viewApp(Context context, String pkgName) {
        // If no app handles the market scheme, startActivity throws and startView returns false,
        // so the Play web page is tried instead.
        if (!startView(context, Uri.parse("market://details?id=" + pkgName))) {
            startView(context, Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName));
        }
    }

    private static boolean startView(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK is required when the context is not an activity, such as the application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getMetaData(Context context, String key) {
        return VipUtil.getMetaData(context, key);
    }

    public static String getVersionName(Context context) {
        return VipUtil.getVersionName(context);
    }
}
