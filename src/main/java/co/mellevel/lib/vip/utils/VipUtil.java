/*
 * Gathers independent static helpers for an Android app: dp-to-pixel conversion, finding the
 * package in the foreground, reading manifest meta-data and version info, checking for an
 * executable su binary, country lookups from locale or network, and deciding from remote JSON
 * config whether the current locale qualifies. No state is kept between calls; each method reads
 * system services, package data or files when called. Some helpers delegate, as getCurrentApp does
 * to a version-specific lookup and isMatchVipGuildCountry does to getLocaleCountry.
 */
package co.mellevel.lib.vip.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import co.mellevel.lib.stat.config.FirebaseConfigManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipUtil {

    /**
     * @param cxt
     * @param unit 以 dp 为单位的数值
     * @return 对应的像素值
     */
    public static int getPixel(Context cxt, int unit) {
        DisplayMetrics dm = cxt.getResources().getDisplayMetrics();
        // The float result is truncated by the cast, e.g. 15 dp at density 1.5 gives 22.5 and
        // returns 22.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, unit, dm);
    }

    public static String getCurrentApp(Context context) {
        // Lollipop and later use the reflective process scan; older releases read the top running
        // task.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getCurrentAppNew(context) : getCurrentAppOld(context);
    }

    private static String getCurrentAppNew(Context context) {
        String result = null;
        Field field = null;
        try {
            // processState is read by reflection; if the field is absent the method returns an
            // empty string, while finding no match returns null.
            field = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        if (field == null)
            return "";
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = manager.getRunningAppProcesses();

        ActivityManager.RunningAppProcessInfo foregroundProcess = null;

        if (runningAppProcessInfoList != null && runningAppProcessInfoList.size() > 0) {
            for (ActivityManager.RunningAppProcessInfo process : runningAppProcessInfoList) {
                // Only a process that is foreground, has reason code 0 and whose reflected
                // processState equals 2 is taken; the first such process wins.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.importanceReasonCode == 0) {
                    Integer state = null;
                    try {
                        // A failed read leaves state null, so that process is skipped rather than
                        // aborting the scan.
                        state = field.getInt(process);
                    } catch (IllegalAccessException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    if (state != null && state == 2) {
                        foregroundProcess = process;
                        break;
                    }
                }
            }
        }

        if (foregroundProcess != null && foregroundProcess.pkgList.length > 0) {
            // Only the first package of the process is returned even when several share it.
            result = foregroundProcess.pkgList[0];
        }

        return result;
    }

    private static String getCurrentAppOld(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> appList = manager.getRunningTasks(1);
        if (appList != null && appList.size() != 0)
            return appList.get(0).topActivity.getPackageName();
        return null;
    }

    public static String getMetaData(Context context, String key) {
        String value = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // String.valueOf turns a missing key into the text "null"; a null metaData bundle
            // throws and is caught, leaving the empty string.
            value = String.valueOf(appInfo.metaData.get(key));
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return value;
    }

    public static String getSysVersion() {
        String version = Build.VERSION.RELEASE;  //当前系统版本
        return version;
    }

    public static String getVersionName(Context context) {
        return getVersionName(context, context.getPackageName());
    }

    public static String getVersionName(Context context, String pkgName) {
        // If the package is not installed the default 1.0 is returned.
        String versionName = "1.0"; //版本名称，默认1.0
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            //ignore
        }
        return versionName;
    }

    public static boolean isRoot() {
        // && binds tighter than ||, so either location counts only when that same file both exists
        // and is executable.
        return new File("/system/bin/su").exists() && isExecutable("/system/bin/su")
                || new File("/system/xbin/su").exists() && isExecutable("/system/xbin/su");
    }

    private static boolean isExecutable(String path) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("ls -l " + path);
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Only the first line of ls -l output is read; index 3 is the owner execute position,
            // e.g. -rwsr-xr-x gives s, which counts as executable.
            String line = in.readLine();
            if (line != null && line.length() >= 4) {
                char flag = line.charAt(3);
                return flag == 's' || flag == 'x';
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                // The child process is destroyed in every path, including after an early return.
                process.destroy();
            }
        }
        return false;
    }

    public static String getLocaleCountry(Context context) {
        // A null context gives an empty string, but a null locale or an exception gives null.
        if (context == null) return "";
        String country = null;
        try {
            Locale locale = context.getResources().getConfiguration().locale;
            if (locale != null) {
                country = locale.getCountry();
            }
        } catch (Exception e) {
        }
        return country;
    }

    /**
     * 获取当前地区简码，基于当前网络的iso
     */
    public static String getCountryCode(Context context) {
        if (context == null) {
            return "??";
        }
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = manager.getNetworkCountryIso();
        // Only a two-letter ISO code is accepted and upper-cased with Locale.US, e.g. us becomes
        // US; anything else, including an empty string, gives ??.
        if (countryCode != null && countryCode.length() == 2) {
            return countryCode.toUpperCase(Locale.US);
        } else {
            return "??";
        }
    }

    public static boolean isMatchVipGuildCountry(Context context) {
        // missing or unreadable config counts as a match
        boolean isMatch = true;
        try {
            JSONObject jsonObject = FirebaseConfigManager.getOnlineJson("vip_guide_country_config.json");
            if (jsonObject != null) {
                // When enable is false the result is false with no country check; a missing enable
                // key throws and leaves the result true.
                isMatch = jsonObject.getBoolean("enable");
                if (isMatch){
                    // A missing country array throws inside the try, so the result stays true from
                    // the enable flag; an empty array also leaves it true.
                    JSONArray array = jsonObject.getJSONArray("country");
                    if (array != null && array.length() != 0) {
                        boolean found = false;
                        String mCurrentLocale = VipUtil.getLocaleCountry(context);

                        for (int i = 0; i < array.length(); i++) {
                            // The comparison ignores case, so entries us or US both match locale
                            // country US; a null locale never matches.
                            if (array.getString(i).equalsIgnoreCase(mCurrentLocale)){
                                found = true;
                                break;
                            }
                        }
                        isMatch = found;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isMatch;
    }
}
