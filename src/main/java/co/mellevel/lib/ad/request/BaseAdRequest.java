/*
 * Base type for an ad request: subclasses define how sources are loaded, reported, counted and
 * cancelled. The shared sendNoAdStat reports why no ad could be shown, throttled per placement.
 * The home ad delay stored here is read by subclasses, which apply it to HomeNativeAd results.
 */
package co.mellevel.lib.ad.request;

import android.content.Context;

import co.mellevel.lib.ad.AdLoaderV2;
import co.mellevel.lib.ad.base.AdConstant;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseAdRequest {

    /**
     * Shared by all requests; it maps a placement key to the time its last no ad report was sent.
     */
    private static final Map<String, Long> statTimeMap = new HashMap<>();


    public static void sendNoAdStat(Context context, String placementName, ArrayList<BaseAd> adsList) {
        // Locking on the static map keeps concurrent requests from sending the same placement's
        // report twice within one interval.
        synchronized (statTimeMap) {
            Long time = statTimeMap.get(placementName + "_no_ad_show");
            // The first report for a placement always goes out. Later reports are sent only after
            // more than AdConstant.AD_STAT_INTERVAL milliseconds have passed.
            if (time == null || System.currentTimeMillis() - time > AdConstant.AD_STAT_INTERVAL) {
                for (BaseAd ad : adsList) {
                    // One event per source, with reason loading, then cache_expired, then error as
                    // the fallback.
                    if (ad.isLoading()) {
                        Util.statAd(context, "sdk100_no_ad_show_", placementName, ad.getPlatform(), "loading");
                    } else if (ad.isAdCachedExpired()) {
                        Util.statAd(context, "sdk100_no_ad_show_", placementName, ad.getPlatform(), "cache_expired");
                    } else {
                        Util.statAd(context, "sdk100_no_ad_show_", placementName, ad.getPlatform(), "error");
                    }
                }
                statTimeMap.put(placementName + "_no_ad_show", System.currentTimeMillis());
            }
        }
    }


    protected abstract int getSubTaskCount();

    public abstract boolean isFinish();

    protected abstract boolean hasNextSubTask();

    protected abstract int getCurrentSubTaskIndex();

    public abstract void cancelRequest();

    public abstract void doRequest();

    public abstract void resetAdLoaderListener(AdLoaderV2.AdLoaderListener listener);

    public abstract void setPlacementName(String placementName);

    /*-----home ad start-----*/
    // the delay time of returning home ads.
    private long mHomeAdReturnDelayMills = -1;

    // Set the delay time for returning the home ad.
    public void setHomeAdReturnDelayMills(long homeAdReturnDelayMills) {
        mHomeAdReturnDelayMills = homeAdReturnDelayMills;
    }

    // Get the delay time for returning the home ad.
    public long getHomeAdReturnDelayMills() {
        return mHomeAdReturnDelayMills;
    }
    /*-----home ad end-----*/
}
