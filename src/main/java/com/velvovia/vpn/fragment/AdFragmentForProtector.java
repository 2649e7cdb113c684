/*
 * Shows a native ad card that is taken only from the ad cache under the placement "protector" or
 * "protector_connected", and shows nothing if none is cached. onCreateView inflates the layout and
 * keeps the ad area invisible. onStart picks a cached ad for non-VIP users, then either binds it
 * or hides the whole fragment view. bindAd fills in the text and images, adds the Facebook choices
 * badge and registers the card for clicks. onStop asks the ad held in nativeAd to reload, so the
 * same field links the start and stop callbacks.
 */
package com.velvovia.vpn.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdLoaderV2;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.ad.native_ad.FbNativeAd;
import co.mellevel.lib.utils.VpnData;

import com.bumptech.glide.Glide;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

import free.vpn.unblock.proxy.hinduvpn.R;

public class AdFragmentForProtector extends BaseFragment {

    private BaseNativeAd nativeAd;
    private LinearLayout adLayout;
    private View adPicLayout;
    private ImageView adPicView;
    private ImageView adIconView;
    private TextView appNameView;
    private TextView appDescView;
    private TextView actionView;
    private View adInfoLayout;
    private Context context;
    private FrameLayout adChoicesLayout;
    private ContentLoadingProgressBar progressBar;
    private View installLayout;

    /**
     * Only a default: onStart rebuilds it before any use.
     */
    private String placementName = "protector";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's XML layout params are not resolved against the
        // container.
        View rootView = inflater.inflate(R.layout.layout_native_ad, null);
        // The application context is kept for later Glide loads and for building the
        // AdChoicesView.
        context = getActivity().getApplicationContext();
        adLayout = rootView.findViewById(co.mellevel.lib.ad.R.id.layoutAd);
        adPicLayout = rootView.findViewById(co.mellevel.lib.ad.R.id.layoutAdPic);
        adInfoLayout = rootView.findViewById(R.id.ad_info_layout);
        installLayout = rootView.findViewById(co.mellevel.lib.vip.R.id.layoutInstall);
        adPicView = (ImageView) rootView.findViewById(co.mellevel.lib.vip.R.id.imageViewAdPic);
        adIconView = (ImageView) rootView.findViewById(co.mellevel.lib.vip.R.id.imageViewAdIcon);
        appNameView = (TextView) rootView.findViewById(co.mellevel.lib.vip.R.id.textViewAppName);
        appDescView = (TextView) rootView.findViewById(co.mellevel.lib.vip.R.id.textViewAppDesc);
        actionView = (TextView) rootView.findViewById(co.mellevel.lib.vip.R.id.textViewAction);
        progressBar = (ContentLoadingProgressBar) rootView.findViewById(co.mellevel.lib.vip.R.id.progressForwarding);
        adChoicesLayout = (FrameLayout) rootView.findViewById(R.id.layout_ad_choices);

        // Invisible rather than gone, so the card keeps its space until bindAd makes it visible.
        adLayout.setVisibility(View.INVISIBLE);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Named from the connection state at each start, the same key the panel preloads.
        placementName = "protector" + (VpnAgent.getInstance().isConnected() ? "_connected" : "");
        // Only cached ads are used here and nothing is requested. Without a cached ad, the
        // fragment is hidden in onStart; a VIP user has none, not even one shown before.
        if (!VpnData.isVipUser()) {
            // The cast assumes the cache holds a BaseNativeAd; any other type would throw
            // ClassCastException here.
            nativeAd = (BaseNativeAd) AdLoaderV2.getCachedAd(context, placementName);
        } else {
            nativeAd = null;
        }
        if (nativeAd != null) {
            nativeAd.setPlacementName(placementName);
            setViewVisibility(View.VISIBLE);
            bindAd(nativeAd);
        } else {
            setViewVisibility(View.GONE);
        }
    }

    /**
     * getView() is null before onCreateView has returned and after the view is destroyed, and then
     * the call does nothing.
     */
    private void setViewVisibility(int visibility) {
        if (getView() != null) {
            getView().setVisibility(visibility);
        }
    }

    private void bindAd(final BaseNativeAd ad) {
        // Only Facebook ads get the choices badge, and only when the wrapped NativeAd exists.
        if (ad instanceof FbNativeAd) {
            NativeAd fbNativeAd = ((FbNativeAd) ad).getFbNativeAd();
            if (fbNativeAd != null) {
                AdChoicesView adChoicesView = new AdChoicesView(context, fbNativeAd, true);
                adChoicesLayout.addView(adChoicesView);
            }
        }

        adLayout.setVisibility(View.VISIBLE);
        adPicLayout.setVisibility(View.VISIBLE);
        adInfoLayout.setVisibility(View.VISIBLE);
        // Shows the install button and hides the spinner; the click callback below swaps the two
        // back.
        progressBar.setVisibility(View.INVISIBLE);
        installLayout.setVisibility(View.VISIBLE);

        appNameView.setText(ad.adTitle);
        appDescView.setText(ad.adDescription);
        actionView.setText(ad.callAction);

        // Each image uses the first source it finds: a ready bitmap, then a URL loaded by Glide
        // over a loading placeholder, then a fixed default. For example, with no icon bitmap and a
        // non-empty iconUrl, native_ad_load_icon shows until Glide finishes.
        if (ad.iconBitmap != null) {
            adIconView.setImageBitmap(ad.iconBitmap);
        } else {
            if (TextUtils.isEmpty(ad.iconUrl)) {
                adIconView.setImageResource(R.drawable.ad_load_icon);
            } else {
                adIconView.setImageResource(co.mellevel.lib.ad.R.drawable.native_ad_load_icon);
                Glide.with(context)
                        .load(ad.iconUrl)
                        .into(adIconView);
            }
        }
        if (ad.imageBitmap != null) {
            adPicView.setImageBitmap(ad.imageBitmap);
        } else {
            if (TextUtils.isEmpty(ad.imageUrl)) {
                adPicView.setImageResource(R.drawable.native_ad_default_image);
            } else {
                adPicView.setImageResource(co.mellevel.lib.ad.R.drawable.native_ad_load_image);
                Glide.with(context)
                        .load(ad.imageUrl)
                        .into(adPicView);
            }
        }

        // The whole card is registered, so a tap anywhere on it counts as an ad click.
        ad.registerViewForInteraction(adLayout);
        ad.setAdListener(new AdListenerAdapter() {
            @Override
            public void onClick() {
                // On click the views are detached, the install button gives way to the progress
                // spinner, and VpnAgent records the time of the click.
                ad.unregisterView();
                installLayout.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                VpnAgent.getInstance().setAdClickTime(System.currentTimeMillis());
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // nativeAd is null for VIP users and when the cache was empty, so only an ad that was
        // shown gets reloaded.
        if (nativeAd != null) {
            nativeAd.reload();
        }
    }
}
