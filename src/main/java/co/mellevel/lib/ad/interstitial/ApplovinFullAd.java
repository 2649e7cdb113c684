/*
 * Wraps an AppLovin interstitial in the BaseAd contract. load asks the AppLovin ad service for the
 * next interstitial, and the load listener stores the ad it receives. show renders that ad once
 * through a dialog and then drops it, so each loaded ad is shown at most once. Click and display
 * listeners attached in init forward events to the BaseAd listener and toggle
 * AdSdkManager.sFullAdShowing. reloadToCache loads a separate instance and hands it to setCacheAd
 * on success.
 */
package co.mellevel.lib.ad.interstitial;

import android.content.Context;

import co.mellevel.lib.ad.AdSdkManager;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.BaseAdListener;
import co.mellevel.lib.ad.util.LogUtil;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

public class ApplovinFullAd extends BaseAd {
    private String mAdId;
    /**
     * The ad waiting to be shown; null before a load succeeds and null again once show hands it to
     * the dialog.
     */
    private AppLovinAd mAppLovinAd;
    private AppLovinInterstitialAdDialog mAppLovinInterstitialAd;
    private AppLovinSdkSettings mAppLovinSdkSettings;
    private AppLovinAdService mAppLovinAdService;
    /**
     * True from load() until adReceived or failedToReceiveAd runs.
     */
    private boolean isLoading = false;
    private static final int APPLOVIN_FULL_MAX_CACHE_SHOW_TIMES = 1;
    private AppLovinAdLoadListener mAppLovinAdLoadListener = new AppLovinAdLoadListener() {
        @Override
        public void adReceived(AppLovinAd appLovinAd) {
            LogUtil.e("AppLovinAd", "AppLovinAd adReceived: " + appLovinAd.toString());
            mAppLovinAd = appLovinAd;
            isLoading = false;
            resetShowedTime();
            mLoadedTimeStamp = System.currentTimeMillis();
            if (adListener != null) {
                adListener.onLoaded(ApplovinFullAd.this);
                // Cleared once the result is delivered, so a listener is told of one load outcome
                // only. Later display, click and close events go only to a listener set
                // afterwards.
                adListener = null;
            }
            // Sent after the listener call and measured from the startLoadTimeStamp set in load().
            ApplovinFullAd.this.onLoadedStat(ApplovinFullAd.this, System.currentTimeMillis() - startLoadTimeStamp);
        }

        @Override
        public void failedToReceiveAd(int errorCode) {
            LogUtil.e("AppLovinAd", "AppLovinAd failedToReceiveAd errorCode: " + errorCode);
            isLoading = false;
            if (adListener != null) {
                adListener.onAdLoadError("AppLovinAd failedToReceiveAd errorCode: " + errorCode);
                adListener = null;
            }
        }
    };

    /**
     * Playback callbacks only log and do not affect state or listeners.
     */
    private AppLovinAdVideoPlaybackListener mAppLovinAdVideoPlaybackListener = new AppLovinAdVideoPlaybackListener() {
        @Override
        public void videoPlaybackBegan(AppLovinAd appLovinAd) {
            LogUtil.e("AppLovinAd", "AppLovinAd  videoPlaybackBegan()");
        }

        @Override
        public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched) {
            LogUtil.e("AppLovinAd", "AppLovinAd  videoPlaybackEnded()");
        }
    };

    private AppLovinAdClickListener mAppLovinAdClickListener = new AppLovinAdClickListener() {
        @Override
        public void adClicked(AppLovinAd appLovinAd) {
            LogUtil.e("AppLovinAd", "AppLovinAd  adClicked()");
            if (adListener != null) {
                adListener.onClick();
            }
        }
    };

    AppLovinAdDisplayListener mAppLovinAdDisplayListener = new AppLovinAdDisplayListener() {
        @Override
        public void adDisplayed(AppLovinAd appLovinAd) {
            LogUtil.e("AppLovinAd", "AppLovinAd  adDisplayed()");
            onAdDisplayedStat(ApplovinFullAd.this);
            if (adListener != null) {
                adListener.onAdDisplayed();
            }
            // Set after the listener runs; adHidden clears it again when the dialog closes.
            AdSdkManager.sFullAdShowing = true;
        }

        @Override
        public void adHidden(AppLovinAd appLovinAd) {
            LogUtil.e("AppLovinAd", "AppLovinAd  adHidden()");
            if (adListener != null) {
                adListener.onClose();
            }
            AdSdkManager.sFullAdShowing = false;
        }
    };

    public ApplovinFullAd(Context context, String adId) {
        this.context = context;
        this.mAdId = adId;
        init();
    }

    private void init() {
        // Uses the shared AppLovinSdk instance. The listeners are fields, so any dialog built here
        // gets the same callbacks.
        mAppLovinInterstitialAd = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(context), context);
        mAppLovinInterstitialAd.setAdClickListener(mAppLovinAdClickListener);
        mAppLovinInterstitialAd.setAdDisplayListener(mAppLovinAdDisplayListener);
        mAppLovinInterstitialAd.setAdVideoPlaybackListener(mAppLovinAdVideoPlaybackListener);
        // Settings come from the shared SDK instance: test ads and verbose logging are turned off
        // and ads play muted. The ad service is then taken from the instance obtained with these
        // settings.
        mAppLovinSdkSettings = AppLovinSdk.getInstance(context).getSettings();
        mAppLovinSdkSettings.setTestAdsEnabled(false);
        mAppLovinSdkSettings.setVerboseLogging(false);
        mAppLovinSdkSettings.setMuted(true);
        mAppLovinAdService = AppLovinSdk.getInstance(mAppLovinSdkSettings, context).getAdService();
    }

    @Override
    public String getPlatform() {
        return "full_applovin";
    }

    @Override
    public String getAdId() {
        return mAdId;
    }

    @Override
    public void load() {

        LogUtil.e("AppLovinAd", "AppLovinAd  loadNext()");
        startLoadTimeStamp = System.currentTimeMillis();
        // The request runs asynchronously, and its result arrives through mAppLovinAdLoadListener.
        mAppLovinAdService.loadNextAd(AppLovinAdSize.INTERSTITIAL, mAppLovinAdLoadListener);
        isLoading = true;
    }

    /**
     * 不允许修改
     *
     * @param maxCacheShowTimes
     */
    @Override
    public void setMaxCacheShowTimes(int maxCacheShowTimes) {
        // The argument is ignored and the cap is fixed at 1.
        super.setMaxCacheShowTimes(APPLOVIN_FULL_MAX_CACHE_SHOW_TIMES);
    }

    @Override
    public boolean show() {
        boolean isSucc = false;
        if (mAppLovinAd != null && mAppLovinAd.getSize() == AppLovinAdSize.INTERSTITIAL) {
            mAppLovinInterstitialAd.showAndRender(mAppLovinAd, getAdId());
            // Clearing the ad makes isLoaded false, so a second show returns false until the next
            // load succeeds.
            mAppLovinAd = null;
            isSucc = true;
        }
        return isSucc;
    }

    @Override
    public boolean isLoaded() {
        return mAppLovinAd != null && mAppLovinAd.getSize() == AppLovinAdSize.INTERSTITIAL;
    }

    @Override
    public boolean isLoading() {
        return isLoading;
    }

    @Override
    public void reload() {
        // Unlike AdmobFullAd.reload, this keeps the existing dialog and skips the request while
        // one is already in flight.
        if (!isLoading()) {
            load();
        }
    }

    @Override
    public void reloadToCache() {
        LogUtil.e("AppLovinAd", "reloadToCache()");
        // A separate instance with its own dialog. Only its onLoaded matters: it passes the loaded
        // instance to setCacheAd.
        final ApplovinFullAd applovinFullAd = new ApplovinFullAd(context, mAdId);
        applovinFullAd.setAdListener(new BaseAdListener() {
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
        applovinFullAd.load();
    }
}
