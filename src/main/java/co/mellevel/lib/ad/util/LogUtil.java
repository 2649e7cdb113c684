/*
 * Wraps android.util.Log behind one static switch that starts off. d and e print nothing until
 * setDebug(true) is called.
 */
package co.mellevel.lib.ad.util;

import android.util.Log;

/**
 * Debug logging of the ad library. Callers guard their messages with isDebug(); the switch is set
 * once by AdSdkManager.init.
 */
public class LogUtil {
    private static boolean sDebug = false;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static boolean isDebug() {
        return sDebug;
    }

    public static void d(String tag, String msg) {
        if (sDebug) {
            // String.valueOf makes a null message print as the text "null".
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (sDebug) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
