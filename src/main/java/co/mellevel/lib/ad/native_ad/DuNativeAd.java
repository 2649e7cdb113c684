/*
 * Wraps a native ad from the com.duapps SDK behind the BaseNativeAd interface. The constructor and
 * reload() both build a fresh SDK object through init() and attach one shared listener to it.
 * load() starts the request and sets the loading flag. The listener's callbacks clear that flag,
 * record statistics, copy the title, text, URLs and rating into inherited fields, and forward
 * results to adListener. reloadToCache() loads a second instance and hands a successful load to
 * setCacheAd, while registering views on the SDK object drives display and click tracking.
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

import com.duapps.ad.AdError;
import com.duapps.ad.DuAdListener;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class DuNativeAd extends BaseNativeAd {
    private static final String TAG = "DuNativeAd";
    private static final int DU_AD_CACHE_SIZE = 1;
    /**
     * Stays null if the SDK constructor in init() throws; the public methods then do nothing or
     * report not loaded.
     */
    private com.duapps.ad.DuNativeAd duNativeAd;
    private int pid;
    /**
     * Set once a request has started and cleared by either load callback or by a thrown exception;
     * volatile so reads from another thread see the latest write.
     */
    private volatile boolean loading = false;

    private JSONArray fbidArray;

    public DuNativeAd(Context context, int placementId) {
        this.context = context;
        this.pid = placementId;
        init();
    }

    /**
     * Drops the previous ad's images and image listeners, then creates the SDK object with a cache
     * size of 1. An exception is swallowed and reported as a statistic only when it has a message,
     * and duNativeAd keeps its old value.
     */
    private void init() {
        try {
            resetImageState();
            iconBitmap = null;
            imageBitmap = null;
            iconBitmapReadyListener = null;
            imageBitmapReadyListener = null;
            duNativeAd = new com.duapps.ad.DuNativeAd(context, pid, DU_AD_CACHE_SIZE);
            duNativeAd.setMobulaAdListener(duAdListener);
        } catch (Exception e) {
            if (!TextUtils.isEmpty(e.getMessage())) {
                StatAgent.onEvent(context, "sdk100_du_native_ad_init_exception", e.getMessage());
            }
        }
    }

    /**
     * Stored for callers only; nothing in this class reads it.
     */
    public void setFbidArray(JSONArray array) {
        fbidArray = array;
    }

    public JSONArray getFbidArray() {
        return fbidArray;
    }

    @Override
    public String getPlatform() {
        return "native_advanced_admob";
    }

    @Override
    public String getAdId() {
        return String.valueOf(pid);
    }

    @Override
    public void load() {
        if (LogUtil.isDebug()) LogUtil.d(TAG, "load()");

        try {
            // With no SDK object the call silently does nothing, and adListener is never notified.
            if (duNativeAd != null) {
                duNativeAd.load();
                // The start time is taken after the SDK call returns; onAdLoaded subtracts it to
                // report the load duration.
                startLoadTimeStamp = System.currentTimeMillis();
                loading = true;
                Util.statAd(context, "sdk100_load_", getPlacementName(), getPlatform());
                HashMap<String, String> map = new HashMap<>();
                map.put("country", Util.getCountryCode(context));
                StatAgent.onEvent(context, "sdk100_ad_user", map);
                Util.reportAdLoadStat(context);
            }
        } catch (Exception e) {
            if (!TextUtils.isEmpty(e.getMessage())) {
                StatAgent.onEvent(context, "sdk100_du_native_ad_load_exception", e.getMessage());
            }
            // A failed start leaves nothing loading, but no callback reaches adListener.
            loading = false;
        }
    }

    @Override
    public boolean show() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        if (duNativeAd != null) {
            return duNativeAd.isAdLoaded();
        }
        return false;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void registerViewForInteraction(View view) {
        if (duNativeAd != null) {
            // profile statistic
            onAdDisplayedStat(this);

            duNativeAd.registerViewForInteraction(view);
        }
    }

    @Override
    public void registerViewForInteraction(View view, List<View> clickViewList) {
        if (duNativeAd != null) {
            // profile statistic
            onAdDisplayedStat(this);

            duNativeAd.registerViewForInteraction(view, clickViewList);
        }
    }

    @Override
    public void unregisterView() {
        if (duNativeAd != null) {
            // Cleared first, so callbacks that arrive after unregistering no longer reach the old
            // listener.
            adListener = null;

            duNativeAd.unregisterView();
            // clear the SDK's internal field "f" via reflection
            try {
                Class<?> clz = duNativeAd.getClass();
                // getDeclaredField searches only the runtime class itself. If the field is absent,
                // the exception is printed and ignored, and the unregistering above still stands.
                Field field = clz.getDeclaredField("f");
                field.setAccessible(true);
                field.set(duNativeAd, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared by every SDK object this instance creates. Each load callback clears loading, so
     * isLoading() follows the request.
     */
    private DuAdListener duAdListener = new DuAdListener() {
        @Override
        public void onError(com.duapps.ad.DuNativeAd duNativeAd, AdError adError) {
            if (LogUtil.isDebug()) LogUtil.d(TAG, "onError()");
            onLoadErrorStat(DuNativeAd.this, adError.getErrorCode());
            loading = false;
            if (adListener != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("DuNativeAd onError(): ");
                if (adError != null) {
                    sb.append(adError.getErrorMessage()).append(" error_code: " + adError.getErrorCode());
                }
                adListener.onAdLoadError(sb.toString());
                // The listener is dropped after one error, so a later load on this instance
                // reports to nobody until setAdListener is called again.
                adListener = null;
            }
        }

        @Override
        public void onAdLoaded(com.duapps.ad.DuNativeAd duNativeAd) {
            if (LogUtil.isDebug()) LogUtil.d(TAG, "onAdLoaded()");
            // This is the time since load() started: a start at 10000 ms and a load at 10750 ms
            // give 750.
            onLoadedStat(DuNativeAd.this, System.currentTimeMillis() - startLoadTimeStamp);
            loading = false;
            // Bitmaps from the previous ad are discarded so they are not paired with the URLs
            // loadResources() sets next.
            iconBitmap = null;
            imageBitmap = null;
            mLoadedTimeStamp = System.currentTimeMillis();
            resetShowedTime();
            loadResources();

            if (adListener != null) {
                adListener.onLoaded(DuNativeAd.this);
            }
        }

        @Override
        public void onClick(com.duapps.ad.DuNativeAd duNativeAd) {
            if (LogUtil.isDebug()) LogUtil.d(TAG, "onClick()");
            onClickStat(DuNativeAd.this);
            if (adListener != null) {
                adListener.onClick();
                // Cleared after the first click, so each listener receives at most one click.
                adListener = null;
            }
        }
    };

    @Override
    public void reload() {
        if (LogUtil.isDebug()) LogUtil.d(TAG, "reload()");
        // The old SDK object is unregistered and loses its listener, so its late callbacks cannot
        // touch this wrapper's state once init() replaces it.
        if (duNativeAd != null) {
            duNativeAd.unregisterView();
            duNativeAd.setMobulaAdListener(null);
        }
        init();
        load();
    }

    @Override
    public void reloadToCache() {
        // A separate instance with the same placement. Only a successful load matters, passing the
        // loaded ad to setCacheAd; errors and the other events are ignored.
        DuNativeAd cache = new DuNativeAd(context, pid);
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

    /**
     * Runs only from onAdLoaded, where duNativeAd is set, and copies the ad's text, URLs and
     * rating into the inherited fields.
     */
    private void loadResources() {
        if (LogUtil.isDebug()) LogUtil.d(TAG, "loadResources()");
        adTitle = duNativeAd.getTitle();
        adDescription = duNativeAd.getShortDesc();
        callAction = duNativeAd.getCallToAction();
        iconUrl = duNativeAd.getIconUrl();
        imageUrl = duNativeAd.getImageUrl();
        rating = duNativeAd.getRatings();
    }

    /**
     * Returns 0 when no SDK object exists.
     */
    public float getInctRank() {
        return duNativeAd != null ? duNativeAd.getInctRank() : 0;
    }

}
