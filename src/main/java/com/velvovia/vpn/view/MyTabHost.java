/*
 * Subclasses FragmentTabHost with only the two-argument constructor that layout inflation uses,
 * and adds no behaviour of its own.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

/**
 * The main screen's tab host, inflated from activity_main. MainActivity drives it through the
 * FragmentTabHost API: each tab's tag ("connect", "server", "vip", "more") is also the tag of its
 * fragment, and a tab switch detaches the old fragment and attaches the new one, keeping both.
 */
public class MyTabHost extends FragmentTabHost {

    /**
     * Inflation from XML calls this constructor, so the view cannot be created from a layout
     * without it.
     */
    public MyTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
