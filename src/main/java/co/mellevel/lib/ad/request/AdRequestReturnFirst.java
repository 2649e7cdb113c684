/*
 * Loads a list of ad sources in priority order and hands the first usable ad to an
 * AdLoaderV2.AdLoaderListener. doRequest walks the list, returns the first ready ad or its ready
 * cached copy, and starts loading every earlier source that is not ready. Each result passes
 * through mBaseAdListener, which keeps the first ad, reports the collected errors once every
 * source has failed, and can show the ad right away. When a return delay is set, a Handler
 * runnable returns whatever is ready once the delay ends. cancelRequest stops all later callbacks.
 */
package co.mellevel.lib.ad.request;

import android.content.Context;
import android.os.Handler;

import co.mellevel.lib.ad.AdLoaderV2;
import co.mellevel.lib.ad.AdSdkManager;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.BaseAdListener;
import co.mellevel.lib.ad.interstitial.HomeFullAd;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.ad.native_ad.HomeNativeAd;
import co.mellevel.lib.ad.util.LogUtil;

import java.util.ArrayList;

public class AdRequestReturnFirst extends BaseAdRequest {

    private static final String TAG = "AdRequestReturnFirst";

    private Context mContext;

    /**
     * Priority order: the first entry that is ready wins, and its size is the number of errors
     * needed before the request reports failure.
     */
    private ArrayList<BaseAd> mAdsList;
    private AdLoaderV2.AdLoaderListener mAdLoaderListener;
    private boolean mAutoShowInterstitialAd = false;
    /**
     * A value of zero or below means a loaded ad is returned as soon as it arrives; a positive
     * value holds results back until this many milliseconds after doRequest.
     */
    private int mAdReturnDelayMills = 0;
    private StringBuilder mErrorBuilder = new StringBuilder();
    private String mPlacementName;
    private Handler mHandler;
    /**
     * Once set, onLoaded ignores every further result, so the listener gets at most one ad.
     */
    private boolean mIsFinish = false;
    private boolean mIsCanceled = false;
    /**
     * Counts failures from every source; only the count reaching getSubTaskCount() ends the
     * request with an error.
     */
    private int mErrorReturnCount = 0;

    private long mRequestStartTime = 0;

    public AdRequestReturnFirst(Context context, ArrayList<BaseAd> adsList, AdLoaderV2.AdLoaderListener adLoaderListener, boolean isAutoShowInterstitialAd, int adReturnDelayMills) {
        mContext = context;
        mAdsList = adsList;
        mAdLoaderListener = adLoaderListener;
        mAutoShowInterstitialAd = isAutoShowInterstitialAd;
        mAdReturnDelayMills = adReturnDelayMills;

        mIsFinish = false;
        mIsCanceled = false;
        mErrorReturnCount = 0;
    }

    @Override
    public void resetAdLoaderListener(AdLoaderV2.AdLoaderListener adLoaderListener) {
        mAdLoaderListener = adLoaderListener;
    }

    private boolean needDelayReturn() {
        return mAdReturnDelayMills > 0;
    }

    @Override
    public void doRequest() {
        // onLoaded measures the return delay from this moment, so it must be set before any source
        // can report a load.
        mRequestStartTime = System.currentTimeMillis();
        if (LogUtil.isDebug()) {
            LogUtil.e(TAG, "doRequest() mRequestStartTime =" + mRequestStartTime);
        }
        boolean delayReturn = needDelayReturn();
        if (LogUtil.isDebug()) {
            LogUtil.e(TAG, "doRequest() delayReturn =" + delayReturn);
        }
        if (delayReturn) {
            // new Handler() binds to the calling thread's Looper, so doRequest must run on a
            // thread that has one. The extra 100 ms lets loads that finish just at the deadline
            // report first.
            mHandler = new Handler();
            mHandler.postDelayed(new DelayReturnRunnable(), mAdReturnDelayMills + 100);
        }

        if (getSubTaskCount() == 0 && LogUtil.isDebug()) {
            LogUtil.e(TAG, "doRequest() mAdsList is NULL or it's size is ZERO!");
        }
        // Sources ahead of the first ready one are all loaded in parallel; sources after it are
        // never touched. For example, with [A not ready, B ready, C], A starts loading, B is
        // returned and C is skipped.
        for (final BaseAd ad : mAdsList) {
            BaseAd cachedAd = ad.getCachedAd();
            if (LogUtil.isDebug()) {
                LogUtil.e(TAG, "doRequest() cachedAd =" + cachedAd + " / platform: " + ad.getPlatform());
            }
            // 1. If it exists in the cache.
            if (cachedAd != null && cachedAd.isReadyToShow()) {
                // With a return delay the ready ad is not returned here; DelayReturnRunnable picks
                // it up when the delay ends.
                if (!delayReturn) {
                    returnAdToListener(cachedAd);
                    if (LogUtil.isDebug()) {
                        LogUtil.e(TAG, "doRequest() isCacheShowedTimesValid =" + cachedAd.isCacheShowedTimesValid());
                    }
                    // A cached copy that has used up its allowed show count is refreshed into the
                    // cache for the next request, but only when that ad has auto reload turned on.
                    if (!cachedAd.isCacheShowedTimesValid()) {
                        if (cachedAd.isAutoReload()) {
                            if (LogUtil.isDebug()) {
                                LogUtil.e(TAG, "doRequest() cachedAd reloadToCache()");
                            }
                            ad.reloadToCache();
                        }
                    }
                }
                // Stops the walk, so no lower priority source loads once a cached ad is available.
                break;
            } else {
                // 2. check whether the instance of the Ad is ready to show.
                if (!ad.isReadyToShow()) {
                    // Not ready to show, retrieve to load this Ad
                    retrieveToLoadAd(ad);
                } else {
                    // A live instance that is already ready is returned the same way as a cached
                    // copy, and it can also trigger a cache reload.
                    if (!delayReturn) {
                        returnAdToListener(ad);
                        if (!ad.isCacheShowedTimesValid() && ad.isAutoReload()) {
                            if (LogUtil.isDebug()) {
                                LogUtil.e(TAG, "doRequest() ad reloadToCache()");
                            }
                            ad.reloadToCache();
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Routes the ad through mBaseAdListener, so the same first result and cancel checks as for a
     * fresh load apply. Only HomeNativeAd is held back by the home delay, which is read from the
     * base class.
     */
    private void returnAdToListener(final BaseAd ad) {
        if (ad instanceof HomeNativeAd) {
            long homeAdDelayMills = getHomeAdReturnDelayMills();
            if (LogUtil.isDebug()) {
                LogUtil.d(TAG, "doRequest() in cache, but wait homeAdDelayMills  = " + homeAdDelayMills);
            }
            if (homeAdDelayMills > 0) {
                // mBaseAdListener is read when the runnable runs, so a cancel during the wait sets
                // it to null and the call is skipped.
                AdSdkManager.postDelay(new Runnable() {
                    @Override
                    public void run() {
                        if (mBaseAdListener != null) {
                            mBaseAdListener.onLoaded(ad);
                        }
                    }
                }, homeAdDelayMills);
            } else {
                if (mBaseAdListener != null) {
                    mBaseAdListener.onLoaded(ad);
                }
            }
        } else {
            if (mBaseAdListener != null) {
                mBaseAdListener.onLoaded(ad);
            }
        }

        if (LogUtil.isDebug()) {
            LogUtil.d(TAG, "doRequest() ad is in cache: " + ad.toString());
        }
    }

    /**
     * A HomeNativeAd also gets the home delay, and every source reports back to mBaseAdListener.
     */
    private void retrieveToLoadAd(BaseAd ad) {
        if (LogUtil.isDebug()) {
            LogUtil.d(TAG, "retrieveToLoadAd() ad: " + ad.toString());
        }
        if (ad instanceof HomeNativeAd) {
            ((HomeNativeAd) ad).setHomeAdReturnDelayMills(getHomeAdReturnDelayMills());
        }
        ad.setAdListener(mBaseAdListener);
        // The result arrives later through onLoaded or onAdLoadError.
        ad.reload();
    }

    /**
     * feedback listener of request an ad
     */
    private BaseAdListener mBaseAdListener = new BaseAdListener() {
        // Sources keep this listener object even after cancelRequest clears the field, so the
        // cancel and finish checks below are what stop late results.
        @Override
        public void onLoaded(final BaseAd ad) {
            if (LogUtil.isDebug()) {
                LogUtil.d(TAG, "onLoaded() mCurIndex = " + getCurrentSubTaskIndex() + " mIsCanceled = " + mIsCanceled + " / isFinish =" + isFinish() + " / mPlacementName =" + mPlacementName + " / class = " + ad.getClass());
            }
            if (mIsCanceled || isFinish()) {
                return;
            }
            boolean needDelay = needDelayReturn();
            boolean isTimesUp = false;
            // Example with a 3000 ms delay: a load that arrives at 1200 ms only waits here, and
            // DelayReturnRunnable returns it at about 3100 ms. A load that arrives at 3500 ms is
            // returned straight away. With no delay the elapsed time is always at least 0, so this
            // is always true.
            if (System.currentTimeMillis() - mRequestStartTime >= mAdReturnDelayMills) {
                isTimesUp = true;
            }
            if (LogUtil.isDebug()) {
                LogUtil.d(TAG, "onLoaded() needDelayReturn = " + needDelay + " isTimeUp = " + isTimesUp);
            }

            // if need to delay returning, and the time is not up yet, do not do anything.
            if (needDelay && !isTimesUp) {
                if (LogUtil.isDebug()) {
                    LogUtil.d(TAG, "onLoaded() time is Not up, Wait...");
                }
            } else {
                // Set before the listener call, so a result that arrives during the callback is
                // ignored.
                mIsFinish = true;
                if (LogUtil.isDebug()) {
                    LogUtil.d(TAG, "onLoaded() mAdLoaderListener = " + mAdLoaderListener);
                }
                if (mAdLoaderListener != null) {
                    mAdLoaderListener.onAdLoaded(ad);
                    ad.countShowedTime();
                    // Cleared so the caller gets only one onAdLoaded or onError.
                    mAdLoaderListener = null;
                }
                if (ad == null || !mAutoShowInterstitialAd) return;
                if (LogUtil.isDebug()) {
                    LogUtil.d(TAG, "onLoaded() mAutoShowInterstitialAd = true");
                }
                // Auto show only applies to ads that are not native, except HomeFullAd, which is
                // shown even though it is native.
                if (ad instanceof BaseNativeAd && !(ad instanceof HomeFullAd)) return;
                if (LogUtil.isDebug()) {
                    LogUtil.d(TAG, "onLoaded() auto show interstitial ad");
                }
                ad.show();
            }
        }

        // Errors build up as text with a newline before each one, so three failures give
        // "\nerr1\nerr2\nerr3". After a cancel the error only marks the request finished and
        // nothing is reported.
        @Override
        public void onAdLoadError(String error) {
            if (LogUtil.isDebug()) {
                LogUtil.d(TAG, "onAdLoadError() mCurIndex = " + getCurrentSubTaskIndex() + "/ errorMessage =" + mIsCanceled + "/ errorMessage: " + error + " /placement =" + mPlacementName);
            }
            mErrorBuilder.append("\n").append(error);
            mErrorReturnCount += 1;
            if (LogUtil.isDebug()) {
                LogUtil.d(TAG, "onAdLoadError() mErrorReturnCount = " + mErrorReturnCount);
            }
            if (mIsCanceled) {
                mIsFinish = true;
            } else if (mErrorReturnCount == getSubTaskCount()) {
                mIsFinish = true;
                if (mAdLoaderListener != null) {
                    mAdLoaderListener.onError(mErrorBuilder.toString());
                    mAdLoaderListener = null;
                }
                // The no ad statistic uses the placement name of the first source for the whole
                // list.
                sendNoAdStat(mContext, mAdsList.get(0).getPlacementName(), mAdsList);

            }
        }

        @Override
        public void onImageLoadError(String url, String error) {
            if (LogUtil.isDebug()) {
                LogUtil.d(TAG, "onImageLoadError() url = " + url + "/ errorMessage =" + error);
            }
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
    };

    @Override
    public int getSubTaskCount() {
        // A null list counts as zero sources, which doRequest logs.
        int count = mAdsList == null ? 0 : mAdsList.size();
        if (LogUtil.isDebug()) {
            LogUtil.d(TAG, "getSubTaskCount() count =" + count + " placement =" + mPlacementName);
        }
        return count;
    }

    @Override
    public boolean hasNextSubTask() {
        // The current index is always 0, so this is true whenever more than one source exists.
        // With 3 sources it gives 0 < 2, which is true.
        boolean hasNext = getCurrentSubTaskIndex() < getSubTaskCount() - 1;
        if (LogUtil.isDebug()) {
            LogUtil.d(TAG, "hasNextSubTask() hasNext =" + hasNext);
        }
        return hasNext;
    }

    @Override
    protected int getCurrentSubTaskIndex() {
        return 0;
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
        // Clears both listeners and the pending delayed return. Sources already loading still call
        // back, but onLoaded returns early because of the flags set here.
        mIsFinish = true;
        mIsCanceled = true;
        mAdLoaderListener = null;
        mBaseAdListener = null;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    /**
     * Runs on mHandler's thread once the delay plus 100 ms has passed, unless cancelRequest has
     * removed it.
     */
    private class DelayReturnRunnable implements Runnable {
        @Override
        public void run() {
            if (LogUtil.isDebug()) {
                LogUtil.e(TAG, "DelayReturnRunnable run()");
            }
            // Picks the first ready ad in list order, its ready cached copy first as doRequest
            // does, and routes it through onLoaded, which still applies the finish and cancel
            // checks. If none is ready nothing happens here; a later load then arrives after the
            // delay and is returned directly.
            for (int index = 0; index < mAdsList.size(); index++) {
                final BaseAd cachedAd = mAdsList.get(index).getCachedAd();
                final BaseAd ad = cachedAd != null && cachedAd.isReadyToShow() ? cachedAd : mAdsList.get(index);
                if (ad.isReadyToShow()) {
                    if (LogUtil.isDebug()) {
                        LogUtil.e(TAG, "DelayReturnRunnable isReadyToShow = " + ad.toString() + " \uff0findex =" + index);
                    }
                    // return the ad via the ad listener
                    if (mBaseAdListener != null) {
                        mBaseAdListener.onLoaded(ad);
                    }
                    break;
                }
            }
        }
    }

}
