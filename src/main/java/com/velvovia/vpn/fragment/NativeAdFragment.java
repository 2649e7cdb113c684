/*
 * Shows one native ad that the caller supplies through setAdData, using a layout picked from the
 * "placement" fragment argument. onCreateView inflates that layout, looks up the ad views and
 * hides the ad container. onStart then either hides the whole fragment view or shows it, tells the
 * VisibilityListener, and passes the ad to showAd. showAd lets Admob and Mopub ads build their own
 * views inside rootView; any other ad type has its fields bound to the shared views here and gets
 * adListener attached. onStop skips VIP users, then records a shunt statistic, or preloads an ad
 * for the placement when none was set.
 */
package com.velvovia.vpn.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdLoaderV2;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.BaseAdListener;
import co.mellevel.lib.ad.native_ad.AdmobAdvancedNativeAd;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.ad.native_ad.DuNativeAd;
import co.mellevel.lib.ad.native_ad.FbNativeAd;
import co.mellevel.lib.ad.native_ad.HomeNativeAd;
import co.mellevel.lib.ad.native_ad.MopubNativeAd;
import co.mellevel.lib.utils.VpnData;

import com.bumptech.glide.Glide;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.velvovia.vpn.util.LogUtils;

import free.vpn.unblock.proxy.hinduvpn.R;

public class NativeAdFragment extends BaseFragment {

    private View rootView;
    private ImageView adImage;
    private ImageView adIconImage;
    private TextView titleText;
    private TextView descriptionText;
    private TextView actionText;
    private ContentLoadingProgressBar progressBar;
    private View installLayout;
    private View picLayout;
    private View adInfoLayout;
    private LinearLayout adLayout;
    private FrameLayout choicesLayout;
    private RatingBar ratingBar;

    /**
     * Placement name that onStart gives the ad and onStop uses for preloading; it is "unknown"
     * unless setAdData sets it, and it is separate from the "placement" argument that picks
     * layouts.
     */
    private String placement = "unknown";

    private Context context;
    /**
     * May stay null; onStart then hides the view and onStop preloads instead of recording a load.
     */
    private BaseNativeAd nativeAd;

    private VisibilityListener visibilityListener;

    public NativeAdFragment() {
    }

    /**
     * Must run before onStart to have any effect on display, since only onStart reads these fields
     * to decide what to show.
     */
    public void setAdData(String placement, BaseNativeAd nativeAd) {
        this.placement = placement;
        this.nativeAd = nativeAd;
    }

    public void setVisibilityListener(VisibilityListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout choice reads the arguments Bundle, not the placement field set by setAdData,
        // so the two names can differ.
        Bundle args = getArguments();
        String placement = null;
        if (null != args) {
            placement = args.getString("placement");
        }
        Log.e("connnect", "placement = " + placement);
        // Matching ignores case: "VPN_CONN_SUCC" or "home_page_navite" picks the home layout,
        // while a null, empty or any other name such as "vpn_disconnect" picks the default one.
        if (!TextUtils.isEmpty(placement) && ("vpn_conn_succ".equalsIgnoreCase(placement) || "home_page_navite".equalsIgnoreCase(placement))) {
            rootView = inflater.inflate(R.layout.layout_native_ad_home, null);
        } else {
            rootView = inflater.inflate(R.layout.layout_native_ad, null);
        }
        // The application context is kept for AdChoicesView and Glide; getActivity must be
        // non-null at this point.
        context = getActivity().getApplicationContext();
        adLayout = (LinearLayout) rootView.findViewById(co.mellevel.lib.ad.R.id.layoutAd);
        picLayout = rootView.findViewById(co.mellevel.lib.ad.R.id.layoutAdPic);
        adInfoLayout = rootView.findViewById(R.id.ad_info_layout);
        installLayout = rootView.findViewById(co.mellevel.lib.vip.R.id.layoutInstall);
        adImage = (ImageView) rootView.findViewById(co.mellevel.lib.vip.R.id.imageViewAdPic);
        adIconImage = (ImageView) rootView.findViewById(co.mellevel.lib.vip.R.id.imageViewAdIcon);

        titleText = (TextView) rootView.findViewById(co.mellevel.lib.vip.R.id.textViewAppName);
        descriptionText = (TextView) rootView.findViewById(co.mellevel.lib.vip.R.id.textViewAppDesc);
        actionText = (TextView) rootView.findViewById(co.mellevel.lib.vip.R.id.textViewAction);
        progressBar = (ContentLoadingProgressBar) rootView.findViewById(co.mellevel.lib.vip.R.id.progressForwarding);
        choicesLayout = (FrameLayout) rootView.findViewById(R.id.layout_ad_choices);
        ratingBar = (RatingBar) rootView.findViewById(co.mellevel.lib.ad.R.id.ratingBar);

        // INVISIBLE keeps the container's space; only the generic branch of showAd makes it
        // VISIBLE again.
        adLayout.setVisibility(View.INVISIBLE);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // An ad is shown only when one was set and reports itself loaded; the placement name is
        // set first so reportAdEvent can read it.
        if (null != nativeAd && nativeAd.isLoaded()) {
            nativeAd.setPlacementName(placement);
            setViewVisibility(View.VISIBLE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChanged(View.VISIBLE);
            }
            showAd(nativeAd);
        } else {
            setViewVisibility(View.GONE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChanged(View.GONE);
            }
        }
    }

    /**
     * getView is null before onCreateView has returned or after the view is destroyed, in which
     * case nothing changes.
     */
    private void setViewVisibility(int visibility) {
        if (null != getView()) {
            getView().setVisibility(visibility);
        }
    }

    private void showAd(final BaseNativeAd nativeAd) {
        if (nativeAd instanceof AdmobAdvancedNativeAd) {
            showAdmobAd(nativeAd);
        } else if (nativeAd instanceof MopubNativeAd) {
            showMopubAd(nativeAd);
        } else {
            // For Facebook ads an AdChoicesView built from the wrapped ad goes into choicesLayout;
            // if the wrapped ad is null, none is added.
            if (nativeAd instanceof FbNativeAd) {
                NativeAd fbNativeAd = ((FbNativeAd) nativeAd).getFbNativeAd();
                if (fbNativeAd != null) {
                    AdChoicesView adChoicesView = new AdChoicesView(context, fbNativeAd, true);
                    choicesLayout.addView(adChoicesView);
                }
            }

            adLayout.setVisibility(View.VISIBLE);
            picLayout.setVisibility(View.VISIBLE);
            adInfoLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            installLayout.setVisibility(View.VISIBLE);

            titleText.setText(nativeAd.adTitle);
            // Either the description shows and the rating bar is GONE, or the rating shows and the
            // description turns INVISIBLE so the layout keeps its height.
            if (!TextUtils.isEmpty(nativeAd.adDescription)) {
                descriptionText.setText(nativeAd.adDescription);
                descriptionText.setVisibility(View.VISIBLE);
                ratingBar.setVisibility(View.GONE);
            } else {
                ratingBar.setRating(nativeAd.rating);
                ratingBar.setVisibility(View.VISIBLE);
                descriptionText.setVisibility(View.INVISIBLE);
            }
            // A HomeNativeAd whose install succeeded gets the label "View" instead of its own
            // call-to-action text.
            if (nativeAd instanceof HomeNativeAd) {
                if (((HomeNativeAd) nativeAd).isAdInstallSuccess()) {
                    actionText.setText("View");
                } else {
                    actionText.setText(nativeAd.callAction);
                }
            } else {
                actionText.setText(nativeAd.callAction);
            }


            // Image source order: a ready bitmap, else a bundled placeholder when there is no URL,
            // else a loading placeholder that Glide replaces once the URL loads.
            if (nativeAd.iconBitmap != null) {
                adIconImage.setImageBitmap(nativeAd.iconBitmap);
            } else if (TextUtils.isEmpty(nativeAd.iconUrl)) {
                adIconImage.setImageResource(R.drawable.ad_load_icon);
            } else {
                adIconImage.setImageResource(co.mellevel.lib.ad.R.drawable.native_ad_load_icon);
                Glide.with(context).load(nativeAd.iconUrl).into(adIconImage);
            }

            if (nativeAd.imageBitmap != null) {
                adImage.setImageBitmap(nativeAd.imageBitmap);
            } else if (TextUtils.isEmpty(nativeAd.imageUrl)) {
                adImage.setImageResource(R.drawable.native_ad_default_image);
            } else {
                adImage.setImageResource(co.mellevel.lib.ad.R.drawable.native_ad_load_image);
                Glide.with(context).load(nativeAd.imageUrl).into(adImage);
            }

            // The ad container becomes the click target, then the show event is reported, and only
            // then is adListener attached for later click, load and error callbacks.
            nativeAd.registerViewForInteraction(adLayout);
            reportAdEvent(nativeAd, "vpn_8_shunt_show");
            nativeAd.setAdListener(adListener);
        }
    }

    /**
     * Callbacks act on the nativeAd field, so they report under the placement name onStart set on
     * that ad.
     */
    private BaseAdListener adListener = new AdListenerAdapter() {
        @Override
        public void onClick() {
            // On click the view is unregistered, the install button gives way to a spinner, and
            // the click time is stored in VpnAgent.
            nativeAd.unregisterView();
            installLayout.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            VpnAgent.getInstance().setAdClickTime(System.currentTimeMillis());
            reportAdEvent(nativeAd, "vpn_8_shunt_click");
        }

        @Override
        public void onLoaded(BaseAd ad) {
            reportAdEvent(nativeAd, "vpn_8_shunt_loaded");
        }

        @Override
        public void onAdLoadError(String error) {
            reportAdEvent(nativeAd, "vpn_8_shunt_failed");
        }
    };

    /**
     * Repeats the argument-based placement check from onCreateView so the Admob install and
     * content layouts match the host layout.
     */
    private void showAdmobAd(BaseNativeAd nativeAd) {
        AdmobAdvancedNativeAd admobAdvancedNativeAd = (AdmobAdvancedNativeAd) nativeAd;
        String placement = null;
        Bundle args = getArguments();
        if (null != args) {
            placement = args.getString("placement");
        }
        Log.e("connnect", "showAdmobAdvancedNativeAd placement = " + placement);

        if (!TextUtils.isEmpty(placement) && ("vpn_conn_succ".equalsIgnoreCase(placement) || "home_page_navite".equalsIgnoreCase(placement))) {
            admobAdvancedNativeAd.displayAdView((ViewGroup) rootView,
                    R.layout.snap_admob_ad_install_home, R.layout.snap_admob_ad_content_home);
        } else {
            admobAdvancedNativeAd.displayAdView((ViewGroup) rootView,
                    R.layout.snap_admob_ad_install, R.layout.snap_admob_ad_content);
        }
    }

    /**
     * Replaces every child of rootView with the view Mopub builds, so the views looked up in
     * onCreateView are no longer on screen.
     */
    private void showMopubAd(BaseNativeAd baseNativeAd) {
        if (LogUtils.isEnabled()) {
            LogUtils.logDebug("NewNativeAdFragment", "showNativeAd mopub: " + baseNativeAd.toString());
        }
        final MopubNativeAd mopubNativeAd = (MopubNativeAd) baseNativeAd;
        ViewGroup parent = (ViewGroup) rootView;
        parent.removeAllViews();
        final View adView = mopubNativeAd.getAdView(parent);
        if (LogUtils.isEnabled()) {
            LogUtils.logDebug("NewNativeAdFragment", "showNativeAd adView: " + adView);
        }
        parent.addView(adView);
    }

    /**
     * Receives View.VISIBLE or View.GONE from onStart, matching what was applied to the fragment
     * view.
     */
    public interface VisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    @Override
    public void onStop() {
        super.onStop();
        // VIP users get neither statistics nor preloading.
        if (VpnData.isVipUser()) {
            return;
        }
        // With an ad present a generic load stat is sent, plus a second one tagged
        // "disconnect_clean_du" for Du ads; with no ad an ad is preloaded for placement, and a
        // stat is sent only when placement is "vpn_disconnect".
        BaseNativeAd loadedNativeAd = nativeAd;
        if (null != loadedNativeAd) {
            VpnAgent.getInstance().statShuntTraffic("vpn_8_shunt_load");
            if (loadedNativeAd instanceof DuNativeAd) {
                VpnAgent.getInstance().statShuntTraffic("vpn_8_shunt_load", "placement", "disconnect_clean_du");
            }
        } else {
            AdLoaderV2.preLoadAdReturnFirst(context, placement);
            if (placement.equalsIgnoreCase("vpn_disconnect")) {
                VpnAgent.getInstance().statShuntTraffic("vpn_8_shunt_load", "placement", "disconnect");
            }
        }
    }

    /**
     * Sends the event only for ads whose placement name equals "vpn_disconnect" ignoring case; an
     * ad shown under "vpn_conn_succ", for example, reports nothing.
     */
    private void reportAdEvent(BaseNativeAd nativeAd, String event) {
        String placementName = nativeAd.getPlacementName();
        if (placementName.equalsIgnoreCase("vpn_disconnect")) {
            VpnAgent.getInstance().statShuntTraffic(event, "placement", nativeAd.getPlacementName());
        }
    }
}
