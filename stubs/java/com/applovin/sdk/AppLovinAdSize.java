package com.applovin.sdk;

/**
 * Stand-in for AppLovin's AppLovinAdSize (the ad network cannot be reached here).
 */
public class AppLovinAdSize {
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize();

    private AppLovinAdSize() {
    }
}
