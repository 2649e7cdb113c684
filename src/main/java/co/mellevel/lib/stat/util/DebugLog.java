/*
 * Holds one process-wide switch that gates every library debug line; StatAgent.init sets it, and
 * StatAgent also reads it to skip building log text.
 */
package co.mellevel.lib.stat.util;

import android.util.Log;

/**
 * Debug output of the library, off until enableDebug(true). It is switched on its own, apart from
 * the app's LogUtils.
 */
public class DebugLog {
    private static boolean sDebug = false;

    public static void enableDebug(boolean debug) {
        sDebug = debug;
    }

    public static boolean isDebug() {
        return sDebug;
    }

    public static void d(String tag, String msg) {
        if (sDebug) {
            Log.d(tag, msg);
        }
    }
}
