/*
 * Shows a fixed list of prebuilt recycler views as pager pages, with page 0 titled as the VIP
 * servers and every other page as the free servers. Pages are attached and detached rather than
 * recreated, and each view serves as its own page key.
 */
package com.velvovia.vpn.serverlist;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.util.List;

public class ServerPagerAdapter extends PagerAdapter {
    private List<ObservableRecyclerView> views;
    private Context context;

    public ServerPagerAdapter(Context context, List<ObservableRecyclerView> views) {
        this.views = views;
        this.context = context;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? context.getString(R.string.network_vip_server)
                : context.getString(R.string.network_free_server);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view itself is returned as the key, and isViewFromObject matches it by identity.
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; the list keeps it for when the page is shown again.
        container.removeView(views.get(position));
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
