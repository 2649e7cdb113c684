/*
 * Builds a centred text tab and restyles it between checked and normal by changing only the text
 * colour and weight.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.widget.TextView;

import free.vpn.unblock.proxy.hinduvpn.R;

/**
 * The custom view of one server list tab (VIP or Free). It shows the page title, drawn bold in the
 * checked colour while its page is selected; ServerListFragment keeps the checked state in step
 * with the pager.
 */
public class TabView extends TextView {

    /**
     * The initial state goes through setChecked, so construction and later toggles share one
     * styling path.
     */
    public TabView(Context context, CharSequence title, boolean checked) {
        super(context);
        setText(title);
        setGravity(Gravity.CENTER);
        setChecked(checked);
    }

    public void setChecked(boolean checked) {
        setTextColor(ContextCompat.getColor(getContext(),
                checked ? R.color.tab_view_checked : R.color.tab_view_normal));
        // A null typeface with a style keeps the default family and only switches its weight.
        setTypeface(null, checked ? Typeface.BOLD : Typeface.NORMAL);
    }
}
