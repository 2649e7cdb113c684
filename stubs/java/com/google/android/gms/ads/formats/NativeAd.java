package com.google.android.gms.ads.formats;

import android.net.Uri;

/**
 * Stand-in for Google Mobile Ads' native ad base (the ad network cannot be reached here). Its
 * texts and image addresses are made from the ad unit id; the images point at this machine.
 */
public abstract class NativeAd {
    protected final String adUnitId;

    protected NativeAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public CharSequence getHeadline() {
        return "Ad " + adUnitId;
    }

    public CharSequence getBody() {
        return "Sponsored content of " + adUnitId;
    }

    public CharSequence getCallToAction() {
        // Always "Open" here; the SDK returns the served ad's own call-to-action text.
        return "Open";
    }

    protected Image image(String name) {
        return new Image(Uri.parse("http://127.0.0.1/ads/" + Uri.encode(adUnitId) + "/" + name + ".png"));
    }

    public static class Image {
        private final Uri uri;

        public Image(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
