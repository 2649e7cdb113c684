package com.google.android.gms.ads.formats;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Mobile Ads' app-install native ad (the ad network cannot be reached here).
 */
public class NativeAppInstallAd extends NativeAd {

    public NativeAppInstallAd(String adUnitId) {
        super(adUnitId);
    }

    public Image getIcon() {
        return image("icon");
    }

    public List<Image> getImages() {
        return Collections.singletonList(image("image"));
    }

    public Double getStarRating() {
        // Always 4.0 here; the SDK returns the advertised app's rating.
        return 4.0;
    }

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
