package com.applovin.sdk;

/**
 * Stand-in for AppLovin's AppLovinAdLoadListener (the ad network cannot be reached here).
 */
public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
