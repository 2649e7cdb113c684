/*
 * Wraps an AdMob interstitial in the BaseAd contract. load sends a request and reports statistics,
 * while an inner listener turns AdMob callbacks into BaseAd stats, listener calls and shared
 * state. Opening the ad mutes the device and sets AdSdkManager.sFullAdShowing; closing restores
 * the volume and clears the flag. reload rebuilds the InterstitialAd before loading again.
 * reloadToCache loads a fresh instance and hands it to setCacheAd when it succeeds.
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

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;

public class AdmobFullAd extends BaseAd {
    private static String TAG = "AdmobFullAd";
    private InterstitialAd admobFullAd;
    /**
     * Each loaded interstitial may be shown at most this many times from cache;
     * setMaxCacheShowTimes always forces this value.
     */
    public static final int ADMOB_FULL_MAX_CACHE_SHOW_TIMES = 1;
    private String adId;
    /**
     * True from load() until AdMob reports loaded or failed, or until loadAd throws an Exception.
     */
    private boolean loading = false;
    /**
     * Reset to 0 on each successful load and logged on each failure.
     */
    private int retryCount = 0;

    public AdmobFullAd(Context context, String adId) {
        this.context = context;
        this.adId = adId;
        init();
    }

    private void init() {
        // reload calls this to replace the old instance and its loaded state before requesting
        // again.
        admobFullAd = new InterstitialAd(context);
        admobFullAd.setAdUnitId(adId);
        admobFullAd.setAdListener(new AdmobAdListener());
        loading = false;
    }

    @Override
    public String getPlatform() {
        return "full_admob";
    }

    @Override
    public String getAdId() {
        return adId;
    }

    @Override
    public void load() {
        if (LogUtil.isDebug()) {
            LogUtil.d(TAG, "load()");
        }
        try {
            // Set before loadAd, so isLoading already reports true while the request is in flight.
            loading = true;
            AdRequest adRequest = new AdRequest.Builder().build();
            admobFullAd.loadAd(adRequest);
            // Read by onAdLoaded to report how long the load took.
            startLoadTimeStamp = System.currentTimeMillis();
            Util.statAd(context, "sdk100_load_", getPlacementName(), getPlatform());
            HashMap<String, String> params = new HashMap<>();
            params.put("country", Util.getCountryCode(context));
            StatAgent.onEvent(context, "sdk100_ad_user", params);
            Util.reportAdLoadStat(context);
        } catch (java.lang.Exception e) {
            // An exception is reported as a stat event only when it carries a message; either way
            // the flag is cleared so isLoading does not stay true.
            if (!TextUtils.isEmpty(e.getMessage())) {
                StatAgent.onEvent(context, "sdk100_admob_full_ad_load_exception", e.getMessage());
            }
            loading = false;
        } catch (ExceptionInInitializerError e) {
            e.printStackTrace();
        }

    }

    /**
     * 不允许修改
     *
     * @param maxCacheShowTimes
     */
    @Override
    public void setMaxCacheShowTimes(int maxCacheShowTimes) {
        // The argument is ignored and the cap is fixed at 1.
        super.setMaxCacheShowTimes(ADMOB_FULL_MAX_CACHE_SHOW_TIMES);
    }

    @Override
    public boolean show() {
        boolean result = false;
        // Returns false without showing when no ad is ready.
        if (admobFullAd != null && admobFullAd.isLoaded()) {
            admobFullAd.show();
            result = true;
        }
        return result;
    }

    @Override
    public boolean isLoaded() {
        return ((admobFullAd != null) && admobFullAd.isLoaded());
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void reload() {
        // A fresh InterstitialAd is built, which drops any ad the old one had loaded, and then a
        // new request is sent.
        init();
        load();
    }

    @Override
    public void reloadToCache() {
        // The local shadows the field. The new instance keeps this object's ad unit and
        // auto-reload setting, and only its success matters: onLoaded passes it to setCacheAd, and
        // every other callback is empty.
        AdmobFullAd admobFullAd = new AdmobFullAd(context, adId);
        admobFullAd.setAutoReload(isAutoReload());
        admobFullAd.setAdListener(new BaseAdListener() {
            @Override
            public void onAdLoadError(String errorMessage) {

            }

            @Override
            public void onLoaded(BaseAd ad) {
                setCacheAd(ad);
            }

            @Override
            public void onClick() {

            }

            @Override
            public void onClose() {

            }

            @Override
            public void onAdDisplayed() {

            }

            @Override
            public void onImageLoadError(String imageUrl, String errorMessage) {

            }
        });
        admobFullAd.load();
    }

    private class AdmobAdListener extends AdListener {

        @Override
        public void onAdClosed() {
            if (LogUtil.isDebug()) {
                LogUtil.d(TAG, "AdmobFullAd onAdClosed()");
            }
            // Undoes the mute from onAdOpened, then clears the global flag so other code sees that
            // no full-screen ad is up.
            AudioVolumeManager.getInstance(context).restoreVolume();
            AdSdkManager.sFullAdShowing = false;
            onCloseStat(AdmobFullAd.this);
            if (adListener != null) {
                adListener.onClose();
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            AdmobFullAd.this.onLoadErrorStat(AdmobFullAd.this, errorCode);
            if (LogUtil.isDebug()) {
                LogUtil.d(TAG, "onAdFailedToLoad() retryCount = " + retryCount);
            }

            loading = false;
            if (adListener != null) {
                adListener.onAdLoadError("AdmobFullAd onAdFailedToLoad errorCode: " + errorCode);
            }
        }

        @Override
        public void onAdLeftApplication() {
            if (LogUtil.isDebug()) {
                LogUtil.d(TAG, "AdmobFullAd onAdLeftApplication()");
            }
            // AdMob reports a click-through as leaving the app, so this callback counts as a
            // click.
            onClickStat(AdmobFullAd.this);
            if (adListener != null) {
                adListener.onClick();
            }
        }

        @Override
        public void onAdLoaded() {
            if (LogUtil.isDebug()) {
                LogUtil.d(TAG, "AdmobFullAd onAdLoaded()");
            }
            // Load duration: a load started at 1000 ms and finished at 3500 ms reports 2500.
            onLoadedStat(AdmobFullAd.this, System.currentTimeMillis() - startLoadTimeStamp);
            retryCount = 0;
            loading = false;
            resetShowedTime();
            if (adListener != null) {
                adListener.onLoaded(AdmobFullAd.this);
            }
            // Set after the listener has run, so a listener that reads this field still sees the
            // previous load time.
            mLoadedTimeStamp = System.currentTimeMillis();
        }

        @Override
        public void onAdOpened() {
            if (LogUtil.isDebug()) {
                LogUtil.d(TAG, "AdmobFullAd onAdOpened()");
            }
            AdSdkManager.sFullAdShowing = true;
            // Saves the current volume before muting so onAdClosed can restore it.
            AudioVolumeManager.getInstance(context).saveInitialVolumeAndMute();
            onAdDisplayedStat(AdmobFullAd.this);
            if (adListener != null) {
                adListener.onAdDisplayed();
            }
        }
    }
}
