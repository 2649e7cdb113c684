package com.velvovia.vpn.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdLoaderV2;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.BaseAdListener;
import co.mellevel.lib.ad.native_ad.DuNativeAd;
import co.mellevel.lib.utils.VpnData;

import com.bumptech.glide.Glide;
import com.velvovia.vpn.receiver.DuappsAdBroadcastReceiver;

import free.vpn.unblock.proxy.hinduvpn.R;

/**
 * Shows a native ad card to non-VIP users under the placement "vip" or "vip_connected"; VIP users
 * get a hidden root view. onStart takes a cached ad or starts a load, and updateAdState then shows
 * the card if the ad is loaded, or a refresh control if not. bindAdViews picks the small or the
 * large layout by whether the ad has an image URL. The refresh icon and every popup menu item call
 * reloadAd. The shared adListener re-runs updateAdState on the UI thread whenever the ad loads,
 * unless it was clicked after the last start. The callbacks share the fields nativeAd and
 * adClicked.
 */
public class VipAdFragment extends BaseFragment {
    private DuNativeAd nativeAd;
    private RelativeLayout largeAdLayout;
    private View smallAdLayout;
    private ImageView smallAdIcon;
    private ImageView largeAdIcon;
    private ImageView largeAdImage;
    private TextView smallAdTitle;
    private TextView smallAdDes;
    private TextView largeAdTitle;
    private TextView largeAdDes;
    private View loadingText;
    private View refreshIcon;
    private View refreshText;
    private View loadingProgress;
    private ImageView moreButton;

    private View adLayout;
    private Context context;
    private Activity activity;
    private Handler handler = new Handler();
    private PopupMenu popupMenu;
    private View rootView;

    private int adVisibility;
    /**
     * Told GONE by hideAd whenever it is set; the code shown never assigns it.
     */
    private AdVisibilityListener visibilityListener;

    /**
     * Activity.isDestroyed exists only from API 17, so older devices update without that check; on
     * newer ones a destroyed activity skips the update.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (!activity.isDestroyed()) {
                    updateAdState();
                }
            } else {
                updateAdState();
            }
        }
    };
    private View installButtonLayout;
    private TextView trialInstallButton;
    private View installProgress;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds the activity itself, used for ad loading and Glide.
        context = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        rootView = inflater.inflate(R.layout.layout_free_vip_ad, null);
        adLayout = rootView.findViewById(R.id.ad_layout);
        largeAdLayout = rootView.findViewById(R.id.large_ad_layout);
        largeAdIcon = rootView.findViewById(R.id.large_ad_icon);
        largeAdTitle = rootView.findViewById(R.id.large_ad_title);
        largeAdDes = rootView.findViewById(R.id.big_ad_des);
        largeAdImage = rootView.findViewById(R.id.large_ad_image);

        smallAdLayout = rootView.findViewById(R.id.small_ad_layout);
        smallAdIcon = rootView.findViewById(R.id.small_ad_icon);
        smallAdTitle = rootView.findViewById(R.id.small_ad_title);
        smallAdDes = rootView.findViewById(R.id.small_ad_des);
        installButtonLayout = rootView.findViewById(R.id.vip_ad_install_btn_layout);

        loadingText = rootView.findViewById(R.id.textViewAdLoading);
        loadingProgress = rootView.findViewById(R.id.progressLoading);

        refreshIcon = rootView.findViewById(R.id.imageViewRefresh);
        refreshText = rootView.findViewById(R.id.textViewRefresh);
        moreButton = rootView.findViewById(R.id.imageViewMore);
        installProgress = rootView.findViewById(co.mellevel.lib.vip.R.id.progressForwarding);
        trialInstallButton = rootView.findViewById(R.id.vip_trial_ad_install_btn);

        refreshIcon.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        // Anchored to the more button and aligned to its end edge.
        popupMenu = new PopupMenu(activity, moreButton, Gravity.END);
        popupMenu.inflate(R.menu.refresh_ad);
        popupMenu.setOnMenuItemClickListener(menuItemListener);
        return rootView;
    }

    private PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The clicked item is not checked, so every menu item reloads the ad; returning true
            // marks the click as handled.
            reloadAd();
            return true;
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imageViewRefresh) {
                reloadAd();
            } else if (v.getId() == R.id.imageViewMore) {
                if (popupMenu != null) {
                    popupMenu.show();
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Cleared at each start so that onLoaded can refresh the card again after a click made
        // earlier.
        adClicked = false;
        if (VpnData.isVipUser()) {
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
            // Cast to DuNativeAd; a cached ad of another type would throw ClassCastException.
            nativeAd = (DuNativeAd) AdLoaderV2.getCachedAd(context, getPlacementName());
            if (nativeAd != null) {
                nativeAd.setPlacementName(getPlacementName());
                nativeAd.setAdListener(adListener);
            } else {
                // If the load fails, onError does nothing and the card stays in the refresh state
                // that updateAdState sets below.
                AdLoaderV2.loadAd(context, getPlacementName(), AdLoaderV2.LoadStrategy.RETURN_FIRST, new AdLoaderV2.AdLoaderListener() {
                    @Override
                    public void onAdLoaded(BaseAd ad) {
                        nativeAd = (DuNativeAd) ad;
                        nativeAd.setPlacementName(getPlacementName());
                        nativeAd.setAdListener(adListener);
                        updateAdState();
                    }

                    @Override
                    public void onError(String message) {

                    }
                }, false);
            }
            // Runs whether or not an ad is present. With a load still pending it shows the refresh
            // control and hides the card, and onAdLoaded calls it again.
            updateAdState();
            // Restores the install button that a click had swapped for the spinner.
            installProgress.setVisibility(View.GONE);
            trialInstallButton.setVisibility(View.VISIBLE);
        }
    }

    private boolean isAdReady(DuNativeAd nativeAd) {
        // A null ad, or one that has not finished loading, counts as not ready.
        return nativeAd != null && nativeAd.isLoaded();
    }

    private void showAd() {
        rootView.findViewById(co.mellevel.lib.ad.R.id.ad_container).setVisibility(View.VISIBLE);
        // Unregistering first means the registration done by bindAdViews is not stacked on an
        // earlier one.
        nativeAd.unregisterView();
        // unregisterView drops the ad's listener; the card needs it back for its clicks and reloads.
        nativeAd.setAdListener(adListener);
        bindAdViews();
    }

    private void hideAd() {
        // INVISIBLE keeps the card's space, but the listener is still told GONE.
        rootView.findViewById(co.mellevel.lib.ad.R.id.ad_container).setVisibility(View.INVISIBLE);
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (nativeAd != null) {
            // The reload's result arrives through adListener.onLoaded, which adClicked gates.
            nativeAd.reload();
        }
    }

    private void bindAdViews() {
        installButtonLayout.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.INVISIBLE);
        // An empty imageUrl picks the small layout with the blue menu icon; any other value picks
        // the large layout with the white one.
        if (TextUtils.isEmpty(nativeAd.imageUrl)) {
            bindSmallAd();
            moreButton.setImageResource(R.drawable.ic_more_vert_blue_24dp);
        } else {
            bindLargeAd();
            moreButton.setImageResource(R.drawable.ic_more_vert_white_24dp);
        }

        // A failure to register is only printed, so the card stays bound and visible.
        try {
            nativeAd.registerViewForInteraction(adLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindSmallAd() {
        Glide.with(context)
                .load(nativeAd.iconUrl)
                .into(smallAdIcon);
        smallAdTitle.setText(nativeAd.adTitle);
        smallAdDes.setText(nativeAd.adDescription);
        smallAdLayout.setVisibility(View.VISIBLE);
        largeAdLayout.setVisibility(View.GONE);
    }

    private void bindLargeAd() {
        // The icon is also loaded into the small layout's view, which is hidden here.
        Glide.with(context)
                .load(nativeAd.iconUrl)
                .into(smallAdIcon);
        largeAdTitle.setText(nativeAd.adTitle);
        largeAdDes.setText(nativeAd.adDescription);
        Glide.with(context)
                .load(nativeAd.imageUrl)
                .into(largeAdImage);
        Glide.with(context)
                .load(nativeAd.iconUrl)
                .into(largeAdIcon);
        smallAdLayout.setVisibility(View.GONE);
        largeAdLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing for VIP users. Otherwise it swaps the refresh control for a spinner, reloads
     * the current ad or, when there is none, loads a new one.
     */
    private void reloadAd() {
        if (!VpnData.isVipUser()) {
            refreshIcon.setVisibility(View.GONE);
            refreshText.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.VISIBLE);
            if (nativeAd != null) {
                // The result of the reload comes back through adListener.onLoaded, which posts
                // refreshRunnable.
                nativeAd.reload();
                nativeAd.setAdListener(adListener);
            } else if (!VpnData.isVipUser()) {
                AdLoaderV2.loadAd(context, getPlacementName(), AdLoaderV2.LoadStrategy.RETURN_FIRST, new AdLoaderV2.AdLoaderListener() {
                    @Override
                    public void onAdLoaded(BaseAd ad) {
                        nativeAd = (DuNativeAd) ad;
                        // As on the load from onStart, the card's placement and listener go with
                        // the new ad.
                        nativeAd.setPlacementName(getPlacementName());
                        nativeAd.setAdListener(adListener);
                        // Refreshes the card when it shows no ad, or when the new ad's title
                        // differs from both titles shown; a hidden card's titles are left over.
                        if (rootView.findViewById(co.mellevel.lib.ad.R.id.ad_container).getVisibility() != View.VISIBLE
                                || (!TextUtils.equals(nativeAd.adTitle, smallAdTitle.getText())
                                && !TextUtils.equals(nativeAd.adTitle, largeAdTitle.getText()))) {
                            // runOnUiThread runs at once when already on the UI thread, and
                            // otherwise posts to it.
                            activity.runOnUiThread(refreshRunnable);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        // A failed load puts the refresh control back and hides the card.
                        loadingProgress.setVisibility(View.GONE);
                        refreshIcon.setVisibility(View.VISIBLE);
                        refreshText.setVisibility(View.VISIBLE);
                        hideAd();
                    }
                }, false);
            }
        }

    }


    /**
     * Set by a click and cleared in onStart; while set, onLoaded leaves the card alone.
     */
    private boolean adClicked = false;

    BaseAdListener adListener = new AdListenerAdapter() {
        @Override
        public void onLoaded(BaseAd ad) {
            // Without this check, the reload started by a click would rebind the card while the
            // click's spinner is showing.
            if (!adClicked) {
                activity.runOnUiThread(refreshRunnable);
            }
        }

        @Override
        public void onClick() {
            adClicked = true;
            installProgress.setVisibility(View.VISIBLE);
            trialInstallButton.setVisibility(View.GONE);
            // A click reloads the ad, marks this placement as clicked in DuappsAdBroadcastReceiver
            // and records the click time in VpnAgent.
            nativeAd.reload();
            DuappsAdBroadcastReceiver.setAdClicked(getPlacementName(), true);
            VpnAgent.getInstance().setAdClickTime(System.currentTimeMillis());
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    private void updateAdState() {
        // The spinner is hidden in both branches, so this also ends a reload started by reloadAd.
        loadingProgress.setVisibility(View.GONE);
        if (isAdReady(nativeAd)) {
            refreshIcon.setVisibility(View.GONE);
            refreshText.setVisibility(View.GONE);
            showAd();
        } else {
            refreshIcon.setVisibility(View.VISIBLE);
            refreshText.setVisibility(View.VISIBLE);
            hideAd();
        }
    }

    /**
     * Only stores the value; nothing in this class reads adVisibility.
     */
    public void setAdVisibility(int visibility) {
        this.adVisibility = visibility;
    }

    private String getPlacementName() {
        // The name is rebuilt on each call from the current connection state; for example, a
        // connected VPN gives "vip_connected", and otherwise "vip".
        return new StringBuilder().append("vip").append(VpnAgent.getInstance().isConnected() ? "_connected" : "")
                .toString();
    }

    /**
     * Callback that hideAd notifies with View.GONE.
     */
    public interface AdVisibilityListener {
        void onVisibilityChanged(int visibility);
    }
}
