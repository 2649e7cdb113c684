package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener (the ad network cannot be reached here): the
 * callbacks an ad reports to, all empty by default.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
