/*
 * Abstract base for a single ad unit: subclasses supply platform-specific loading and showing,
 * while this class keeps the cache bookkeeping and sends stats. isReadyToShow combines three
 * checks: the minutes since mLoadedTimeStamp, the subclass's isLoaded, and a show counter measured
 * against a maximum. Callers raise the counter with countShowedTime after each real display and
 * clear it with resetShowedTime. The on*Stat helpers report events through Util.statAd, tagged
 * with the placement name and platform. onLoadedStat also adds a load-time bucket for a fixed set
 * of countries. The fields are plain and unsynchronized.
 */
package co.mellevel.lib.ad.base;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.interstitial.AdmobFullAd;
import co.mellevel.lib.ad.util.LogUtil;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseAd {
    /**
     * The product 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes; it fits in an int before
     * being widened to long.
     */
    protected static final long FB_CACHE_EXPIRATION = 30 * 60 * 1000;
    // 默认广告缓存2次展示时间
    protected static final int AD_CACHE_SHOW_TIME_DEFAULT = 2;
    // 广告缓存时长，以分钟为单位
    private int mCacheMinute = 0;
    // 广告加载成功到缓存准备好的时间戳
    public long mLoadedTimeStamp = 0;
    // 广告允许缓存的展示次数
    private int mMaxCacheShowTimes = AD_CACHE_SHOW_TIME_DEFAULT;
    // 当前缓存已展示的次数，每弹出广告加一次
    private int mShowedTime = 0;
    private String placementName;
    protected Context context;
    protected long startLoadTimeStamp;
    private boolean mIsAutoReload;
    public BaseAdListener adListener;

    public String getPlacementName() {
        return placementName;
    }

    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    /**
     * 获取缓存时长
     */
    public long getCachePeriodInMills() {
        // 分钟 to 毫秒
        return mCacheMinute * 60 * 1000L;
    }

    /**
     * 设置缓存时长
     * @param cachePeriodInMinute 缓存时长（分钟）
     */
    public void setCachePeriodInMinute(int cachePeriodInMinute) {
        this.mCacheMinute = cachePeriodInMinute;
    }

    /**
     * 获取缓存广告
     */
    public BaseAd getCachedAd() {
        // Returns the separate reference stored by setCacheAd, which is null until a subclass sets
        // it.
        return mCacheAd;
    }
    private BaseAd mCacheAd;

    protected void setCacheAd(BaseAd cachedAd) {
        mCacheAd = cachedAd;
    }

    public boolean isAutoReload() {
        return mIsAutoReload;
    }

    public void setAutoReload(boolean autoLoad) {
        this.mIsAutoReload = autoLoad;
    }

    /**
     * The platform string tags every stat here and prefixes the country key in onLoadedStat.
     */
    public abstract String getPlatform();

    public abstract boolean isLoaded();

    public abstract boolean isLoading();

    public abstract boolean show();

    public abstract void load();

    public abstract void reload();

    public abstract void reloadToCache();

    public abstract String getAdId();

    public BaseAdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(BaseAdListener listener) {
        adListener = listener;
    }

    /**
     * The ad argument supplies the placement and platform tags, while context always comes from
     * this instance.
     */
    protected void onCloseStat(BaseAd ad) {
        Util.statAd(context, StatName.SDK100_AD_CLOSE, ad.placementName, ad.getPlatform());
    }

    protected void onClickStat(BaseAd ad) {
        Util.statAd(context, StatName.SDK100_AD_CLICK, ad.placementName, ad.getPlatform());
    }

    /**
     * An elapsedTime of -1 skips timing, so a null map is passed; the timing map is built only for
     * the listed countries, or for "IR" when this is an AdmobFullAd. For example, "US" with 2500
     * ms gives {platform + "/US": "<=3s"}.
     */
    protected void onLoadedStat(BaseAd ad, long elapsedTime) {
        Map<String, String> map = null;
        if (elapsedTime != -1) {
            final String[] timedCountries = new String[]{
                    "SA",
                    "US",
                    "UA",
                    "IN",
                    "ID",
                    "AE",
                    "TR",
                    "MY"
            };
            String currentCountry = Util.getCountryCode(context);
            boolean needStat = TextUtils.equals(currentCountry, "IR") && this instanceof AdmobFullAd;
            if (!needStat) {
                for (String country : timedCountries) {
                    if (TextUtils.equals(country, currentCountry)) {
                        needStat = true;
                        break;
                    }
                }
            }
            if (needStat) {
                map = new HashMap<>();
                if (TextUtils.equals(currentCountry, "IR") && this instanceof AdmobFullAd) {
                    map.put(getPlatform() + "/IR", formatUsedTime(elapsedTime));
                } else {
                    map.put(getPlatform() + "/" + currentCountry, formatUsedTime(elapsedTime));
                }
            }
        }
        // Reported on every load, whether or not timing was recorded.
        Util.reportAdLoadedStat(context);
        // 统计广告加载成功
        Util.statAd(context, StatName.SDK100_AD_LOADED, ad.placementName, ad.getPlatform(), map);
    }

    /**
     * Buckets include their upper bound: 1000 gives "<=1s", 1001 gives "<=2s", 4500 gives "<=6s",
     * 9001 gives ">9s", and any value of 0 or below falls into "<=1s".
     */
    private String formatUsedTime(long elapsedTime) {
        if (elapsedTime <= 1000) {
            // 1秒以内
            return "<=1s";
        } else if (elapsedTime <= 2000) {
            // 2秒以内
            return "<=2s";
        } else if (elapsedTime <= 3000) {
            // 3秒以内
            return "<=3s";
        } else if (elapsedTime <= 4000) {
            // 4秒以内
            return "<=4s";
        } else if (elapsedTime <= 6000) {
            // 6秒以内
            return "<=6s";
        } else if (elapsedTime <= 9000) {
            // 9秒以内
            return "<=9s";
        }
        return ">9s";
    }

    protected void onLoadErrorStat(BaseAd ad, int errorCode) {
        Util.statAd(context, StatName.SDK100_AD_LOAD_FAILED, ad.placementName, ad.getPlatform(), errorCode);
    }

    protected void onAdDisplayedStat(BaseAd ad) {
        // Sends an overall show count with no placement, then the per-placement show event.
        StatAgent.onEvent(context, StatName.SDK100_AD_SHOW_ALL);
        Util.statAd(context, StatName.SDK100_AD_SHOW, ad.placementName, ad.getPlatform());
    }

    /**
     * 判断缓存广告是否失效
     * @return true 缓存已过期，false 缓存仍可以被重用
     */
    public boolean isAdCachedExpired() {
        // Expiry is checked only when both the period and the timestamp are positive, and the
        // comparison is strict: with 30 minutes, a load 30 minutes ago exactly is still valid,
        // while one 31 minutes ago is expired.
        long timeExpiration = getCachePeriodInMills();
        if (LogUtil.isDebug()) {
            LogUtil.d("BaseAd", "isAdCachedExpired() timeExpiration: " + timeExpiration + " mLoadedTimeStamp: " + mLoadedTimeStamp);
        }
        if (timeExpiration > 0 && mLoadedTimeStamp > 0) {
            // 设置了缓存时长以及当前是否已有缓存广告时，校验是否过期
            boolean result = System.currentTimeMillis() - mLoadedTimeStamp > timeExpiration;
            if (LogUtil.isDebug()) {
                LogUtil.d("BaseAd", "isAdCachedExpired() result: " + result);
            }
            return result;
        }
        if (LogUtil.isDebug()) {
            LogUtil.d("BaseAd", "isAdCachedExpired() result: " + false);
        }
        return false;
    }

    private String mAdType;

    /**
     * 判断该缓存达到最大展示次数后，该广告不可再用，需要重新load
     * @return true: 展示次数没有达到最大值，继续生效；
     * false: 该缓存多次使用，已一次性用完
     */
    public boolean isCacheShowedTimesValid() {
        // With the default maximum of 2, counts 0 and 1 are valid and count 2 is not.
        boolean result = mShowedTime < getMaxCacheShowTimes();
        if (LogUtil.isDebug()) {
            LogUtil.d(
                    "BaseAd",
                    "isCacheShowedTimesValid() mShowedTime: " + mShowedTime + "／" +
                            "mMaxCacheShowTimes: " + mMaxCacheShowTimes +
                            "/ result: " + result +
                            "/ mAdType: " + mAdType);
        }
        return result;
    }

    public void setMaxCacheShowTimes(int maxCacheShowTimes) {
        if (LogUtil.isDebug()) {
            LogUtil.d("BaseAd", "setMaxCacheShowTimes() mMaxCacheShowTimes: " + maxCacheShowTimes +
                    "/ mAdType: " + mAdType);
        }
        // Zero or negative input is ignored and the previous maximum is kept.
        if (maxCacheShowTimes > 0) {
            this.mMaxCacheShowTimes = maxCacheShowTimes;
        }
    }

    public int getMaxCacheShowTimes() {
        if (LogUtil.isDebug()) {
            LogUtil.d("BaseAd", "getMaxCacheShowTimes() mMaxCacheShowTimes: " + mMaxCacheShowTimes +
                    "/ mAdType: " + mAdType);
        }
        return mMaxCacheShowTimes;
    }

    /**
     * 判断当前广告是否可以马上向用户展示
     * @return 马上展示时，缓存需要一直处于有效期，且缓存数据无误，且缓存展示次数未达到最大值
     */
    public boolean isReadyToShow() {
        // Short-circuits in order, so the subclass's isLoaded is not called once the cache has
        // expired.
        return !isAdCachedExpired() && isLoaded() && isCacheShowedTimesValid();
    }

    /**
     * 展示了一次广告，累积加一，每次有广告实际展示给用户就调用一次该方法
     */
    public void countShowedTime() {
        // The count has no upper clamp; callers must check isCacheShowedTimesValid before showing.
        mShowedTime++;
        if (LogUtil.isDebug()) {
            LogUtil.d("BaseAd", "countAdCacheShowTime() mShowedTime: " + mShowedTime + "/ mAdType: " + mAdType);
        }
    }

    /**
     * 重置当前广告的累计展示次数
     */
    public void resetShowedTime() {
        mShowedTime = 0;
        if (LogUtil.isDebug()) {
            LogUtil.d("BaseAd", "resetShowedTime() mShowedTime: " + mShowedTime + "/ mAdType: " + mAdType);
        }
    }

    @Override
    public String toString() {
        return getPlacementName() + " / "
                + this.getPlatform() + " / "
                + "id=" + getAdId() + " / "
                + "cache_minute=" + mCacheMinute + "／ "
                + "cache_show_time: " + mMaxCacheShowTimes + "/ "
                + "showed_times: " + mShowedTime;
    }

    /**
     * In this class the type is read only by the debug log lines.
     */
    public void setAdType(String adType) {
        mAdType = adType;
    }
}
