package com.applovin.sdk;

/**
 * Stand-in for AppLovin's AppLovinAdClickListener (the ad network cannot be reached here).
 */
public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
