/*
 * Sets the window's status bar to an opaque colour darkened by a black overlay, on Android 5.0 and
 * later only.
 */
package com.velvovia.vpn.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtils {

    /**
     * Colours the status bar. statusBarAlpha (0..255) darkens the colour by mixing in that much
     * black; 0 uses it as given. Before Android 5.0 the status bar cannot be coloured, so nothing
     * happens there.
     */
    public static void setColor(Activity activity, int color, int statusBarAlpha) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        // setStatusBarColor only takes effect while the window draws the system bar backgrounds
        // and translucent status is not set, so both flags change first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Fraction of each channel kept, e.g. alpha 51 keeps 0.8, so a channel of 100 becomes
        // (int)(80 + 0.5) = 80.
        float keep = 1 - statusBarAlpha / 255f;
        // Adding 0.5 before the cast rounds to nearest, and alpha 255 makes the result opaque
        // whatever the given colour's own alpha.
        window.setStatusBarColor(Color.argb(255,
                (int) (Color.red(color) * keep + 0.5f),
                (int) (Color.green(color) * keep + 0.5f),
                (int) (Color.blue(color) * keep + 0.5f)));
    }
}
