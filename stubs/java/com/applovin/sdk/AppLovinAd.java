package com.applovin.sdk;

/**
 * Stand-in for AppLovin's AppLovinAd (the ad network cannot be reached here).
 */
public interface AppLovinAd {
    AppLovinAdSize getSize();
}
