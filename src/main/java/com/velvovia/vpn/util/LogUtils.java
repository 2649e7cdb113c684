/*
 * Wraps android.util.Log with one global switch, which is off until enable() is called. Long
 * messages are split into pieces of 4000 characters, each logged as its own entry.
 */
package com.velvovia.vpn.util;

import android.util.Log;

public class LogUtils {
    private static boolean enabled = false;
    private static int maxChunkLength = 4000;

    public static void enable() {
        enabled = true;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void logDebug(String tag, String message) {
        if (enabled) {
            // Example: a 9000-character message is logged as 4000, then 4000 inside the loop, then
            // the remaining 1000 after it. A null message throws NullPointerException once logging
            // is enabled.
            while (message.length() > maxChunkLength) {
                String sublog = message.substring(0, maxChunkLength);
                Log.d(tag, sublog);
                message = message.substring(maxChunkLength, message.length());
            }

            Log.d(tag, message);
        }
    }

    public static void logError(String tag, String message) {
        if (enabled) {
            while (message.length() > maxChunkLength) {
                String sublog = message.substring(0, maxChunkLength);
                Log.e(tag, sublog);
                message = message.substring(maxChunkLength, message.length());
            }

            Log.e(tag, message);
        }
    }
}
