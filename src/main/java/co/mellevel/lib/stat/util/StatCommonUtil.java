/*
 * Reads the app version code and the SIM country for statistics, each falling back to a fixed
 * value instead of throwing.
 */
package co.mellevel.lib.stat.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class StatCommonUtil {

    /**
     * The app's version code, 0 when the package cannot be read.
     */
    public static int getVersionCode(Context context) {
        try {
            // Flag 0 asks for no extra package details, only the basic info that holds
            // versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The SIM's country as upper-case ISO code, e.g. "US"; "" when there is no SIM country, since
     * callers test the result with TextUtils.isEmpty.
     */
    public static String getSimCountryCode(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = manager == null ? null : manager.getSimCountryIso();
        // Upper-cased in Locale.US so that a device language such as Turkish cannot change
        // letters; a missing telephony service also gives an empty string.
        return country == null ? "" : country.toUpperCase(Locale.US);
    }
}
