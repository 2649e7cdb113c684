/*
 * Turns a placement name into its enabled ad list from AdConfigManager, optionally narrowed to one
 * platform, and hands that list to an AdRequestOrderFirst or AdRequestReturnFirst request, which
 * does the loading. The preload methods make the same request with no listener and no auto-show.
 * The cache lookups walk the same list in config order and load nothing.
 */
package co.mellevel.lib.ad;

import android.content.Context;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.config.AdConfigManager;
import co.mellevel.lib.ad.config.AdPlacementAttr;
import co.mellevel.lib.ad.request.AdRequestOrderFirst;
import co.mellevel.lib.ad.request.AdRequestReturnFirst;
import co.mellevel.lib.ad.request.BaseAdRequest;
import co.mellevel.lib.ad.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the screens call: load or preload the ads of a placement from the ad config, and look up an
 * ad that is already loaded. Requests must start on a Looper thread (the main thread).
 */
public class AdLoaderV2 {
    private static final String TAG = "AdLoaderV2";

    /**
     * RETURN_FIRST loads the placement's ads together and hands over the first one ready;
     * ORDER_FIRST tries them one after another in config order.
     */
    public enum LoadStrategy {
        RETURN_FIRST, ORDER_FIRST
    }

    /**
     * Hears once per request: the ad, or the collected errors when every ad failed.
     */
    public interface AdLoaderListener {
        void onAdLoaded(BaseAd ad);

        void onError(String message);
    }

    public static void loadAd(Context context, String placement, LoadStrategy strategy, AdLoaderListener listener, boolean autoShowInterstitial) {
        request(context, placement, null, strategy, listener, autoShowInterstitial, -1);
    }

    /**
     * As loadAd, with a house ad handed over only after homeAdDelayMillis.
     */
    public static void loadAdWithHomeAdDelay(Context context, String placement, LoadStrategy strategy, AdLoaderListener listener,
                                             boolean autoShowInterstitial, long homeAdDelayMillis) {
        request(context, placement, null, strategy, listener, autoShowInterstitial, homeAdDelayMillis);
    }

    public static void preLoadAdReturnFirst(Context context, String placement) {
        request(context, placement, null, LoadStrategy.RETURN_FIRST, null, false, -1);
    }

    /**
     * Loads only the placement's ads of that platform, for example "native_fb".
     */
    public static void preLoadAdReturnFirst(Context context, String placement, String platform) {
        request(context, placement, platform, LoadStrategy.RETURN_FIRST, null, false, -1);
    }

    public static void preLoadAdOrderFirst(Context context, String placement) {
        request(context, placement, null, LoadStrategy.ORDER_FIRST, null, false, -1);
    }

    public static boolean isCachedAdExist(Context context, String placement) {
        return findReadyAd(context, placement, null, null) != null;
    }

    /**
     * As above, leaving out the ads of the given platforms (the house ads, say).
     */
    public static boolean isCachedAdExist(Context context, String placement, String... excludedPlatforms) {
        return findReadyAd(context, placement, null, Arrays.asList(excludedPlatforms)) != null;
    }

    /**
     * The first ad of the placement, in config order, that is ready to show (its reloaded cache
     * copy first); null when none is or the placement is off. Nothing is loaded or counted here.
     */
    public static BaseAd getCachedAd(Context context, String placement) {
        return findReadyAd(context, placement, null, null);
    }

    public static BaseAd getCachedPlatformAd(Context context, String placement, String platform) {
        return findReadyAd(context, placement, platform, null);
    }

    /**
     * The placement when it is configured, enabled and has ads, else null.
     */
    private static AdPlacementAttr getPlacement(Context context, String placement) {
        // An unknown name, a disabled placement and an empty ad list all give null, so callers
        // treat them the same way.
        AdPlacementAttr attr = AdConfigManager.getInstance(context, 0, 0).getAdConfigMap().get(placement);
        if (attr == null || !attr.isEnable() || attr.getAds() == null || attr.getAds().isEmpty()) {
            if (LogUtil.isDebug()) LogUtil.d(TAG, "no ads for placement " + placement + ": " + attr);
            return null;
        }
        return attr;
    }

    private static void request(Context context, String placement, String platform, LoadStrategy strategy,
                                AdLoaderListener listener, boolean autoShowInterstitial, long homeAdDelayMillis) {
        AdPlacementAttr attr = getPlacement(context, placement);
        ArrayList<BaseAd> ads = attr == null ? null : attr.getAds();
        // For example, platform "native_fb" keeps only the native_fb ads of the placement; when
        // none match, ads becomes null and the request fails as if the placement had no ads.
        if (ads != null && platform != null) {
            ArrayList<BaseAd> platformAds = new ArrayList<>();
            for (BaseAd ad : ads) {
                if (platform.equals(ad.getPlatform())) {
                    platformAds.add(ad);
                }
            }
            ads = platformAds.isEmpty() ? null : platformAds;
        }
        if (ads == null) {
            // The error reaches the listener at once, on the caller's thread, before any request
            // exists; a preload has no listener, so its failure goes unheard.
            if (listener != null) {
                listener.onError("no ad configured for " + placement + (platform == null ? "" : " / " + platform));
            }
            return;
        }
        BaseAdRequest request;
        if (strategy == LoadStrategy.ORDER_FIRST) {
            // attr is non-null here, since ads is non-null only when the placement was found.
            request = new AdRequestOrderFirst(context, ads, listener, autoShowInterstitial, attr.getReturnDelayMills());
        } else {
            request = new AdRequestReturnFirst(context, ads, listener, autoShowInterstitial, attr.getReturnDelayMills());
        }
        // The name and the house ad delay are set before doRequest, which starts the loading.
        request.setPlacementName(placement);
        request.setHomeAdReturnDelayMills(homeAdDelayMillis);
        request.doRequest();
    }

    private static BaseAd findReadyAd(Context context, String placement, String platform, List<String> excludedPlatforms) {
        AdPlacementAttr attr = getPlacement(context, placement);
        if (attr == null) {
            return null;
        }
        for (BaseAd ad : attr.getAds()) {
            // A platform given keeps only that platform's ads; excluded platforms are skipped;
            // both may apply together.
            if ((platform != null && !platform.equals(ad.getPlatform()))
                    || (excludedPlatforms != null && excludedPlatforms.contains(ad.getPlatform()))) {
                continue;
            }
            // The first ready ad in config order wins, not the one that loaded first, and each
            // ad's cached copy is tried before the ad itself.
            BaseAd cachedAd = ad.getCachedAd();
            if (cachedAd != null && cachedAd.isReadyToShow()) {
                return cachedAd;
            }
            if (ad.isReadyToShow()) {
                return ad;
            }
        }
        return null;
    }
}
