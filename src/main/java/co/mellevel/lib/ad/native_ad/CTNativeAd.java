/*
 * Loads one CloudTech native ad for a slot through CTService. When the ad arrives, its title,
 * description, button text and image URLs are copied into the shared fields and adListener is told
 * at once, without downloading any image. isLoading reads the loading flag and isLoaded checks the
 * stored CTAdvanceNative. load clears the stored ad first, so isLoaded stays false until a reply
 * arrives. Clicks reach adListener through CloudTech's click callback once a view is registered.
 * reloadToCache fills the cache with a separate instance rather than this one.
 */
package co.mellevel.lib.ad.native_ad;

import android.content.Context;
import android.view.View;

import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.StatName;
import co.mellevel.lib.ad.util.LogUtil;
import co.mellevel.lib.ad.util.Util;

import com.cloudtech.ads.core.CTAdEventListener;
import com.cloudtech.ads.core.CTAdvanceNative;
import com.cloudtech.ads.core.CTService;

import java.util.List;

/**
 * CloudTech native ad of a slot. CloudTech draws it in its own view (getCtAdvanceNative), which
 * the splash puts on screen; the texts and URLs also fill the BaseNativeAd fields.
 */
public class CTNativeAd extends BaseNativeAd {
    private static final String TAG = "CTNativeAd";
    private final String slotId;
    private CTAdvanceNative ctAdvanceNative;
    /**
     * volatile, so a change made in a callback is seen by any thread that calls isLoading.
     */
    private volatile boolean loading = false;

    public CTNativeAd(Context context, String slotId) {
        this.context = context;
        this.slotId = slotId;
    }

    public CTAdvanceNative getCtAdvanceNative() {
        return ctAdvanceNative;
    }

    @Override
    public String getPlatform() {
        return "native_ct";
    }

    @Override
    public String getAdId() {
        return slotId;
    }

    @Override
    public void load() {
        if (LogUtil.isDebug()) LogUtil.d(TAG, "load() " + slotId);
        // Any image reply still pending from an earlier load of this instance is ignored from here
        // on.
        resetImageState();
        ctAdvanceNative = null;
        loading = true;
        // Kept so that the success callback can report how long the load took.
        startLoadTimeStamp = System.currentTimeMillis();
        CTService.getAdvanceNative(slotId, context, new CTAdEventListener() {
            @Override
            public void onAdviewGotAdSucceed(CTAdvanceNative ad) {
                loading = false;
                ctAdvanceNative = ad;
                adTitle = ad.getTitle();
                adDescription = ad.getDesc();
                callAction = ad.getButtonStr();
                iconUrl = ad.getIconUrl();
                imageUrl = ad.getImageUrl();
                // The elapsed time is reported, for example 1250 ms when the reply came 1.25 s
                // after load started.
                onLoadedStat(CTNativeAd.this, System.currentTimeMillis() - startLoadTimeStamp);
                mLoadedTimeStamp = System.currentTimeMillis();
                resetShowedTime();
                if (adListener != null) {
                    adListener.onLoaded(CTNativeAd.this);
                }
            }

            @Override
            public void onAdviewGotAdFail(CTAdvanceNative ad) {
                // load already cleared the previous ad, so after a failure isLoaded is false.
                loading = false;
                if (adListener != null) {
                    adListener.onAdLoadError(TAG + " onAdviewGotAdFail: " + ad.getErrorsMsg());
                }
            }

            @Override
            public void onAdviewClicked(CTAdvanceNative ad) {
                onClickStat(CTNativeAd.this);
                if (adListener != null) {
                    adListener.onClick();
                }
            }
        });
        // The load event and the once-a-day unique-user event are sent when the request starts,
        // whatever its outcome.
        Util.statAd(context, StatName.SDK100_AD_LOAD, getPlacementName(), getPlatform());
        Util.reportAdLoadStat(context);
    }

    @Override
    public boolean show() {
        // Always false: the CloudTech view from getCtAdvanceNative must be put on screen by the
        // caller.
        return false;
    }

    @Override
    public boolean isLoaded() {
        return ctAdvanceNative != null;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void reload() {
        // A reload is a fresh load on this same instance, so it drops the current ad until the
        // reply comes.
        load();
    }

    @Override
    public void reloadToCache() {
        // A new instance loads the same slot, so this ad stays usable meanwhile. Only onLoaded is
        // overridden, so only a success reaches setCacheAd.
        CTNativeAd cache = new CTNativeAd(context, slotId);
        cache.setAdListener(new AdListenerAdapter() {
            @Override
            public void onLoaded(BaseAd ad) {
                setCacheAd(ad);
            }
        });
        cache.load();
    }

    /**
     * Clicks on view count as clicks on the CloudTech ad.
     */
    @Override
    public void registerViewForInteraction(View view) {
        // Before an ad has arrived this does nothing, not even the displayed stat.
        if (ctAdvanceNative != null) {
            ctAdvanceNative.registeADClickArea(view);
            onAdDisplayedStat(this);
        }
    }

    @Override
    public void registerViewForInteraction(View view, List<View> clickViews) {
        // The click list is ignored; the whole view becomes the click area.
        registerViewForInteraction(view);
    }

    @Override
    public void unregisterView() {
        // Only the listener is dropped; nothing is unregistered with CloudTech here. Later clicks
        // still run onClickStat but reach no listener.
        adListener = null;
    }
}
