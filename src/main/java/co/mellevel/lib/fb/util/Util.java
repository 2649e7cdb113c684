/*
 * Static helpers with no shared state. They close the soft keyboard of an activity and compose the
 * app and device text appended to mails. Manifest meta-data is read through VipUtil.
 */
package co.mellevel.lib.fb.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import co.mellevel.lib.vip.utils.VipUtil;

import java.util.Locale;

/**
 * Helpers of the feedback screens.
 */
public class Util {

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * App and device facts appended to a feedback mail, so that a report says where it came from.
     */
    public static String getMailSuffix(Context context) {
        // Stays empty when the package lookup fails, so the App line then holds only the package
        // name and a trailing space.
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Four lines, e.g. "App: pkg 1.2 (12)", "Android: 8.0 (API 26)", "Device: maker model",
        // "Locale: en_US".
        return "App: " + context.getPackageName() + " " + version
                + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nLocale: " + Locale.getDefault();
    }

    /**
     * A manifest meta-data value as text; VipUtil holds the one rule for it.
     */
    public static String getMetaData(Context context, String key) {
        return VipUtil.getMetaData(context, key);
    }
}
