/*
 * Lets a view move between containers by detaching it from its current ViewGroup parent.
 */
package com.velvovia.vpn.util;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {

    /**
     * Detaches the view from its parent, so it can be added to another container. Does nothing
     * for null or for a view without a parent.
     */
    public static void removeFromParent(View view) {
        // A parent that is not a ViewGroup is left alone, because removeView exists only on
        // ViewGroup.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
