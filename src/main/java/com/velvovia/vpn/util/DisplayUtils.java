/*
 * Reads the resources' current display metrics to give the screen width in pixels and to turn dp
 * values into whole pixels.
 */
package com.velvovia.vpn.util;

import android.content.Context;
import android.util.TypedValue;

public class DisplayUtils {

    public static int getScreenWidth(Context context) {
        // Follows the current configuration, so the value changes with rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Rounded to the nearest pixel, e.g. 25 dp at density 2.75 is 68.75 px and gives 69.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
