/*
 * Shows a splash overlay that counts down, loads one native ad through AdLoaderV2 and renders it,
 * then animates itself away toward a point the hosting MainActivity supplies. A single Handler
 * drives all timing: a once-per-second skip countdown, a delayed ad load, a 16 ms fill of a
 * ClipDrawable, and a 100 ms poll for a cached ad keyed by platform. Loaded ads are routed by type
 * to an AdMob, MoPub or generic renderer. The generic renderer fills a shared ad layout and swaps
 * between that layout, a bare image view or a CT ad view inside adContainer. The finished flag
 * decides what dismissal does: either it only shrinks the view, so animateShow can bring it back,
 * or it fades the view out and asks the activity to remove the fragment.
 */
package com.velvovia.vpn.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import co.mellevel.lib.ad.AdLoaderV2;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.native_ad.AdmobAdvancedNativeAd;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.ad.native_ad.CTNativeAd;
import co.mellevel.lib.ad.native_ad.FbNativeAd;
import co.mellevel.lib.ad.native_ad.HomeNativeAd;
import co.mellevel.lib.ad.native_ad.MopubNativeAd;
import co.mellevel.lib.stat.StatAgent;

import com.bumptech.glide.Glide;
import com.cloudtech.ads.core.CTAdvanceNative;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.velvovia.vpn.activity.MainActivity;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.LogUtils;
import com.velvovia.vpn.util.ViewUtils;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Both the skip text and the cancel icon send their taps to onClick. Each one stops the countdown
 * and dismisses the splash toward the centre point the activity reports.
 */
public class SplashFragment extends DialogFragment implements View.OnClickListener {
    private View rootView;
    private long viewCreatedTime;

    private Context context;
    /**
     * Ticks left in the skip countdown, one tick per second. Starting at 6, the values 6 down to 0
     * are shown on seven ticks, and the eighth tick, about 7 s after the view is created, triggers
     * the dismiss.
     */
    private int skipCountdown = 6;
    private TextView skipTextView;
    private ImageView cancelImageView;
    private LinearLayout adLayout;
    private ImageView adPicImageView;
    private ImageView adIconImageView;
    private TextView appNameTextView;
    private TextView appDescTextView;
    private TextView actionTextView;
    private ContentLoadingProgressBar progressBar;
    private View adPicLayout;
    private View adInfoLayout;
    private FrameLayout adChoiceLayout;
    private FrameLayout adContainer;
    private RatingBar ratingBar;
    private ImageView homeAdImageView;

    /**
     * Taken in onCreate; animateDismiss ignores a dismiss without forceHide that arrives within
     * 6500 ms of this time.
     */
    private long createTime;
    /**
     * Arrival time of the last native ad from the load callback; the cached-ad poll measures its
     * delay from here.
     */
    private long adLoadTime;
    /**
     * Set when the user taps the shown ad. When a shrink then finishes, adLayout's tag is cleared
     * and the layout is hidden, so it fades in again on the next show.
     */
    private boolean adClicked = false;
    /**
     * When true, animateDismiss fades out and has the activity remove the fragment. When false, it
     * only shrinks and hides the view, so animateShow can restore it.
     */
    private boolean finished = false;
    /**
     * Time of the last dismiss animation, used to drop repeated dismiss calls: a 500 ms window
     * when finished, 1000 ms otherwise.
     */
    private long lastAnimTime = 0;
    /**
     * True between onResume and onPause; the flip animation for a newly cached ad runs only while
     * this holds.
     */
    private boolean resumed = false;

    /**
     * Ad whose views are currently registered. It is set only by showNativeAd; while it is null,
     * the skip button ends the splash for good.
     */
    private BaseNativeAd currentAd = null;
    /**
     * Background of the icon view, filled from level 0 toward 10000 by HANDLE_UPDATE_ANIMATION.
     */
    private ClipDrawable countdownDrawable;
    private String adTitle = "";

    /**
     * Message codes for the handler below; each case there reposts or cancels its own code.
     */
    private static final int HANDLE_LOAD_AD = 0;
    private static final int HANDLE_UPDATE_TIMER = 1;
    private static final int HANDLE_SHOW_USABLE_AD = 2;
    private static final int HANDLE_UPDATE_ANIMATION = 1000;
    /**
     * Also used as the ad placement name passed to AdLoaderV2 and as the log tag.
     */
    private static final String TAG = "splash";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as a field because the handler, the ad callbacks and the centre getters use it
        // later; those getters cast it to MainActivity.
        context = getActivity();
        StatAgent.onEvent(context, "_1_8_7_splash_show");
        createTime = System.currentTimeMillis();
        // The network state is reported only when no connection is found at creation.
        if (!AppUtils.isNetworkConnected(context)) {
            StatAgent.onEvent(context, "vpn_0_network_not_available", AppUtils.getNetworkState(context));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // When this fragment instance builds its view again, the view from the earlier
        // onViewCreated is reused rather than inflated anew.
        return rootView != null ? rootView :
                inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        skipTextView = rootView.findViewById(R.id.skipTextView);
        cancelImageView = rootView.findViewById(R.id.cancelImageView);
        cancelImageView.setOnClickListener(this);
        skipTextView.setOnClickListener(this);
        // Starts the countdown at once; each HANDLE_UPDATE_TIMER message posts the next one a
        // second later.
        handler.sendEmptyMessage(HANDLE_UPDATE_TIMER);

        // The ad views are looked up with ids from the ad and vip library resources, so
        // fragment_splash must contain views with those ids.
        adLayout = rootView.findViewById(co.mellevel.lib.ad.R.id.layoutAd);
        adPicLayout = rootView.findViewById(co.mellevel.lib.ad.R.id.layoutAdPic);
        adInfoLayout = rootView.findViewById(co.mellevel.lib.ad.R.id.layoutAdInfo);
        adPicImageView = rootView.findViewById(co.mellevel.lib.vip.R.id.imageViewAdPic);
        adIconImageView = rootView.findViewById(co.mellevel.lib.vip.R.id.imageViewAdIcon);
        appNameTextView = rootView.findViewById(co.mellevel.lib.vip.R.id.textViewAppName);
        appDescTextView = rootView.findViewById(co.mellevel.lib.vip.R.id.textViewAppDesc);
        actionTextView = rootView.findViewById(R.id.tv_ad_action);
        progressBar = rootView.findViewById(co.mellevel.lib.vip.R.id.progressForwarding);
        adChoiceLayout = view.findViewById(R.id.adChoiceLayout);
        adContainer = view.findViewById(R.id.adContainer);
        ratingBar = view.findViewById(co.mellevel.lib.ad.R.id.ratingBar);
        homeAdImageView = view.findViewById(R.id.homeAdImg);
        viewCreatedTime = System.currentTimeMillis();
        // Ad loading is posted 10 ms later instead of running inline in onViewCreated.
        handler.sendEmptyMessageDelayed(HANDLE_LOAD_AD, 10);
        // The icon background must be a ClipDrawable or this cast throws; at level 0 none of it is
        // drawn.
        countdownDrawable = (ClipDrawable) (rootView.findViewById(R.id.icon).getBackground());
        countdownDrawable.setLevel(0);
        // Starts the fill. Adding 120 levels every 16 ms passes 10000 after 84 steps, about 1.34
        // s.
        handler.sendEmptyMessage(HANDLE_UPDATE_ANIMATION);
    }

    /**
     * Flips the picture block and the info block horizontally. Each block collapses scaleX to 0
     * over 250 ms, the new ad is drawn by showNativeAd at that point, and then each block expands
     * back over 250 ms, so the swap happens while the blocks are narrowest.
     */
    private void animateAdIn(BaseNativeAd ad) {
        ObjectAnimator shrinkAnimator = ObjectAnimator.ofFloat(adPicLayout, View.SCALE_X,
                1f, 0.8f, 0.6f, 0.4f, 0.2f, 0f);
        shrinkAnimator.setDuration(250);

        shrinkAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Runs when this block is fully collapsed, before its grow animator starts.
                showNativeAd(ad);
            }
        });

        ObjectAnimator growAnimator = ObjectAnimator.ofFloat(adPicLayout, View.SCALE_X,
                0f, 0.2f, 0.4f, 0.6f, 0.8f, 1f);
        growAnimator.setDuration(250);

        AnimatorSet animatorSet = new AnimatorSet();
        // playSequentially starts the growth only after the shrink's end listener has drawn the
        // new content.
        animatorSet.playSequentially(shrinkAnimator, growAnimator);
        animatorSet.start();

        // The same shrink, swap and grow sequence for the info block, started right after the
        // first, so both blocks flip together.
        shrinkAnimator = ObjectAnimator.ofFloat(adInfoLayout, View.SCALE_X,
                1f, 0.8f, 0.6f, 0.4f, 0.2f, 0f);
        shrinkAnimator.setDuration(250);

        shrinkAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                showNativeAd(ad);
            }
        });

        growAnimator = ObjectAnimator.ofFloat(adInfoLayout, View.SCALE_X,
                0f, 0.2f, 0.4f, 0.6f, 0.8f, 1f);
        growAnimator.setDuration(250);

        animatorSet = new AnimatorSet();
        animatorSet.playSequentially(shrinkAnimator, growAnimator);
        animatorSet.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read by HANDLE_SHOW_USABLE_AD to choose between the flip animation and an immediate
        // swap.
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the cached-ad poll, which otherwise reposts itself every 100 ms until an ad
        // appears.
        handler.removeMessages(HANDLE_SHOW_USABLE_AD);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The countdown, ad load and ad polls must not run on against an activity that is gone
        // (a rotation destroys it with this fragment).
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Renders a generic native ad into adContainer, reusing the shared views. CT ads bring their
     * own view, home ads without an icon use homeAdImageView alone, and all others fill adLayout.
     * The previous ad is unregistered first, and the new ad gets a click listener that stops the
     * countdown and swaps the skip text for the cancel icon.
     */
    private void showNativeAd(final BaseNativeAd ad) {
        if (LogUtils.isEnabled()) LogUtils.logDebug(TAG, "showNativeAd ad: " + ad.toString());
        adShown = true;
        if (!(ad instanceof CTNativeAd) && currentAd != null && (currentAd instanceof CTNativeAd)) {
            //如果之前的广告是 CT 的广告，当前不是的话，就这里对它的容器进行销毁操作
            ViewUtils.removeFromParent(adLayout);
        }
        // Releases the previous ad's registration so taps on the reused views reach only the new
        // ad.
        if (currentAd != null) {
            currentAd.unregisterView();
        }
        // Clears any AdChoices view left by a previous Facebook ad.
        adChoiceLayout.removeAllViews();
        if (ad instanceof CTNativeAd) {
            CTNativeAd nativeAd = (CTNativeAd) ad;
            adContainer.removeAllViews();
            CTAdvanceNative ctAdvanceNative = nativeAd.getCtAdvanceNative();
            // The CT view is detached from any earlier parent first, because addView throws
            // IllegalStateException for a view that already has a parent.
            ViewUtils.removeFromParent(ctAdvanceNative);
            adContainer.addView(ctAdvanceNative);
        } else {
            // Home ads without an icon are shown as a single image
            if (ad instanceof HomeNativeAd && TextUtils.isEmpty(ad.iconUrl)) {
                // If the container holds something else, it is cleared and the image added. If the
                // image view is already there, only adLayout is taken out.
                if (adContainer.indexOfChild(homeAdImageView) == -1) {
                    adContainer.removeAllViews();
                    adContainer.addView(homeAdImageView);
                } else {
                    adContainer.removeView(adLayout);
                }

                homeAdImageView.setVisibility(View.VISIBLE);
                homeAdImageView.setImageBitmap(ad.imageBitmap);
                // A tag on either view marks that an ad has already been faded in, so the 200 ms
                // fade runs only for the first ad shown.
                if (homeAdImageView.getTag() == null && adLayout.getTag() == null) {
                    homeAdImageView.setTag(0);
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(homeAdImageView, View.ALPHA, 0f, 1f);
                    objectAnimator.setDuration(200);
                    objectAnimator.start();
                }

                ad.registerViewForInteraction(homeAdImageView);
                // This listener keeps the image registered. On a click it reloads the ad, stops
                // the countdown and shows the cancel icon.
                ad.setAdListener(new AdListenerAdapter() {
                    @Override
                    public void onClick() {
                        super.onClick();
                        adClicked = true;
                        ad.reload();
                        handler.removeMessages(HANDLE_UPDATE_TIMER);
                        skipTextView.setVisibility(View.INVISIBLE);
                        cancelImageView.setVisibility(View.VISIBLE);
                    }
                });
                currentAd = ad;
                // Returns before the adLayout setup below, which this layout does not use.
                return;
            }
            // Facebook native ads get their AdChoices view in adChoiceLayout, but only when the
            // wrapped ad is present.
            if (ad instanceof FbNativeAd) {
                FbNativeAd fbNativeAd = (FbNativeAd) ad;
                NativeAd facebookNativeAd = fbNativeAd.getFbNativeAd();
                if (facebookNativeAd != null) {
                    AdChoicesView adChoicesView = new AdChoicesView(context, facebookNativeAd, true);
                    adChoiceLayout.addView(adChoicesView);
                }
            }
            // Puts adLayout in the container and clears the other children, or, if adLayout is
            // already there, drops only the home image view.
            if (adContainer.indexOfChild(adLayout) == -1) {
                adContainer.removeAllViews();
                adContainer.addView(adLayout);
            } else {
                adContainer.removeView(homeAdImageView);
            }
        }
        // The same one-time fade as for the home image, applied here to adLayout.
        if (adLayout.getTag() == null && homeAdImageView.getTag() == null) {
            adLayout.setTag(0);
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(adLayout, View.ALPHA, 0f, 1f);
            objectAnimator.setDuration(200);
            objectAnimator.start();
        }
        adLayout.setVisibility(View.VISIBLE);
        adPicLayout.setVisibility(View.VISIBLE);
        // The progress bar is shown only after a click, while the clicked ad reloads; a freshly
        // rendered ad brings the action text back.
        progressBar.setVisibility(View.INVISIBLE);
        actionTextView.setVisibility(View.VISIBLE);
        appNameTextView.setText(ad.adTitle);
        adTitle = ad.adTitle;
        // A description takes the text row; with no description, the rating bar shows ad.rating in
        // its place.
        if (!TextUtils.isEmpty(ad.adDescription)) {
            appDescTextView.setText(ad.adDescription);
            appDescTextView.setVisibility(View.VISIBLE);
            ratingBar.setVisibility(View.GONE);
        } else {
            // show rating
            ratingBar.setRating(ad.rating);
            ratingBar.setVisibility(View.VISIBLE);
            appDescTextView.setVisibility(View.INVISIBLE);
        }
        actionTextView.setText(ad.callAction);

        // The icon falls back in order: a ready bitmap, then the app default when there is no URL,
        // otherwise a loading placeholder that Glide replaces. Glide is bound to the application
        // context, so the request is not tied to this fragment's lifecycle.
        if (ad.iconBitmap != null) {
            adIconImageView.setImageBitmap(ad.iconBitmap);
        } else if (TextUtils.isEmpty(ad.iconUrl)) {
            adIconImageView.setImageResource(R.drawable.ic_splash_ad);
        } else {
            adIconImageView.setImageResource(co.mellevel.lib.ad.R.drawable.native_ad_load_icon);
            Glide.with(AppContext.getInstance().getApplicationContext())
                    .load(ad.iconUrl)
                    .into(adIconImageView);
        }

        // The main image uses the same fallback order as the icon.
        if (ad.imageBitmap != null) {
            adPicImageView.setImageBitmap(ad.imageBitmap);
        } else if (TextUtils.isEmpty(ad.imageUrl)) {
            adPicImageView.setImageResource(R.drawable.native_ad_default_image);
        } else {
            adPicImageView.setImageResource(co.mellevel.lib.ad.R.drawable.native_ad_load_image);
            Glide.with(AppContext.getInstance().getApplicationContext())
                    .load(ad.imageUrl)
                    .into(adPicImageView);
        }

        // Facebook ads register only the call-to-action text as clickable; other ads make the
        // whole adLayout clickable.
        if (ad instanceof FbNativeAd) {
            ad.registerViewForInteraction(actionTextView);
        } else {
            ad.registerViewForInteraction(adLayout);
        }
        // Cleared for each newly rendered ad, so a click on a previous ad does not carry over.
        adClicked = false;
        // On a click the ad is unregistered and reloaded, the action text gives way to the
        // progress bar, and the countdown stops, so the splash stays until the user cancels.
        ad.setAdListener(new AdListenerAdapter() {
            @Override
            public void onClick() {
                super.onClick();
                adClicked = true;
                ad.unregisterView();
                actionTextView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                ad.reload();
                handler.removeMessages(HANDLE_UPDATE_TIMER);
                skipTextView.setVisibility(View.INVISIBLE);
                cancelImageView.setVisibility(View.VISIBLE);
            }
        });
        currentAd = ad;
    }

    /**
     * AdMob ads render themselves into adContainer, picking between the two layouts passed here.
     */
    private void showAdmobAd(BaseNativeAd ad) {
        if (LogUtils.isEnabled()) LogUtils.logDebug(TAG, "showAdmobAdvancedNativeAd ad: " + ad.toString());
        adShown = true;
        AdmobAdvancedNativeAd admobAdvancedNativeAd = (AdmobAdvancedNativeAd) ad;
        admobAdvancedNativeAd.displayAdView(adContainer, R.layout.snap_admob_ad_install, R.layout.snap_admob_ad_content);
    }

    /**
     * MoPub builds its view against adContainer, which is emptied first so that only this view
     * remains.
     */
    private void showMopubAd(BaseNativeAd ad) {
        if (LogUtils.isEnabled()) LogUtils.logDebug(TAG, "showNativeAd mopub: " + ad.toString());
        MopubNativeAd mopubNativeAd = (MopubNativeAd) ad;
        adContainer.removeAllViews();
        View mopubAdView = mopubNativeAd.getAdView(adContainer);
        if (LogUtils.isEnabled()) LogUtils.logDebug(TAG, "showNativeAd adView: " + mopubAdView);

        adContainer.addView(mopubAdView);
    }

    /**
     * Both centre getters cast the context to MainActivity, so any other host throws
     * ClassCastException.
     */
    public float getCenterX() {
        return ((MainActivity) context).getConnectCenterX();
    }

    public float getCenterY() {
        return ((MainActivity) context).getConnectCenterY();
    }

    /**
     * Dismisses the splash toward (x, y). When finished is true, it fades the root view out over
     * 300 ms, tells the activity the splash is done, asks it to remove this fragment and calls the
     * listener. Otherwise it shrinks the view to a point at (x, y) and hides it, leaving the
     * fragment for animateShow. forceHide skips the minimum display time.
     */
    public void animateDismiss(final float x, final float y, boolean forceHide) {
        // Any pending cached-ad poll is dropped so no ad is swapped in during the exit.
        handler.removeMessages(HANDLE_SHOW_USABLE_AD);
        if (finished) {
            // Calls within 500 ms of the last dismiss animation are ignored.
            if (rootView == null || System.currentTimeMillis() - lastAnimTime <= 500) return;
            lastAnimTime = System.currentTimeMillis();

            // The ViewPropertyAnimator and the ObjectAnimator below both take alpha to 0 over 300
            // ms; only the ObjectAnimator carries the end listener.
            rootView.animate().alpha(0).setDuration(300);
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(rootView, View.ALPHA, 1.0f, 0f);
            alphaAnimator.setDuration(300);

            AnimatorListenerAdapter listenerAdapter = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (context == null) {
                        return;
                    }
                    finished = true;
                    ((MainActivity) context).onSplashDone();
                    ((MainActivity) context).removeSplashFragment();
                    if (finishListener != null) {
                        finishListener.onFinish(false);
                    }
                }
            };
            alphaAnimator.addListener(listenerAdapter);
            alphaAnimator.start();
        } else {
            // Without forceHide, a dismiss within 6500 ms of onCreate is ignored; for example, a
            // call at 4000 ms does nothing.
            if (!forceHide && System.currentTimeMillis() - createTime < 6500) {
                return;
            }
            // Cancels a still-pending ad load so no ad is fetched once the splash has started to
            // leave.
            handler.removeMessages(HANDLE_LOAD_AD);
            if (rootView == null || System.currentTimeMillis() - lastAnimTime <= 1000) return;
            lastAnimTime = System.currentTimeMillis();

            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(rootView, View.SCALE_X, 1.0f, 0f);
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(rootView, View.SCALE_Y, 1.0f, 0f);
            scaleXAnimator.setDuration(300);
            scaleYAnimator.setDuration(300);

            // The view scales about its centre, so shifting it by the point minus half its size
            // lands the centre on (x, y). For example, width 1080 and x 900 give 360. getWidth() /
            // 2 is integer division, so an odd size loses half a pixel.
            float translationX = x - rootView.getWidth() / 2;
            ObjectAnimator translationXObjectAnimator = ObjectAnimator.ofFloat(rootView, View.TRANSLATION_X, 0f, translationX);
            float translationY = y - rootView.getHeight() / 2;
            ObjectAnimator translationYObjectAnimator = ObjectAnimator.ofFloat(rootView, View.TRANSLATION_Y, 0f, translationY);
            translationXObjectAnimator.setDuration(300);
            translationYObjectAnimator.setDuration(300);

            // Alpha stops at 0.7 rather than 0; animateShow starts from that same value.
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(rootView, View.ALPHA, 1.0f, 0.7f);
            alphaAnimator.setDuration(300);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Swaps the skip text for the cancel icon, so a later animateShow offers only
                    // cancel.
                    skipTextView.setVisibility(View.INVISIBLE);
                    cancelImageView.setVisibility(View.VISIBLE);
                    // The view is hidden rather than removed; the fragment stays attached with
                    // finished still false.
                    rootView.setVisibility(View.INVISIBLE);
                    if (adClicked) {
                        // 清除 Tag，下次显示时 adLayout 会重新淡入
                        adLayout.setTag(null);
                        adLayout.setVisibility(View.INVISIBLE);
                    }
                    if (context != null) {
                        ((MainActivity) context).onSplashDone();
                    }
                    if (finishListener != null) {
                        finishListener.onFinish(false);
                    }
                }
            });
            animatorSet.playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator, translationXObjectAnimator, translationYObjectAnimator);
            animatorSet.start();
        }
    }

    /**
     * Reverses the shrink from the current translation back to the origin. It also sets finished,
     * so the next dismiss fades out and removes the fragment instead of shrinking again. It does
     * nothing before the view exists.
     */
    public void animateShow() {
        if (rootView == null) return;
        finished = true;
        rootView.setVisibility(View.VISIBLE);
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(rootView, View.SCALE_X, 0f, 1.0f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(rootView, View.SCALE_Y, 0f, 1.0f);
        scaleXAnimator.setDuration(300);
        scaleYAnimator.setDuration(300);

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(rootView, View.ALPHA, 0.7f, 1.0f);
        alphaAnimator.setDuration(300);

        float translationX = rootView.getTranslationX();
        ObjectAnimator translationXObjectAnimator = ObjectAnimator.ofFloat(rootView, View.TRANSLATION_X, translationX, 0f);
        float translationY = rootView.getTranslationY();
        ObjectAnimator translationYObjectAnimator = ObjectAnimator.ofFloat(rootView, View.TRANSLATION_Y, translationY, 0f);
        translationXObjectAnimator.setDuration(300);
        translationYObjectAnimator.setDuration(300);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator,
                alphaAnimator, translationXObjectAnimator,
                translationYObjectAnimator);
        animatorSet.start();
    }

    /**
     * Asks AdLoaderV2 whether an ad is cached for this placement. Any exception is recorded as a
     * stat event and treated as no ad.
     */
    public boolean hasCachedAd() {
        try {
            return AdLoaderV2.isCachedAdExist(context, TAG);
        } catch (Exception e) {
            StatAgent.onEvent(context, "splash_native_ad_check_exception");
            return false;
        }

    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public void onClick(View v) {
        // Skip ends the splash for good only when showNativeAd never rendered an ad; with an ad
        // shown it only shrinks, so the splash can come back. Cancel dismisses without changing
        // finished.
        switch (v.getId()) {
            case R.id.skipTextView:
                if (currentAd == null) {
                    finished = true;
                }
                // The timer is stopped first so that its own dismiss at the end of the countdown
                // does not follow this one.
                handler.removeMessages(HANDLE_UPDATE_TIMER);
                animateDismiss(getCenterX(), getCenterY(), true);
                break;
            case R.id.cancelImageView:
                handler.removeMessages(HANDLE_UPDATE_TIMER);
                animateDismiss(getCenterX(), getCenterY(), true);
                break;
        }
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment. The countdown, the ad load, the cached-ad poll and the fill
     * animation all run through it.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_LOAD_AD:
                    try {
                        // Loads for placement TAG with the return-first strategy. A native result
                        // is routed by type and its arrival time recorded for the poll's timing
                        // stat; non-native results and errors are ignored.
                        AdLoaderV2.loadAdWithHomeAdDelay(context, TAG, AdLoaderV2.LoadStrategy.RETURN_FIRST, new AdLoaderV2.AdLoaderListener() {
                            @Override
                            public void onAdLoaded(BaseAd baseAd) {
                                if (baseAd instanceof BaseNativeAd) {
                                    adLoadTime = System.currentTimeMillis();
                                    if (baseAd instanceof AdmobAdvancedNativeAd) {
                                        showAdmobAd((BaseNativeAd) baseAd);
                                    } else if (baseAd instanceof MopubNativeAd) {
                                        showMopubAd((BaseNativeAd) baseAd);
                                    } else {
                                        showNativeAd((BaseNativeAd) baseAd);
                                    }
                                }
                            }

                            @Override
                            public void onError(String message) {

                            }
                        }, false, 10);
                    } catch (Exception e) {
                        StatAgent.onEvent(context, "splash_ad_show_exception");
                    }

                    break;
                case HANDLE_UPDATE_TIMER:
                    // Shows the current value, then schedules the next tick. For example, the tick
                    // that shows 3 leaves 2 and makes the skip text visible, about 3 s in.
                    if (skipCountdown >= 0) {
                        skipTextView.setText(context.getString(R.string.skip_splash, skipCountdown));
                        skipCountdown--;
                        handler.sendEmptyMessageDelayed(HANDLE_UPDATE_TIMER, 1000);
                        if (skipCountdown == 2) {
                            skipTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // When the countdown is over: with no cached ad, finished is set so the
                        // dismiss removes the fragment; with one, the view only shrinks and can be
                        // shown again.
                        if (!hasCachedAd()) {
                            finished = true;
                        }
                        animateDismiss(getCenterX(), getCenterY(), true);
                    }
                    break;
                case HANDLE_SHOW_USABLE_AD:
                    // msg.obj carries the platform key string for the cached-ad lookup; without
                    // it, nothing is polled.
                    if (msg.obj == null) return;
                    Map<String, String> map;
                    BaseAd ad = AdLoaderV2.getCachedPlatformAd(context, TAG, (String) msg.obj);

                    if (ad == null) {
                        // Message.obtain copies the message because the looper recycles msg after
                        // this method returns. The copy is retried every 100 ms until an ad is
                        // cached or onStop or onDestroy clears it.
                        Message copyMessage = Message.obtain(msg);
                        handler.sendMessageDelayed(copyMessage, 100);
                        return;
                    }

                    long currentTime = System.currentTimeMillis();
                    long intervalTime = currentTime - adLoadTime;
                    map = new HashMap<>();
                    // Buckets the delay since adLoadTime for the stat event. For example, 450 ms
                    // gives "<600", and 2000 ms or more gives ">2000".
                    if (intervalTime < 300) {
                        map.put("time", "<300");
                    } else if (intervalTime < 600) {
                        map.put("time", "<600");
                    } else if (intervalTime < 1000) {
                        map.put("time", "<1000");
                    } else if (intervalTime < 2000) {
                        map.put("time", "<2000");
                    } else {
                        map.put("time", ">2000");
                    }
                    map.put("placement", TAG);
                    StatAgent.onEvent(context, "_1_8_7_insert_preferred_card_success", map);

                    // The flip runs only when at least 320 ms have passed since adLoadTime and the
                    // splash is resumed and visible; otherwise the ad replaces the old one at
                    // once. The cast assumes the cached ad is a BaseNativeAd.
                    if (intervalTime >= 320 && resumed && isVisible()) {
                        animateAdIn((BaseNativeAd) ad);
                    } else {
                        showNativeAd((BaseNativeAd) ad);
                    }
                    break;
                case HANDLE_UPDATE_ANIMATION:
                    // Stops once the level reaches 10000, the ClipDrawable's full extent.
                    if (countdownDrawable.getLevel() < 10000) {
                        countdownDrawable.setLevel(countdownDrawable.getLevel() + 120);
                        handler.sendEmptyMessageDelayed(HANDLE_UPDATE_ANIMATION, 16);
                    }
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Called with false by each dismiss path when its animation ends.
     */
    private OnSplashFinishListener finishListener;
    /**
     * Set by showNativeAd and showAdmobAd when they put an ad on screen.
     */
    public boolean adShown = false;

    /**
     * Callback for the end of a dismiss animation; this class always passes false for isFromClick.
     */
    interface OnSplashFinishListener {
        void onFinish(boolean isFromClick);
    }
}
