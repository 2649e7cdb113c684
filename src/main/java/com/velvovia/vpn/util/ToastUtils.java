/*
 * Both public entry points take a string resource and go through show(), which cancels any toast
 * still up before showing the next.
 */
package com.velvovia.vpn.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts that share one Toast, so a result replaces the message still on screen (the About
 * screen's "checking" is followed by its result).
 */
public class ToastUtils {
    /**
     * Last toast shown, kept only so the next call can cancel it; null until the first call.
     */
    private static Toast toast;

    public static void showMessage(Context context, int resId) {
        show(context, resId);
    }

    public static void showResult(Context context, int resId) {
        show(context, resId);
    }

    private static void show(Context context, int resId) {
        if (toast != null) {
            toast.cancel();
        }
        // The application context, so the kept Toast holds no activity.
        toast = Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_SHORT);
        toast.show();
    }
}
