/*
 * Static helpers for the VPN app. They cover channel-aware configuration lookup, queries on
 * packages, the device, the network and telephony, size and date formatting, intents for sharing
 * and store pages, and node and ad choices driven by saved preferences. Config lookup runs
 * getConfigValue → getChannelConfig → getMetaDataValue, so an online JSON entry for the build's
 * channel overrides the manifest meta-data. Many methods read the application-wide AppContext
 * instance or its preferences instead of a passed Context, so they depend on that instance. Most
 * failures are caught and turned into a default such as "DEFAULT", "1.0", 0, "", "??" or null
 * rather than thrown.
 */
package com.velvovia.vpn.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.Toast;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.ad.AdLoaderV2;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.utils.VpnData;

import com.velvovia.vpn.app.AppContext;

import com.velvovia.vpn.apps.AppItem;
import com.velvovia.vpn.apps.VpnBonus;
import com.velvovia.vpn.apps.VpnConfig;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUtils {
    public static final String TAG = AppUtils.class.getSimpleName();

    /**
     * The pattern ends with Z, so formatted text carries the numeric zone offset, such as +0530,
     * after the seconds; DATE_TIME_FORMAT below is the same pattern without the offset.
     */
    public static final SimpleDateFormat DATE_TIME_ZONE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.getDefault());

    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private static String[] TORRENT_APP_PACKAGES = new String[]{
            "com.utorrent.client",
            "hu.tagsoft.ttorrent.lite",
            "com.fgrouptech.kickasstorrents",
            "megabyte.dm",
            "com.vuze.torrent.downloader",
            "dwleee.torrentsearch",
            "com.oidapps.bittorrent",
            "com.delphicoder.flud",
            "com.indris.yifytorrents",
            "com.AndroidA.DroiDownloader",
            "torrent"
    };
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Reads key from the meta-data bundle of this app's own manifest entry. It returns "DEFAULT"
     * when the lookup throws, including when the manifest has no meta-data at all and metaData is
     * null. A bundle that lacks the key gives the text "null" through String.valueOf.
     */
    private static String getMetaDataValue(Context context, String key) {
        String value = "DEFAULT";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            value = String.valueOf(appInfo.metaData.get(key));
        } catch (Throwable e) {
            // Nothing needs to be handled here.
            e.printStackTrace();
        }
        return value;
    }

    /**
     * The channel's entry in the online "meta_data.json" wins when it holds key, and getString
     * coerces non-string values to text. Otherwise, or on any error, the manifest meta-data value
     * is returned, so the result is never null.
     */
    public static String getConfigValue(Context context, String key) {
        try {
            JSONObject js = getChannelConfig(context, "meta_data.json");
            if (js != null && js.has(key)) {
                return js.getString(key);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return getMetaDataValue(context, key);
    }

    /**
     * Picks the sub-object of the online JSON called name that matches this build's channel, which
     * is the lowercased UMENG_CHANNEL meta-data value. A channel "Beta" reads key "beta". A
     * channel with no entry falls back to the "google_play" object, and so does "default" (from a
     * failed meta-data lookup) unless "default" is itself a key. Returns null when the online JSON
     * is absent or the chosen key does not hold an object.
     */
    public static JSONObject getChannelConfig(Context context, String name) {
        try {
            JSONObject js = FirebaseConfigManager.getOnlineJson(name);
            if (js == null) {
                return null;
            }
            // Locale.US keeps the lowercasing independent of the device language, so keys still
            // match under locales with special case rules such as Turkish.
            String channelName = getMetaDataValue(context, "UMENG_CHANNEL").toLowerCase(Locale.US);
            JSONObject currConfig;
            if (js.has(channelName)) {
                currConfig = js.optJSONObject(channelName);
            } else {
                currConfig = js.optJSONObject("google_play");
            }
            return currConfig;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getAppVersionName(Context context) {
        String versionName = "1.0";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never reached.
        }

        return versionName;
    }

    /**
     * Version name of any package. A package that is not installed also yields "1.0", so this
     * result alone cannot tell installed from missing; see isPackageInstalled.
     */
    public static String getPackageVersionName(Context context, String pkgName) {
        String versionName = "1.0";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            //should never reached
        }

        return versionName;
    }

    /**
     * @return System OS version number
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * @return Google Account Name
     */
    public static String getGoogleAccountName(Context context) {
        String accountName = "";
        AccountManager am;
        try {
            am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
            Account[] accounts = am.getAccountsByType("com.google");
            if (accounts != null && accounts.length > 0) {
                accountName = accounts[0].name;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accountName;
    }

    /**
     * Returns 0 on lookup failure; hasVersionChanged compares this against a stored code that also
     * defaults to 0.
     */
    public static int getAppVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never reached.
        }
        return versionCode;
    }

    /**
     * Returns null instead of a label when the package lookup fails, so callers must check for
     * null.
     */
    public static String getAppLabel(Context context) {
        String appName;
        try {
            PackageInfo appInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appName = appInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appName = null;
        }
        return appName;
    }

    /**
     * && binds tighter than ||, so each path counts only when its file exists and hasSuBinary
     * confirms it. Either path alone is enough, and a match on the first skips the second ls.
     */
    public static boolean isDeviceRooted() {
        return (new File("/system/bin/su").exists() && hasSuBinary("/system/bin/su")
                || (new File("/system/xbin/su").exists() && hasSuBinary("/system/xbin/su")));
    }

    /**
     * Runs "ls -l path" and looks at character 3 of the first output line, the owner-execute slot
     * of the mode string. For "-rwsr-xr-x" that is 's' and for "-rwxr-xr-x" it is 'x', and both
     * give true; "-rw-r--r--" gives '-' and false. Short or missing output and an IOException give
     * false. The child process is destroyed in finally on every path, including the early return.
     */
    private static boolean hasSuBinary(String path) {
        boolean executable = false;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("ls -l " + path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            if (line != null && line.length() >= 4) {
                char pChar = line.charAt(3);
                return pChar == 's' || pChar == 'x';
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return executable;
    }

    /**
     * Removes from the shared VpnConfig.promoApps every entry whose packageName also appears in
     * the argument list; the argument list itself is left unchanged. Matches are gathered first
     * and removed afterwards with removeAll, because removing inside the for-each loop would throw
     * ConcurrentModificationException. Example: VpnConfig.promoApps [a, b, c] with promoApps [b]
     * leaves [a, c].
     */
    public static void removeDuplicateItems(List<AppItem> promoApps) {
        if (promoApps == null) {
            return;
        }

        List<AppItem> duplicates = new ArrayList<>();
        if (VpnConfig.promoApps != null) {
            for (AppItem item : VpnConfig.promoApps) {
                for (AppItem ai : promoApps) {
                    if (ai.packageName.equals(item.packageName)) {
                        duplicates.add(item);
                    }
                }
            }
            VpnConfig.promoApps.removeAll(duplicates);
        }
    }

    /**
     * Returns the network country ISO in the case the telephony service reports it, or "" for a
     * null context or a null result. getCountryCodeOrUnknown instead uppercases and checks the
     * length.
     */
    public static String getNetworkCountryCode(Context context) {
        if (context == null) {
            return "";
        }
        String country = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .getNetworkCountryIso();
        return country == null ? "" : country;
    }

    /**
     * Any value other than exactly two characters, including "", becomes "??", while "in" becomes
     * "IN". getOnlineConfigString uses this value as a JSON key.
     */
    @Deprecated
    public static String getCountryCodeOrUnknown(Context context) {
        if (context == null) {
            return "??";
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephonyManager.getNetworkCountryIso();
        if (country == null || country.length() != 2) {
            country = "??";
        } else {
            country = country.toUpperCase(Locale.US);
        }
        return country;
    }

    /**
     * Uses the application context. Unlike getCountryCodeOrUnknown, it uppercases any non-empty
     * value without checking its length; only null or "" become "??".
     */
    public static String getCountryCodeFromApp() {
        TelephonyManager telephonyManager = (TelephonyManager) AppContext.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephonyManager.getNetworkCountryIso();
        if (TextUtils.isEmpty(country)) {
            country = "??";
        } else {
            country = country.toUpperCase(Locale.US);
        }
        return country;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Short text of the active network's state for stats, e.g. "CONNECTING" or "DISCONNECTED";
     * "NONE" when there is no active network.
     */
    public static String getNetworkState(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return ni == null ? "NONE" : ni.getState().name();
    }

    /**
     * True only when the active network is Wi-Fi and connected. getTrafficBytes uses this to
     * choose its counters.
     */
    public static boolean isWifiConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        if (ni == null) {
            return false;
        }
        return ni.getType() == ConnectivityManager.TYPE_WIFI && ni.isConnected();
    }

    /**
     * Returns the extra info of the active network only if it is Wi-Fi, whether or not it is
     * connected. Any other type, no active network or no connectivity service gives null.
     */
    public static String getWifiExtraInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return null;
        }
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) {
            return ni.getExtraInfo();
        }

        return null;
    }

    /**
     * applyDimension multiplies by the display density and the int cast truncates: at density 1.5,
     * 3 dp gives 4.5 and then 4 px.
     */
    public static int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, AppContext.getInstance().getResources().getDisplayMetrics());
    }

    /**
     * Reads an asset through the application context as UTF-8. Returns null when the asset cannot
     * be opened or read, and ClientConfigUtils treats null as empty through TextUtils.isEmpty.
     */
    public static String readAssetAsString(String fileName) {
        String txt = null;
        try {
            InputStream input = AppContext.getInstance().getAssets().open(fileName);
            txt = readStreamAsString(input);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return txt;
    }

    /**
     * Decodes the whole stream as UTF-8 in 8192-char chunks until read returns -1. Closing the
     * reader in finally also closes input, so the caller cannot reuse the stream, even after an
     * IOException.
     */
    public static String readStreamAsString(InputStream input) throws IOException {
        InputStreamReader reader = new InputStreamReader(input, "UTF-8");

        StringBuilder sb = new StringBuilder();
        try {
            char[] buf = new char[8192];
            int l;
            while ((l = reader.read(buf, 0, buf.length)) > 0) {
                sb.append(buf, 0, l);
            }
        } finally {
            reader.close();
        }

        return sb.toString();
    }

    /**
     * The stream is closed in finally. If decodeStream cannot decode the data it returns null, and
     * the drawable then has no bitmap instead of an exception being thrown.
     */
    public static BitmapDrawable loadAssetDrawable(Context context, String file) throws IOException {
        InputStream is = null;
        try {
            is = context.getResources().getAssets().open(file);
            return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(is));
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Lollipop and later use the process list read by reflection; older releases use the top task
     * from getRunningTasks. Either path may return null.
     */
    public static String getRunningAppPackage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getForegroundPackageApi21();
        }

        return getForegroundPackageLegacy();
    }

    /**
     * processState is read by reflection. Only a foreground process with reason code
     * REASON_UNKNOWN and processState equal to 2 is taken, and its first package is returned.
     * Where the platform hides that field, no process can be taken and null is returned.
     */
    private static String getForegroundPackageApi21() {
        String currentApp = null;
        Field procStatefield = null;

        try {
            procStatefield = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        ActivityManager am = (ActivityManager) AppContext.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        ActivityManager.RunningAppProcessInfo currApp = null;
        if (procStatefield != null && list != null && list.size() > 0) {
            for (ActivityManager.RunningAppProcessInfo app : list) {
                if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && app.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN) {
                    Integer state = null;
                    try {
                        // getInt is boxed into Integer so that null can mark a failed read, and
                        // such processes are skipped.
                        state = procStatefield.getInt(app);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    if (state != null && state == 2) {
                        currApp = app;
                        break;
                    }
                }
            }
        }

        // Only the first entry of pkgList is taken, so a process that hosts several packages
        // reports just that one.
        if (currApp != null && currApp.pkgList.length > 0) {
            currentApp = currApp.pkgList[0];
        }

        return currentApp;
    }

    /**
     * Package of the top activity of the most recent task, or null when the task list is empty or
     * null.
     */
    private static String getForegroundPackageLegacy() {
        ActivityManager am = (ActivityManager) AppContext.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        String foregroundPackage = null;
        List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(1);
        if (taskInfos != null && taskInfos.size() != 0) {
            foregroundPackage = taskInfos.get(0).topActivity.getPackageName();
        }

        return foregroundPackage;
    }


    /**
     * getLaunchIntentForPackage returns null for a package with no launcher activity or one that
     * is not installed. The NullPointerException from setFlags is then caught along with any start
     * failure, so the call does nothing. NEW_TASK is required because context may not be an
     * Activity.
     */
    public static void launchApp(Context context, String packageName) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check whether the specified time is today.
     *
     * @param when The time to check
     * @return true if it's same day else false
     */
    public static boolean isToday(long when) {
        Calendar now = Calendar.getInstance();
        int currYear = now.get(Calendar.YEAR);
        int currMonth = now.get(Calendar.MONTH);
        int currDay = now.get(Calendar.DAY_OF_MONTH);

        now.setTime(new Date(when));
        int whenYear = now.get(Calendar.YEAR);
        int whenMonth = now.get(Calendar.MONTH);
        int whenDay = now.get(Calendar.DAY_OF_MONTH);

        if (whenYear == currYear && whenMonth == currMonth && whenDay == currDay) {
            return true;
        }

        return false;
    }

    /**
     * From 10 units up the value is whole units by integer division; above 1 unit it has up to two
     * decimals; otherwise the next smaller unit is tried. 15,728,640 bytes gives "15MB" and
     * 1,572,864 gives "1.5MB". Exactly 1,048,576 is not above 1 MB, so it gives "1024KB". 2,048
     * gives "2.0KB" and 512 gives "0.5KB", since sizes up to 1 KB still use KB.
     */
    public static String formatFileSize(long size) {
        if (size >= 10L * 1024L * 1024L * 1024L * 1024L) {
            return size / (1024L * 1024L * 1024L * 1024L) + "TB";
        } else if (size > 1024L * 1024L * 1024L * 1024L) {
            return roundTwoDecimals(size / (1024F * 1024F * 1024F * 1024F)) + "TB";
        } else if (size >= 10 * 1024L * 1024L * 1024L) {
            return size / (1024L * 1024L * 1024L) + "GB";
        } else if (size > 1024L * 1024L * 1024L) {
            return roundTwoDecimals(size / (1024F * 1024F * 1024F)) + "GB";
        } else if (size >= 10L * 1024L * 1024L) {
            return size / (1024L * 1024L) + "MB";
        } else if (size > 1024L * 1024L) {
            return roundTwoDecimals(size / (1024F * 1024F)) + "MB";
        } else if (size >= 10L * 1024L) {
            return size / 1024L + "KB";
        } else if (size > 1024L) {
            return roundTwoDecimals(size / 1024F) + "KB";
        } else {
            return roundTwoDecimals(size / 1024F) + "KB";
        }
    }

    /**
     * Scales by 100, rounds to the nearest int and divides back as float: 1.2345 gives 123.45,
     * then 123, then 1.23.
     */
    private static float roundTwoDecimals(float value) {
        return (float) Math.round(value * 100) / 100;
    }

    /**
     * The subject is the share text resource, and the body is that text followed by a CRLF and the
     * store URL. NEW_TASK lets the intent start from a non-Activity context.
     */
    public static Intent buildShareIntent(Context app) {
        Intent intent = null;
        String content = app.getString(R.string.settings_share_content);
        String fullContent = content + "\r\n" + getStoreUrl(app);

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, content);
        intent.putExtra(Intent.EXTRA_TEXT, fullContent);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static final String getStoreUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /**
     * <p>Open to the target app page of the Play Store.</p>
     * <p><small>PS: If the Play Store is not installed, the default browser page is opened.</small></p>
     *
     * @param context
     * @param packageName The Package name of the target application page to be opened.
     */
    public static void openPlayStore(Context context, String packageName) {
        if (context == null) {
            return;
        }

        try {
            // The market: scheme targets a store app, and limiting the intent to
            // com.android.vending when it is installed keeps other handlers from taking it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if (isPackageInstalled(context, "com.android.vending")) {
                intent.setPackage("com.android.vending");
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Falls back to the web listing, opened by any http handler. A failure here, or a
            // NullPointerException on either path, is ignored.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } catch (ActivityNotFoundException e1) {

            }
        } catch (NullPointerException e) {

        }
    }

    /**
     * @param packageName The Package name of the target application page to be opened.
     * @return true if installed
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean isInstalled = false;
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(packageName, 0);
            if (app != null) {
                isInstalled = true;
            }
        } catch (Throwable ex) {
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * Load a drawable from the specific string URI such as "assets://file_name" etc.
     *
     * @param url a string URI as the description above
     * @return <p>null if the url is empty or the drawable came across an error while loading.</p>
     * Otherwise return the drawable object
     */
    public static Drawable loadDrawableFromUri(Context context, String url) {
        if (url.startsWith("assets://")) {
            try {
                return loadAssetDrawable(context, url.substring(9));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (url.startsWith("file://")) {
            try {
                File file = new File(url.substring(7));
                String path = file.getPath();
                return new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(path));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Shows one long toast. A byte bonus comes first, shown as bonusBytes / 1048576 (52,428,800
     * gives 50). Otherwise a time bonus is shown as bonusSeconds / 3600 (7,200 gives 2), and
     * otherwise the no-bonus message. A null bonus shows nothing.
     */
    public static void showAdBonusToast(VpnBonus bonus) {
        if (bonus != null) {
            Context context = AppContext.getInstance();
            if (bonus.bonusBytes > 0) {
                Toast.makeText(context, context.getString(R.string.main_ad_bonus_bytes, bonus.bonusBytes / (1024 * 1024)), Toast.LENGTH_LONG).show();
            } else if (bonus.bonusSeconds > 0) {
                Toast.makeText(context, context.getString(R.string.main_ad_bonus_time, bonus.bonusSeconds / (60 * 60)), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, context.getString(R.string.main_ad_bonus_out), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns {received, sent} in bytes since device boot. On Wi-Fi these are totals over all
     * interfaces; otherwise they are the mobile-only counters. TrafficStats reports -1 where
     * counting is unsupported, and an exception leaves both values at 0.
     */
    public static long[] getTrafficBytes() {
        long[] result = new long[2];
        try {
            long download = 0L;
            long upload = 0L;
            if (isWifiConnected(AppContext.getInstance())) {
                download = TrafficStats.getTotalRxBytes();
                upload = TrafficStats.getTotalTxBytes();
            } else {
                download = TrafficStats.getMobileRxBytes();
                upload = TrafficStats.getMobileTxBytes();
            }
            result[0] = download;
            result[1] = upload;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads item from the online JSON called key, preferring the object under the country code
     * from getCountryCodeOrUnknown and otherwise the "all" object. "all" is read first with
     * getJSONObject, so it must exist even when a country object matches. With code "IN" and
     * {"all":{"t":"x"},"IN":{"t":"y"}}, item "t" gives "y". A missing JSON or any error yields the
     * defaultRes string, or "" when defaultRes is 0 or less.
     */
    public static String getOnlineConfigString(Context context, String key, String item, int defaultRes) {
        String result = null;
        try {
            JSONObject js = FirebaseConfigManager.getOnlineJson(key);
            if (js == null) {
                result = defaultRes > 0 ? context.getString(defaultRes) : "";
            } else {
                JSONObject allObj = js.getJSONObject("all");

                String countryCode = getCountryCodeOrUnknown(context);
                JSONObject itemObj = js.has(countryCode) ? js.getJSONObject(countryCode) : allObj;
                result = itemObj.getString(item);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            result = defaultRes > 0 ? context.getString(defaultRes) : "";
        }
        return result;
    }

    public static Intent buildFacebookIntent(Context context, String facebookId) {
        String uri;
        if (AppUtils.isPackageInstalled(context, context.getResources().getString(R.string.facebook_package_name))) {
            uri = "fb://page/" + facebookId;
        } else {
            String baseUrl = "https://m.facebook.com/";
            uri = baseUrl + facebookId;
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * Each element becomes its toString text: numbers and booleans as written, nested objects and
     * arrays as JSON, and JSONObject.NULL as "null".
     */
    public static String[] jsonArrayToStringArray(JSONArray jsonArray) {
        String[] arr = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); ++i) {
            arr[i] = jsonArray.opt(i).toString();
        }
        return arr;
    }

    /**
     * Compares the installed version code with the one saved under VpnConfig.versionCodeKey. With
     * nothing saved, the default 0 makes this true for any nonzero version code.
     */
    public static boolean hasVersionChanged(Context context) {
        return getAppVersionCode(context) != AppContext.getAppPrefs().getInt(VpnConfig.versionCodeKey, 0);
    }

    public static String getRemoteServerInfo() {
        String info = "";
        try {
            String path = AppContext.getInstance().getCacheDir().getAbsolutePath() + File.separator + "client.conf";
            String openvpnConfig = FileUtils.readString(path, "UTF-8");
            // The server is the rest of the "remote host port proto" line, wherever auth lines are.
            int start = openvpnConfig.indexOf("remote ") + 7;
            // Takes the text up to the next newline, so "remote h 443 udp\n" gives "h 443 udp". An
            // IOException leaves "" as the result.
            info = openvpnConfig.substring(start, openvpnConfig.indexOf('\n', start));
            LogUtils.logDebug(TAG, "connection info:" + info);
        } catch (IOException e) {
            e.printStackTrace();

        }
        return info;
    }

    /**
     * The debug server that About's debug dialog set (host VpnConfig.debugHost, port
     * VpnConfig.debugPort, protocol VpnConfig.debugProtocol), while debug mode is on; null when it is
     * off or no server is set, so that a connect goes to the chosen node's own server.
     */
    public static VpnServer getDebugServer() {
        if (!AppContext.getAppPrefs().getBoolean("DEBUG_MODE", false)
                || TextUtils.isEmpty(VpnConfig.debugHost) || VpnConfig.debugPort == 0) {
            return null;
        }
        VpnServer server = new VpnServer();
        server.host = VpnConfig.debugHost;
        server.addPorts(Collections.singletonList(new Port(VpnConfig.debugHost, VpnConfig.debugProtocol, VpnConfig.debugPort)));
        return server;
    }

    /**
     * Takes the country from the "checked_country" preference, null when none is saved. The VIP
     * flag comes from "checked_vip", which defaults to the current VIP status when it was never
     * saved.
     */
    public static VpnNode getRecommendedNode() {
        SharedPreferences prefs = AppContext.getAppPrefs();
        String checkedCountry = prefs.getString("checked_country", null);
        return VpnAgent.getRecommendedNode(checkedCountry, null,
                prefs.getBoolean("checked_vip", VpnData.isVipUser()));
    }

    /**
     * Uses the same preference inputs as getRecommendedNode. The last argument to
     * VpnAgent.getNextRecommendedNode is true only when a non-empty country is saved.
     */
    public static VpnNode getNextRecommendedNode(VpnNode preNode) {
        SharedPreferences prefs = AppContext.getAppPrefs();
        String checkedCountry = prefs.getString("checked_country", null);
        boolean checkedVip = prefs.getBoolean("checked_vip", VpnData.isVipUser());
        return TextUtils.isEmpty(checkedCountry) ?
                VpnAgent.getNextRecommendedNode(preNode, checkedCountry, null, checkedVip, false) :
                VpnAgent.getNextRecommendedNode(preNode, checkedCountry, null, checkedVip, true);

    }

    /**
     * True within 24 hours of the time saved under "first_launch_app_time", so it measures elapsed
     * time, not the calendar day. A saved 0 always gives true. When nothing is saved, the
     * current-time default gives a difference near 0, which is also true.
     */
    public static boolean isFirstDayLaunch() {
        long time = AppContext.getAppPrefs().getLong("first_launch_app_time", System.currentTimeMillis());
        if (time == 0) {
            return true;
        }

        long diff = System.currentTimeMillis() - time;
        return diff < TimeUnit.DAYS.toMillis(1);
    }

    /**
     * isCon appends "_connected", so "home" becomes "home_connected". Loading is skipped for VIP
     * users and when an ad for the placement is already cached.
     */
    public static void preloadAd(Context context, String placementName, boolean isCon) {
        if (isCon) {
            placementName += "_connected";
        }
        if (!VpnData.isVipUser() && !isAdCached(context, placementName)) {
            AdLoaderV2.preLoadAdReturnFirst(context, placementName);
        }
    }

    /**
     * Asks AdLoaderV2 about the placement, passing "full_home" and "native_home" as further
     * arguments. The debug message is built only when logging is enabled.
     */
    public static boolean isAdCached(Context context, String placementName) {
        boolean isInAdCache = AdLoaderV2.isCachedAdExist(context, placementName, "full_home", "native_home");
        if (LogUtils.isEnabled()) {
            LogUtils.logDebug("adloader", "isNotHomeAdInCache placementName =" + placementName + " /isAdInCache =" + isInAdCache);
        }

        return isInAdCache;
    }

    /**
     * An empty or null network or action is left out of the event arguments. The event is logged
     * on every call, and a copy under the "_first_day" event name is also logged while
     * isFirstDayLaunch is true.
     */
    public static void logNativeAdEvent(String network, String action) {
        Map<String, String> args = new HashMap<>();
        if (!TextUtils.isEmpty(network)) {
            args.put("platform", network);
        }
        if (!TextUtils.isEmpty(action)) {
            args.put("action", action);
        }
        StatAgent.onEvent(AppContext.getInstance(), "_1_6_5_native_ad", args);
        if (AppUtils.isFirstDayLaunch()) {
            StatAgent.onEvent(AppContext.getInstance(), "_1_6_5_native_ad_first_day", args);
        }
    }
}
