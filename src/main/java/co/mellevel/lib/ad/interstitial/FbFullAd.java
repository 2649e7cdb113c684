/*
 * Wraps a Facebook Audience Network interstitial behind the BaseAd contract. The constructor
 * checks once whether the Facebook app is installed and builds the SDK ad with an inner listener.
 * load() requests an ad only when the app is present, and records stats. The inner listener turns
 * SDK callbacks into BaseAdListener calls and keeps the loading flag and load timestamp that
 * isLoading and isAdCachedExpired read. It also toggles a global full-ad-showing flag and mutes
 * the volume around display. reload() rebuilds the SDK object before loading, while reloadToCache
 * loads a separate instance whose loaded ad becomes this one's cache ad.
 */
package co.mellevel.lib.ad.interstitial;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.AdSdkManager;
import co.mellevel.lib.ad.AudioVolumeManager;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.BaseAdListener;
import co.mellevel.lib.ad.util.LogUtil;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.HashMap;

public class FbFullAd extends BaseAd {
    private static final String TAG = "FbFullAd";
    /**
     * Show-count cap for cached ads; setMaxCacheShowTimes always passes this value to the base
     * class.
     */
    public static final int FACEBOOK_FULL_MAX_CACHE_SHOW_TIMES = 1;

    private String adId;
    private InterstitialAd fbFullAd;
    private boolean loading = false;
    /**
     * Read once at construction; when false, load() never requests an ad, so isLoaded stays false
     * for this instance.
     */
    private boolean fbInstalled;

    public FbFullAd(Context context, String adId) {
        this.context = context;
        this.adId = adId;
        this.fbInstalled = Util.isFacebookInstalled(context);
        init();
    }


    /**
     * Creates a fresh SDK ad and clears loading and the load timestamp, so isAdCachedExpired
     * returns false until the next onAdLoaded.
     */
    private void init() {
        fbFullAd = new InterstitialAd(context, adId);
        fbFullAd.setAdListener(new FbAdListener());
        loading = false;
        mLoadedTimeStamp = 0;
    }

    @Override
    public String getPlatform() {
        return "full_fb";
    }

    @Override
    public String getAdId() {
        return adId;
    }

    @Override
    public void load() {
        if (LogUtil.isDebug()) LogUtil.d(TAG, "load() fbInstalled = " + fbInstalled);
        if (fbInstalled) {
            try {
                // Set before loadAd so isLoading reports true while the request is in flight; it
                // is cleared by onAdLoaded, onError or the catch below.
                loading = true;
                fbFullAd.loadAd();
                // onAdLoaded subtracts this from its own time to report the load duration.
                startLoadTimeStamp = System.currentTimeMillis();
                Util.statAd(context, "sdk100_load_", getPlacementName(), getPlatform());
                HashMap<String, String> keyValueData = new HashMap<>();
                keyValueData.put("country", Util.getCountryCode(context));
                StatAgent.onEvent(context, "sdk100_ad_user", keyValueData);
                Util.reportAdLoadStat(context);
            } catch (Exception e) {
                if (!TextUtils.isEmpty(e.getMessage())) {
                    StatAgent.onEvent(context, "sdk100_fb_full_ad_load_exception", e.getMessage());
                }
                loading = false;
            }
        } else {
            // This path only records a stat; no listener callback fires, so a caller waiting for
            // onLoaded or onAdLoadError hears nothing.
            StatAgent.onEvent(context, "sdk100_ad_fb_not_installed", getPlacementName());
        }

    }

    @Override
    public boolean show() {
        if (LogUtil.isDebug()) LogUtil.d(TAG, "show()");
        // Exceptions from the SDK show call are reported and swallowed, and the method returns
        // false.
        if (isLoaded()) {
            try {
                fbFullAd.show();
                return true;
            } catch (Exception e) {
                if (!TextUtils.isEmpty(e.getMessage())) {
                    StatAgent.onEvent(context, "sdk101_fb_full_ad_show_exception", e.getMessage());
                }
            }
        }
        return false;
    }

    @Override
    public boolean isLoaded() {
        return fbFullAd != null && fbFullAd.isAdLoaded();
    }

    @Override
    public void setMaxCacheShowTimes(int maxCacheShowTimes) {
        // The requested value is ignored.
        super.setMaxCacheShowTimes(FACEBOOK_FULL_MAX_CACHE_SHOW_TIMES);
    }

    @Override
    public boolean isAdCachedExpired() {
        // Zero means no ad has loaded since the last init, which counts as not expired.
        if (mLoadedTimeStamp == 0) return false;
        // cached ad expires after 30 minutes
        return System.currentTimeMillis() - mLoadedTimeStamp >= FB_CACHE_EXPIRATION;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void reload() {
        if (LogUtil.isDebug()) LogUtil.d(TAG, "reload()");
        // Replacing the SDK object first means the load starts from a fresh ad rather than the
        // previous one.
        init();
        load();
    }

    @Override
    public void reloadToCache() {
        // This local shadows the field: a separate instance with its own SDK ad, copying the
        // auto-reload setting.
        FbFullAd fbFullAd = new FbFullAd(context, adId);
        fbFullAd.setAutoReload(isAutoReload());
        fbFullAd.setAdListener(new BaseAdListener() {

            @Override
            public void onLoaded(BaseAd ad) {
                // Only success is handled; on a load error setCacheAd is never called.
                FbFullAd.this.setCacheAd(ad);
            }

            @Override
            public void onImageLoadError(String msg, String errorMessage) {

            }

            @Override
            public void onAdLoadError(String msg) {

            }

            @Override
            public void onAdDisplayed() {

            }

            @Override
            public void onClick() {

            }

            @Override
            public void onClose() {

            }
        });
        fbFullAd.load();
    }

    private class FbAdListener implements InterstitialAdListener {

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            if (LogUtil.isDebug()) LogUtil.d(TAG, "FbFullAd onInterstitialDisplayed()");
            if (adListener != null) {
                adListener.onAdDisplayed();
            }
            // Set true here and false in onInterstitialDismissed, paired with saving and muting
            // the volume, then restoring it.
            AdSdkManager.sFullAdShowing = true;
            AudioVolumeManager.getInstance(context).saveInitialVolumeAndMute();
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            if (LogUtil.isDebug()) LogUtil.d(TAG, "FbFullAd onInterstitialDismissed()");
            AdSdkManager.sFullAdShowing = false;
            AudioVolumeManager.getInstance(context).restoreVolume();
            onCloseStat(FbFullAd.this);
            if (adListener != null) {
                adListener.onClose();
            }
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            if (LogUtil.isDebug()) LogUtil.d(TAG, "onError() adError =" + adError.getErrorMessage());
            onLoadErrorStat(FbFullAd.this, adError.getErrorCode());
            // Clears the flag so isLoading reports false after a failed request.
            loading = false;
            if (adListener != null) {
                StringBuilder sb = new StringBuilder("FbFullAd onError(): ");
                if (adError != null) {
                    sb.append(adError.getErrorMessage()).append(" error code: ").append(adError.getErrorCode());
                }
                adListener.onAdLoadError(sb.toString());
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            if (LogUtil.isDebug()) LogUtil.d(TAG, "onAdLoaded()");
            FbFullAd.this.onLoadedStat(FbFullAd.this, System.currentTimeMillis() - startLoadTimeStamp);
            loading = false;
            // A new load resets the show count, which the cap above limits to 1.
            resetShowedTime();
            // Starts the expiry clock: with a load at time t, isAdCachedExpired turns true once
            // now minus t reaches FB_CACHE_EXPIRATION.
            mLoadedTimeStamp = System.currentTimeMillis();
            if (adListener != null) {
                adListener.onLoaded(FbFullAd.this);
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            if (LogUtil.isDebug()) LogUtil.d(TAG, "onAdClicked()");
            onClickStat(FbFullAd.this);
            if (adListener != null) {
                adListener.onClick();
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            //display 的时候回调
            if (LogUtil.isDebug()) LogUtil.d(TAG, "FbFullAd onLoggingImpression()");
            // The impression stat is recorded here, apart from the onAdDisplayed listener call
            // made in onInterstitialDisplayed.
            onAdDisplayedStat(FbFullAd.this);
        }
    }
}
