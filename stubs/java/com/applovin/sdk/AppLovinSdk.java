package com.applovin.sdk;

import android.content.Context;

/**
 * Stand-in for AppLovin's AppLovinSdk (the ad network cannot be reached here): one SDK object with
 * its settings and ad service.
 */
public class AppLovinSdk {
    private static AppLovinSdk sInstance;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinAdService adService = new AppLovinAdService();

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppLovinSdk();
        }
        return sInstance;
    }

    public static AppLovinSdk getInstance(AppLovinSdkSettings settings, Context context) {
        // The given settings are ignored, unlike AppLovin, which applies them to the SDK it
        // returns.
        return getInstance(context);
    }

    public static void initializeSdk(Context context) {
        getInstance(context);
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }
}
