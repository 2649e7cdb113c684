/*
 * Wraps one MoPub native ad unit as a BaseNativeAd. load starts a fresh MoPubNative request using
 * a renderer built once from a fixed layout binding, and asks for a fixed set of assets.
 * moPubNativeListener receives the result: on success it stores the ad, stamps the load time and
 * attaches mNativeEventListener, which sends impressions and clicks to the stats hooks and
 * adListener. Because show always returns false, callers display the ad through getAdView.
 * reloadToCache loads a second instance and passes it to setCacheAd when it succeeds.
 */
package co.mellevel.lib.ad.native_ad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.BaseAdListener;
import co.mellevel.lib.ad.util.LogUtil;

import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.EnumSet;
import java.util.List;

/**
 * Wrapper MoPub NativeAd Plugin
 *
 */
public class MopubNativeAd extends BaseNativeAd {

    private static final String TAG = "MopubNativeAd";

    /**
     * Placement id passed to every MoPubNative request and returned by getAdId.
     */
    private String mAdId;
    /**
     * Replaced on each successful load and left untouched on failure, so isLoaded can still report
     * an earlier ad after a later request fails.
     */
    private NativeAd mNativeAd;
    /**
     * True from the end of load until either network callback runs.
     */
    private boolean mIsLoading = false;
    private MoPubStaticNativeAdRenderer mMoPubStaticNativeAdRenderer;

    /**
     * Load callbacks for one request. A failure notifies adListener and then clears it; a load
     * keeps it, so the loaded ad's impressions and clicks reach the same listener.
     */
    private MoPubNative.MoPubNativeNetworkListener moPubNativeListener = new MoPubNative.MoPubNativeNetworkListener() {
        @Override
        public void onNativeLoad(NativeAd nativeAd) {
            if (LogUtil.isDebug()) {
                LogUtil.d(TAG, "onNativeLoad()");
            }

            // Every request shares this listener, so with overlapping loads the last successful
            // callback decides which ad is kept.
            mNativeAd = nativeAd;
            mIsLoading = false;
            // Stamps the load time and restarts the inherited showed-time count, so counters for
            // this ad begin at the new load.
            mLoadedTimeStamp = System.currentTimeMillis();
            resetShowedTime();

            // Without this listener, impressions and clicks on the rendered view would reach
            // neither the stats hooks nor adListener.
            nativeAd.setMoPubNativeEventListener(mNativeEventListener);

            if (adListener != null) {
                adListener.onLoaded(MopubNativeAd.this);
            }
        }

        @Override
        public void onNativeFail(NativeErrorCode nativeErrorCode) {
            if (LogUtil.isDebug()) {
                LogUtil.d(TAG, "onNativeFail() ERROR: " + nativeErrorCode.toString());
            }

            mIsLoading = false;
            if (adListener != null) {
                StringBuilder errorMessage = new StringBuilder().append("MoPubNative onError(): ");
                if (nativeErrorCode != null) {
                    errorMessage.append(nativeErrorCode.toString());
                }
                adListener.onAdLoadError(errorMessage.toString());
                adListener = null;
            }
        }
    };

    private NativeAd.MoPubNativeEventListener mNativeEventListener = new NativeAd.MoPubNativeEventListener() {
        @Override
        public void onImpression(View view) {
            if (LogUtil.isDebug()) {
                LogUtil.d(TAG, "onImpression()");
            }

            // The impression is recorded in stats before the listener is told, and it is recorded
            // even when adListener has been cleared.
            onAdDisplayedStat(MopubNativeAd.this);

            if (adListener != null) {
                adListener.onAdDisplayed();
            }
        }

        @Override
        public void onClick(View view) {
            if (LogUtil.isDebug()) {
                LogUtil.d(TAG, "onClick()");
            }

            onClickStat(MopubNativeAd.this);

            if (adListener != null) {
                adListener.onClick();
            }
        }
    };

    /**
     * Maps the MoPub asset slots to the view ids in mopub_native_ad_layout, which the renderer
     * inflates, so each id must exist in that layout.
     */
    private ViewBinder mViewBinder = new ViewBinder.Builder(R.layout.mopub_native_ad_layout)
            .mainImageId(R.id.native_ad_main_image)
            .iconImageId(R.id.native_ad_icon_image)
            .titleId(R.id.native_ad_title).textId(R.id.native_ad_text)
            .callToActionId(R.id.native_ad_action_text)
            .privacyInformationIconImageId(R.id.native_ad_privacy_information_icon_image)
            .build();

    /**
     * Sent with every request. The five assets match the title, text, icon, main image and
     * call-to-action slots bound above.
     */
    private EnumSet<RequestParameters.NativeAdAsset> mDesiredAssets = EnumSet.of(
            RequestParameters.NativeAdAsset.TITLE,
            RequestParameters.NativeAdAsset.TEXT,
            RequestParameters.NativeAdAsset.ICON_IMAGE,
            RequestParameters.NativeAdAsset.MAIN_IMAGE,
            RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT);

    public MopubNativeAd(Context context, String adId) {
        this.context = context;
        this.mAdId = adId;

        init();
    }

    private void init() {
        // One renderer is built per instance and registered on each new MoPubNative that load
        // creates.
        mMoPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(mViewBinder);
        resetImageState();
    }

    @Override
    public String getPlatform() {
        return "native_mopub";
    }

    @Override
    public String getAdId() {
        return mAdId;
    }

    @Override
    public void load() {
        if (LogUtil.isDebug()) {
            LogUtil.d(TAG, "load() adId: " + getAdId());
        }

        resetImageState();

        RequestParameters requestParameters = new RequestParameters.Builder()
                .desiredAssets(mDesiredAssets)
                .build();

        // A new MoPubNative is created per call, and its result arrives asynchronously in
        // moPubNativeListener.
        MoPubNative moPubNative = new MoPubNative(context, getAdId(), moPubNativeListener);
        moPubNative.registerAdRenderer(mMoPubStaticNativeAdRenderer);
        moPubNative.makeRequest(requestParameters);

        mIsLoading = true;
    }

    @Override
    public boolean show() {
        // Native ads cannot be shown directly, so this always returns false. Display goes through
        // getAdView.
        return false;
    }

    @Override
    public boolean isLoaded() {
        // An ad that MoPub has destroyed counts as not loaded, even though the reference is kept.
        return mNativeAd != null && !mNativeAd.isDestroyed();
    }

    @Override
    public boolean isLoading() {
        return mIsLoading;
    }

    @Override
    public void reload() {
        if (LogUtil.isDebug()) {
            LogUtil.d(TAG, "reload()");
        }

        // Behaves the same as load, apart from the log line.
        load();
    }

    @Override
    public void reloadToCache() {
        if (LogUtil.isDebug()) {
            LogUtil.d(TAG, "reloadToCache()");
        }

        // A separate instance loads into the cache, so the current ad stays usable. A success is
        // handed to setCacheAd, and a failure is silently dropped.
        MopubNativeAd cacheAd = new MopubNativeAd(context, getAdId());
        cacheAd.setAdListener(new BaseAdListener() {
            @Override
            public void onLoaded(BaseAd ad) {
                MopubNativeAd.this.setCacheAd(ad);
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
            public void onAdLoadError(String errorMessage) {
            }

            @Override
            public void onImageLoadError(String imageUrl, String errorMessage) {
            }
        });
        cacheAd.load();
    }

    @Override
    public void registerViewForInteraction(View view) {
        // no-op
    }

    @Override
    public void registerViewForInteraction(View mediaView, List<View> clickableViews) {
        // no-op
    }

    @Override
    public void unregisterView() {
        // Only the listener is dropped. Impressions and clicks are still counted in stats but are
        // no longer forwarded.
        adListener = null;
    }

    /**
     * Returns null when no live ad is loaded. Otherwise it inflates the bound layout, fills it,
     * and then calls prepare so MoPub tracks impressions and clicks on the view.
     */
    public View getAdView(ViewGroup parent) {
        if (LogUtil.isDebug()) {
            LogUtil.d(TAG, "getAdView()");
        }

        View adViewLayout = null;
        if (isLoaded()) {
            adViewLayout = mNativeAd.createAdView(context, parent);
            mNativeAd.renderAdView(adViewLayout);
            mNativeAd.prepare(adViewLayout);
        }

        return adViewLayout;
    }
}
