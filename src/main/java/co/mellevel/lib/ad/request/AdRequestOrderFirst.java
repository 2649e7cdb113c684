/*
 * Runs a waterfall over a list of ads in list order until one succeeds. Each step delivers a ready
 * cached ad, delivers the ad itself if ready, or else reloads it with the shared mBaseAdListener.
 * A load error moves the step to the next ad. The first success goes once to the AdLoaderListener,
 * may auto-show an interstitial-style ad, and ends the request. When the last ad fails, a no-ad
 * stat is sent and every collected error is reported together. cancelRequest makes every later
 * callback return early.
 */
package co.mellevel.lib.ad.request;

import android.content.Context;

import co.mellevel.lib.ad.AdLoaderV2;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.BaseAdListener;
import co.mellevel.lib.ad.interstitial.HomeFullAd;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.ad.native_ad.HomeNativeAd;
import co.mellevel.lib.ad.util.LogUtil;

import java.util.ArrayList;

/**
 * split the origin task into sub tasks and complete a sub task one by one for Ads
 * until one of them is completed.
 */
public class AdRequestOrderFirst extends BaseAdRequest {
    private static final String TAG = "AdRequestOrderFirst";

    private final int mAdReturnDelayMills;
    private Context mContext;
    private ArrayList<BaseAd> mAdsList;
    private AdLoaderV2.AdLoaderListener mAdLoaderListener;
    private String mPlacementName;
    private boolean mAutoShowInterstitialAd = false;

    /**
     * Each error is prefixed with a newline, so two failures "A" and "B" are reported as "\nA\nB".
     */
    private StringBuilder mErrorBuilder = new StringBuilder();
    /**
     * Stays -1 until doRequest runs, and then indexes mAdsList.
     */
    private int mCurIndex = -1;
    private boolean mIsFinish = false;
    private boolean mIsCanceled = false;

    /**
     * Set as the listener on each ad that has to be reloaded, and also called directly for ads
     * that are already ready.
     */
    private BaseAdListener mBaseAdListener = new BaseAdListener() {
        //ad onError
        @Override
        public void onAdLoadError(String errorMessage) {
            if (LogUtil.isDebug()) {
                LogUtil.d(TAG, "onError() mCurIndex = " + getCurrentSubTaskIndex() + "/ errorMessage ="
                        + mIsCanceled + "/ errorMessage: " + errorMessage);
            }
            // Errors are recorded even after cancel or finish, because the early return comes
            // afterwards.
            mErrorBuilder.append("\n").append(errorMessage);

            if (mIsCanceled || isFinish()) return;

            // Example: with 3 ads, index 1 advances to 2. At index 2, hasNextSubTask is false and
            // the request fails.
            if (hasNextSubTask()) {
                mCurIndex++;
                retrieveToLoadAd();
            } else {
                AdRequestOrderFirst.sendNoAdStat(mContext, mPlacementName, mAdsList);
                mIsFinish = true;
                //ALL ADs have try but all errors
                if (mAdLoaderListener != null) {
                    mAdLoaderListener.onError(mErrorBuilder.toString());
                    // Cleared so the error reaches the caller only once.
                    mAdLoaderListener = null;
                }
            }
        }

        @Override
        public void onImageLoadError(String imageUrl, String errorMessage) {

        }

        @Override
        public void onClick() {

        }

        @Override
        public void onAdDisplayed() {

        }

        //ad onAdLoaded
        @Override
        public void onLoaded(BaseAd ad) {
            if (LogUtil.isDebug()) {
                LogUtil.d(TAG, "onLoaded() mCurIndex = " + getCurrentSubTaskIndex() + " mIsCanceled = " + mIsCanceled);
            }
            if (mIsCanceled || isFinish()) return;

            // The result goes only to a listener that is still set. Once delivered, the listener
            // is cleared, so a later success cannot reach it again.
            if (mAdLoaderListener != null) {
                mAdLoaderListener.onAdLoaded(ad);
                ad.countShowedTime();
                mAdLoaderListener = null;
            }

            if (ad != null && mAutoShowInterstitialAd) {
                if (LogUtil.isDebug()) {
                    LogUtil.d(TAG, "onLoaded() mAutoShowInterstitialAd = true");
                }

                // Auto-show applies to every non-native ad, and to HomeFullAd even though it is
                // native.
                if (!(ad instanceof BaseNativeAd) || ad instanceof HomeFullAd) {
                    if (LogUtil.isDebug()) {
                        LogUtil.d(TAG, "onLoaded() auto show interstitial ad");
                    }
                    ad.show();
                }
            }

            // The request is marked finished even when no listener received the ad.
            mIsFinish = true;
        }

        //ad onClose
        @Override
        public void onClose() {

        }
    };

    public AdRequestOrderFirst(Context context, ArrayList<BaseAd> adsList, AdLoaderV2.AdLoaderListener adLoaderListener, boolean autoShowInterstitialAd, final int adReturnDelayMills) {
        mContext = context;
        mAdsList = adsList;
        mAdLoaderListener = adLoaderListener;
        mAutoShowInterstitialAd = autoShowInterstitialAd;
        mAdReturnDelayMills = adReturnDelayMills;

        mIsFinish = false;
        mIsCanceled = false;
    }

    @Override
    public void resetAdLoaderListener(AdLoaderV2.AdLoaderListener adLoaderListener) {
        // Lets a caller change who receives the outcome while the request is still pending.
        mAdLoaderListener = adLoaderListener;
    }

    @Override
    public void doRequest() {
        // For an empty or null list, no listener is ever called, so the caller receives neither a
        // result nor an error.
        if (getSubTaskCount() == 0) {
            if (LogUtil.isDebug()) {
                LogUtil.e(TAG, "doRequest() mAdsList is NULL or it's size is ZERO!");
            }
            return;
        }

        mCurIndex = 0;
        retrieveToLoadAd();
    }

    private void retrieveToLoadAd() {
        if (LogUtil.isDebug()) {
            LogUtil.d(TAG, "retrieveToLoadAd() mCurIndex = " + getCurrentSubTaskIndex());
        }
        BaseAd ad = mAdsList.get(getCurrentSubTaskIndex());
        BaseAd cachedAd = ad.getCachedAd();
        if (LogUtil.isDebug()) {
            LogUtil.e(TAG, "retrieveToLoadAd() cachedAd =" + cachedAd);
        }
        // A ready cached ad takes priority and is delivered synchronously through the shared
        // listener.
        if (cachedAd != null && cachedAd.isReadyToShow()) {
            mBaseAdListener.onLoaded(cachedAd);
            if (LogUtil.isDebug()) {
                LogUtil.e(TAG, "retrieveToLoadAd() isCacheShowedTimesValid =" + cachedAd.isCacheShowedTimesValid());
            }
            // When the cached ad's showed-time count is no longer valid, the cache is refreshed
            // through the original ad, not the cached one.
            if (!cachedAd.isCacheShowedTimesValid() && cachedAd.isAutoReload()) {
                if (LogUtil.isDebug()) {
                    LogUtil.e(TAG, "retrieveToLoadAd() cachedAd reloadToCache()");
                }

                ad.reloadToCache();
            }
        } else if (ad.isReadyToShow()) {
            mBaseAdListener.onLoaded(ad);
            if (!ad.isCacheShowedTimesValid() && ad.isAutoReload()) {
                if (LogUtil.isDebug()) {
                    LogUtil.e(TAG, "doRequest() ad reloadToCache()");
                }
                ad.reloadToCache();
            }
        } else {
            // HomeNativeAd's return delay is set to -1 before every reload in this waterfall.
            if (ad instanceof HomeNativeAd) {
                ((HomeNativeAd) ad).setHomeAdReturnDelayMills(-1L);
            }
            // The listener must be set before reload so that the asynchronous result comes back
            // into this waterfall.
            ad.setAdListener(mBaseAdListener);
            ad.reload();
        }
    }

    @Override
    public int getSubTaskCount() {
        // A null list counts as zero sub tasks.
        int count = (mAdsList == null) ? 0 : mAdsList.size();
        if (LogUtil.isDebug()) {
            LogUtil.d(TAG, "getSubTaskCount() count =" + count + " placement =" + mPlacementName);
        }
        return count;
    }

    @Override
    public boolean hasNextSubTask() {
        boolean hasNext = getCurrentSubTaskIndex() < getSubTaskCount() - 1;
        if (LogUtil.isDebug()) {
            LogUtil.d(TAG, "hasNextSubTask() hasNext =" + hasNext);
        }
        return hasNext;
    }

    @Override
    public int getCurrentSubTaskIndex() {
        if (LogUtil.isDebug()) {
            LogUtil.d(TAG, "getCurrentSubTaskIndex() mCurIndex =" + mCurIndex);
        }

        return mCurIndex;
    }

    @Override
    public void setPlacementName(String placementName) {
        mPlacementName = placementName;
    }

    @Override
    public boolean isFinish() {
        return mIsFinish;
    }

    @Override
    public void cancelRequest() {
        // The listener is not notified of a cancel, and results that arrive afterwards are
        // ignored.
        mIsFinish = true;
        mIsCanceled = true;
    }
}
