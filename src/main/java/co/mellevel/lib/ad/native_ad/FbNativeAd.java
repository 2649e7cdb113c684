/*
 * Wraps a Facebook ads SDK NativeAd behind BaseNativeAd. No SDK object exists until load(), which
 * always goes through reload(). reload() discards any previous NativeAd and builds a new one in
 * init() with the shared listener. It then requests an ad only if the Facebook app was found
 * installed at construction. Listener callbacks clear the loading flag, record statistics, copy
 * the title, body, call to action, image URLs and rating, and forward events to adListener; a
 * cached copy allows one show and expires after FB_CACHE_EXPIRATION.
 */
package co.mellevel.lib.ad.native_ad;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.BaseAdListener;
import co.mellevel.lib.ad.util.LogUtil;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.util.HashMap;
import java.util.List;

public class FbNativeAd extends BaseNativeAd {
    public static final int FACEBOOK_NATIVE_MAX_CACHE_SHOW_TIMES = 1;
    private static final String TAG = "FbNativeAd";
    /**
     * Null from construction until the first load() or reload() calls init().
     */
    private NativeAd fbNativeAd;
    private String adId;
    /**
     * Checked once in the constructor; installing the app later has no effect on this instance.
     */
    private boolean fbInstalled;
    private volatile boolean loading = false;

    /**
     * Does not create the SDK object; that waits for load().
     */
    public FbNativeAd(Context context, String adId) {
        this.context = context;
        this.adId = adId;
        fbInstalled = Util.isFacebookInstalled(context);
    }

    private void init() {
        resetImageState();
        iconBitmap = null;
        imageBitmap = null;
        iconBitmapReadyListener = null;
        imageBitmapReadyListener = null;
        fbNativeAd = new NativeAd(context, adId);
        fbNativeAd.setAdListener(nativeAdListener);
        // Zero means not loaded, which isAdCachedExpired() treats as not expired.
        mLoadedTimeStamp = 0L;
    }

    @Override
    public String getPlatform() {
        return "native_fb";
    }

    @Override
    public String getAdId() {
        return adId;
    }

    @Override
    public void load() {
        if (LogUtil.isDebug()) LogUtil.d(TAG, "load()");
        // Every load discards the current ad and starts a new request.
        reload();
    }

    public NativeAd getFbNativeAd() {
        return fbNativeAd;
    }

    @Override
    public boolean show() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        if (fbNativeAd != null) {
            return fbNativeAd.isAdLoaded();
        }
        return false;
    }

    @Override
    public void setMaxCacheShowTimes(int times) {
        // The argument is ignored, and the limit is always FACEBOOK_NATIVE_MAX_CACHE_SHOW_TIMES,
        // which is 1.
        super.setMaxCacheShowTimes(FACEBOOK_NATIVE_MAX_CACHE_SHOW_TIMES);
    }

    @Override
    public boolean isAdCachedExpired() {
        // For an ad loaded at time T, at T + FB_CACHE_EXPIRATION the difference equals the limit
        // and the ad counts as expired; one millisecond earlier it does not.
        return mLoadedTimeStamp != 0 && (System.currentTimeMillis() - mLoadedTimeStamp >= FB_CACHE_EXPIRATION);
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void registerViewForInteraction(View view) {
        fbNativeAd.registerViewForInteraction(view);
    }

    @Override
    public void registerViewForInteraction(View view, List<View> clickViewList) {
        if (fbNativeAd != null) {
            fbNativeAd.registerViewForInteraction(view, clickViewList);
        }
    }

    @Override
    public void unregisterView() {
        // The listener is cleared only after unregistering, so later SDK callbacks for this ad are
        // not forwarded.
        fbNativeAd.unregisterView();
        adListener = null;
    }

    private AdListener nativeAdListener = new AdListener() {
        @Override
        public void onError(Ad ad, AdError adError) {
            if (LogUtil.isDebug()) LogUtil.d(TAG, "onError()");
            onLoadErrorStat(FbNativeAd.this, adError.getErrorCode());
            loading = false;
            // The listener is kept after an error, so a later reload() on this instance reports to
            // it again.
            if (adListener != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("FbNativeAd onError(): ");
                if (adError != null) {
                    sb.append(adError.getErrorMessage()).append(" error_code: " + adError.getErrorCode());
                }
                adListener.onAdLoadError(sb.toString());
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            if (LogUtil.isDebug()) LogUtil.d(TAG, "onAdLoaded()");
            // Milliseconds since reload() started the request.
            onLoadedStat(FbNativeAd.this, System.currentTimeMillis() - startLoadTimeStamp);
            mLoadedTimeStamp = System.currentTimeMillis();
            resetShowedTime();

            loading = false;

            iconBitmap = null;
            imageBitmap = null;

            loadResources();
            if (adListener != null) {
                adListener.onLoaded(FbNativeAd.this);
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            if (LogUtil.isDebug()) LogUtil.d(TAG, "onAdClicked()");
            onClickStat(FbNativeAd.this);
            // Every click is forwarded, because the listener is not cleared here.
            if (adListener != null) {
                adListener.onClick();
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // Displays are counted when the SDK logs an impression, not when a view is registered.
            if (LogUtil.isDebug()) LogUtil.d(TAG, "onLoggingImpression()");
            // profile statistic
            onAdDisplayedStat(FbNativeAd.this);
        }
    };

    @Override
    public void reload() {
        if (LogUtil.isDebug()) LogUtil.d(TAG, "reload()");
        try {
            // Set before the setup, so isLoading() is true during it; each path below that makes
            // no request resets it.
            loading = true;
            if (fbNativeAd != null) {
                // Detaching the listener from the old object keeps its late callbacks from
                // changing this wrapper's state after init() replaces it.
                fbNativeAd.unregisterView();
                fbNativeAd.setAdListener(null);
            }

            init();

            // The flag stored at construction decides whether any request is made.
            if (fbInstalled) {
                fbNativeAd.loadAd();
                startLoadTimeStamp = System.currentTimeMillis();
                Util.statAd(context, "sdk100_load_", getPlacementName(), getPlatform());
                HashMap<String, String> map = new HashMap<>();
                map.put("country", Util.getCountryCode(context));
                StatAgent.onEvent(context, "sdk100_ad_user", map);
                Util.reportAdLoadStat(context);
            } else {
                // No request is made, so nothing is loading any more.
                loading = false;
                if (adListener != null) {
                    adListener.onAdLoadError("FB app is not installed");
                }
                StatAgent.onEvent(context, "sdk100_ad_fb_not_installed", getPlacementName());
            }
        } catch (Exception e) {
            loading = false;
            if (!TextUtils.isEmpty(e.getMessage())) {
                StatAgent.onEvent(context, "sdk100_fb_native_ad_load_exception", e.getMessage());
            }
            // The request failed, so the caller is told as for an SDK error.
            if (adListener != null) {
                adListener.onAdLoadError("FbNativeAd reload(): " + e);
            }
        }
    }

    @Override
    public void reloadToCache() {
        // A separate instance with the same id. Only success reaches setCacheAd; errors and the
        // other events are ignored.
        FbNativeAd cache = new FbNativeAd(context, adId);
        cache.setAdListener(new BaseAdListener() {
            @Override
            public void onLoaded(BaseAd ad) {
                setCacheAd(ad);
            }

            @Override
            public void onAdLoadError(String error) {
            }

            @Override
            public void onClose() {

            }

            @Override
            public void onClick() {

            }

            @Override
            public void onAdDisplayed() {

            }

            @Override
            public void onImageLoadError(String url, String error) {

            }
        });
        cache.load();
    }

    private void loadResources() {
        if (LogUtil.isDebug()) LogUtil.d(TAG, "loadResources()");
        adTitle = fbNativeAd.getAdTitle();
        adDescription = fbNativeAd.getAdBody();
        callAction = fbNativeAd.getAdCallToAction();
        iconUrl = fbNativeAd.getAdIcon().getUrl();
        imageUrl = fbNativeAd.getAdCoverImage().getUrl();
        // Without a star rating, the rating defaults to 5.0f.
        if (fbNativeAd.getAdStarRating() == null) {
            rating = 5.0f;
        } else {
            rating = (float) fbNativeAd.getAdStarRating().getValue();
        }
    }

}
