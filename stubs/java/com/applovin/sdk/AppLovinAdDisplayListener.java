package com.applovin.sdk;

/**
 * Stand-in for AppLovin's AppLovinAdDisplayListener (the ad network cannot be reached here).
 */
public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
