// Stand-in for Firebase Analytics (firebase-analytics). There is no analytics server to upload
// to, so events, user properties and screens are written to the Android log under the tag
// "FirebaseAnalytics" while collection is enabled.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics sInstance;

    private boolean mCollectionEnabled = true;

    private FirebaseAnalytics() {
    }

    /**
     * The context is ignored here, and unlike the SDK, no limits on event or parameter names are
     * checked.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    /**
     * Logs the event with each of its parameters as key=value.
     */
    public void logEvent(String name, Bundle params) {
        if (!mCollectionEnabled) {
            return;
        }
        StringBuilder builder = new StringBuilder("event ").append(name);
        if (params != null) {
            for (String key : params.keySet()) {
                builder.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, builder.toString());
    }

    public void setUserProperty(String name, String value) {
        if (mCollectionEnabled) {
            Log.i(TAG, "user property " + name + "=" + value);
        }
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        if (mCollectionEnabled) {
            // The activity and the class override are ignored; the SDK attaches the screen name to
            // that activity.
            Log.i(TAG, "screen " + screenName);
        }
    }
}
