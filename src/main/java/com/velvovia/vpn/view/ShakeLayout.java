/*
 * Adds nothing to FrameLayout beyond the constructor that inflation from layout XML needs.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame around the connect button in fragment_connect. ConnectFragment uses it as a plain
 * view: it shows or hides it, and a click on it connects or disconnects.
 */
public class ShakeLayout extends FrameLayout {

    /**
     * Required for inflation from layout XML.
     */
    public ShakeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
