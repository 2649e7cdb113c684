package com.applovin.sdk;

/**
 * Stand-in for AppLovin's AppLovinAdVideoPlaybackListener (the ad network cannot be reached here).
 */
public interface AppLovinAdVideoPlaybackListener {
    void videoPlaybackBegan(AppLovinAd ad);

    void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched);
}
