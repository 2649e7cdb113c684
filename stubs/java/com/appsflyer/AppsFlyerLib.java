package com.appsflyer;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the AppsFlyer SDK (its service cannot be reached here): it keeps the dev key and
 * counts the sessions reported; nothing is sent.
 */
public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private String devKey;
    private int sessions;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void startTracking(Application application, String devKey) {
        this.devKey = devKey;
    }

    public void reportTrackSession(Context context) {
        sessions++;
    }
}
