package com.duapps.ad;

/**
 * Stand-in for the DU ad SDK's DuAdListener (the ad network cannot be reached here).
 */
public interface DuAdListener {
    void onError(DuNativeAd ad, AdError error);

    void onAdLoaded(DuNativeAd ad);

    void onClick(DuNativeAd ad);
}
