package com.applovin.sdk;

/**
 * Stand-in for AppLovin's AppLovinSdkSettings (the ad network cannot be reached here): it only
 * keeps the switches.
 */
public class AppLovinSdkSettings {
    private boolean testAdsEnabled;
    private boolean verboseLogging;
    private boolean muted;

    public void setTestAdsEnabled(boolean enabled) {
        testAdsEnabled = enabled;
    }

    public void setVerboseLogging(boolean enabled) {
        verboseLogging = enabled;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
