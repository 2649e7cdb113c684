/*
 * Loads one AdMob native ad through an AdLoader that accepts either the app-install or the content
 * format. Whichever arrives goes through onNativeAdLoaded, which copies its texts and image URLs
 * into the inherited fields, records the load time and tells adListener. A failure clears loading
 * and reports the error code. The NativeAd object is kept for displayAdView, which binds those
 * fields inside AdMob's ad view. show does nothing, because the screen draws this ad itself.
 * reloadToCache loads a twin that becomes the cached copy AdLoaderV2 prefers.
 */
package co.mellevel.lib.ad.native_ad;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.StatName;
import co.mellevel.lib.ad.image.ImageAgent;
import co.mellevel.lib.ad.util.LogUtil;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.List;

/**
 * AdMob "advanced" native ad, of the app-install or the content format. The texts and URLs fill
 * the BaseNativeAd fields; displayAdView draws it in AdMob's own ad view.
 */
public class AdmobAdvancedNativeAd extends BaseNativeAd {
    private static final String TAG = "AdmobAdvancedNativeAd";
    private final String adId;
    private NativeAd nativeAd;
    /**
     * True from load until a load callback or an exception clears it; isLoading reports it.
     */
    private volatile boolean loading = false;

    public AdmobAdvancedNativeAd(Context context, String adId) {
        this.context = context;
        this.adId = adId;
    }

    @Override
    public String getPlatform() {
        return "native_advanced_admob";
    }

    @Override
    public String getAdId() {
        return adId;
    }

    @Override
    public void load() {
        if (LogUtil.isDebug()) LogUtil.d(TAG, "load() " + adId);
        try {
            // The previous ad is dropped first, so isLoaded is false for the whole reload, and the
            // timestamp measures this load's duration.
            resetImageState();
            nativeAd = null;
            loading = true;
            startLoadTimeStamp = System.currentTimeMillis();
            // Both formats are accepted on one loader; the format the ad server returns decides
            // which listener runs.
            AdLoader adLoader = new AdLoader.Builder(context, adId)
                    .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                        @Override
                        public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                            onNativeAdLoaded(ad, ad.getHeadline(), ad.getBody(), ad.getCallToAction(), ad.getIcon(), ad.getImages(), ad.getStarRating());
                        }
                    })
                    .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                        @Override
                        public void onContentAdLoaded(NativeContentAd ad) {
                            // A content ad has a logo in place of an icon and no star rating, so
                            // its rating ends up 0.
                            onNativeAdLoaded(ad, ad.getHeadline(), ad.getBody(), ad.getCallToAction(), ad.getLogo(), ad.getImages(), null);
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            loading = false;
                            onLoadErrorStat(AdmobAdvancedNativeAd.this, errorCode);
                            if (adListener != null) {
                                adListener.onAdLoadError(TAG + " onAdFailedToLoad errorCode: " + errorCode);
                            }
                        }

                        @Override
                        public void onAdLeftApplication() {
                            onClickStat(AdmobAdvancedNativeAd.this);
                            if (adListener != null) {
                                adListener.onClick();
                            }
                        }
                    })
                    .build();
            adLoader.loadAd(new AdRequest.Builder().build());
            Util.statAd(context, StatName.SDK100_AD_LOAD, getPlacementName(), getPlatform());
            Util.reportAdLoadStat(context);
        } catch (Exception e) {
            loading = false;
            if (!TextUtils.isEmpty(e.getMessage())) {
                StatAgent.onEvent(context, StatName.SDK100_ADMOB_NATIVE_AD_LOAD_EXCEPTION, e.getMessage());
            }
        }
    }

    private void onNativeAdLoaded(NativeAd ad, CharSequence headline, CharSequence body, CharSequence callToAction,
                                  NativeAd.Image icon, List<NativeAd.Image> images, Double starRating) {
        if (LogUtil.isDebug()) LogUtil.d(TAG, "onNativeAdLoaded() " + headline);
        nativeAd = ad;
        loading = false;
        adTitle = headline == null ? null : headline.toString();
        adDescription = body == null ? null : body.toString();
        callAction = callToAction == null ? null : callToAction.toString();
        iconUrl = icon == null || icon.getUri() == null ? null : icon.getUri().toString();
        // Only the first image is kept; a missing list or a missing URI gives no image URL.
        imageUrl = images == null || images.isEmpty() || images.get(0).getUri() == null ? null : images.get(0).getUri().toString();
        rating = starRating == null ? 0 : starRating.floatValue();
        // Bitmaps of an earlier ad are cleared, so only this ad's images are drawn.
        iconBitmap = null;
        imageBitmap = null;
        onLoadedStat(this, System.currentTimeMillis() - startLoadTimeStamp);
        mLoadedTimeStamp = System.currentTimeMillis();
        resetShowedTime();
        if (adListener != null) {
            adListener.onLoaded(this);
        }
    }

    /**
     * Draws the loaded ad into container, replacing what it held: an app-install ad in the first
     * layout, a content ad in the second. Both layouts have AdMob's ad view as their root and the
     * native_ad_* ids for the texts and images.
     */
    public void displayAdView(ViewGroup container, int appInstallLayoutRes, int contentLayoutRes) {
        // Nothing is drawn before a load has succeeded.
        if (nativeAd == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        View adView;
        // The ad's class picks the layout; any ad that is not an app-install ad is drawn as a
        // content ad.
        if (nativeAd instanceof NativeAppInstallAd) {
            NativeAppInstallAdView installAdView = (NativeAppInstallAdView) inflater.inflate(appInstallLayoutRes, container, false);
            // Each view is registered with AdMob's ad view so the SDK links it to the ad; an id
            // missing from the layout registers null.
            installAdView.setHeadlineView(bindText(installAdView, R.id.native_ad_title, adTitle));
            installAdView.setBodyView(bindText(installAdView, R.id.native_ad_text, adDescription));
            installAdView.setCallToActionView(bindText(installAdView, R.id.native_ad_action_text, callAction));
            installAdView.setIconView(bindImage(installAdView, R.id.native_ad_icon_image, iconUrl));
            installAdView.setImageView(bindImage(installAdView, R.id.native_ad_main_image, imageUrl));
            installAdView.setNativeAd(nativeAd);
            adView = installAdView;
        } else {
            NativeContentAdView contentAdView = (NativeContentAdView) inflater.inflate(contentLayoutRes, container, false);
            contentAdView.setHeadlineView(bindText(contentAdView, R.id.native_ad_title, adTitle));
            contentAdView.setBodyView(bindText(contentAdView, R.id.native_ad_text, adDescription));
            contentAdView.setCallToActionView(bindText(contentAdView, R.id.native_ad_action_text, callAction));
            contentAdView.setLogoView(bindImage(contentAdView, R.id.native_ad_icon_image, iconUrl));
            contentAdView.setImageView(bindImage(contentAdView, R.id.native_ad_main_image, imageUrl));
            contentAdView.setNativeAd(nativeAd);
            adView = contentAdView;
        }
        // Clearing the container first means repeated calls replace the ad view instead of
        // stacking them.
        container.removeAllViews();
        container.addView(adView, getAdViewLayoutParams());
        // An impression is counted on every display call.
        onAdDisplayedStat(this);
    }

    /**
     * The ad view fills the container's width; AdmobNativeAd gives it its configured size.
     */
    protected ViewGroup.LayoutParams getAdViewLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static View bindText(View adView, int id, String text) {
        TextView view = (TextView) adView.findViewById(id);
        if (view != null) {
            view.setText(text);
        }
        return view;
    }

    private View bindImage(View adView, int id, String url) {
        ImageView view = (ImageView) adView.findViewById(id);
        // An image loads only when there is a URL; otherwise the view keeps what the layout gives
        // it.
        if (view != null && !TextUtils.isEmpty(url)) {
            ImageAgent.displayImage(context, url, view);
        }
        return view;
    }

    @Override
    public boolean show() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        return nativeAd != null;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void reload() {
        load();
    }

    /**
     * A second ad of the same kind loads in the background and becomes this ad's cached copy.
     */
    @Override
    public void reloadToCache() {
        // newInstance lets a subclass's cached copy be of its own type, with the same ad id.
        AdmobAdvancedNativeAd cache = newInstance();
        cache.setAdListener(new AdListenerAdapter() {
            @Override
            public void onLoaded(BaseAd ad) {
                // Only a successful load sets the cached copy; a failed one leaves any earlier
                // copy in place.
                setCacheAd(ad);
            }
        });
        cache.load();
    }

    protected AdmobAdvancedNativeAd newInstance() {
        return new AdmobAdvancedNativeAd(context, adId);
    }

    /**
     * AdMob tracks its ads only inside its own ad view (displayAdView); a plain view just counts
     * the impression.
     */
    @Override
    public void registerViewForInteraction(View view) {
        onAdDisplayedStat(this);
    }

    @Override
    public void registerViewForInteraction(View view, List<View> clickViews) {
        onAdDisplayedStat(this);
    }

    @Override
    public void unregisterView() {
        // Only the listener is dropped; the loaded ad stays, so it can still be displayed.
        adListener = null;
    }
}
