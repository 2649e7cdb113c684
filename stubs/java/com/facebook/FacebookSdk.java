package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's entry point (the Facebook service cannot be had here). It keeps
 * the application context that the share dialog stand-in uses.
 */
public final class FacebookSdk {
    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }
}
