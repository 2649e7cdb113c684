// Stand-in for Firebase Remote Config (firebase-config). There is no config server to reach: a
// fetch ends unsuccessfully, nothing is ever activated, and getString answers from the defaults
// given by setDefaults, a map or a defaults XML (<defaultsMap> of <entry><key/><value/></entry>).
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig sInstance;

    private Map<String, String> mDefaults = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            // Unlike the SDK, getting the instance does not require an initialized default
            // FirebaseApp; here only setDefaults with a resource id does.
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    /**
     * The settings are dropped here; the SDK keeps them and applies them to later fetches.
     */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    /**
     * Replaces the defaults with the map's entries, each value as its text.
     */
    public synchronized void setDefaults(Map<String, Object> defaults) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        mDefaults = values;
    }

    /**
     * Replaces the defaults with the entries of the XML resource, read from the default
     * FirebaseApp's resources. A resource that cannot be read leaves no defaults, as in the SDK.
     */
    public synchronized void setDefaults(int resourceId) {
        Map<String, String> values = new HashMap<>();
        XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                    // An entry counts only with both its key and its value.
                    if ("entry".equals(parser.getName())) {
                        if (key != null && value != null) {
                            values.put(key, value);
                        }
                        key = null;
                        value = null;
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            values.clear();
        } finally {
            parser.close();
        }
        mDefaults = values;
    }

    /**
     * No server can be reached, so the returned task has already failed.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        // The cache expiration is ignored; the SDK answers from its cache while that is still
        // fresh.
        return new Task<>(false);
    }

    public Task<Void> fetch() {
        return new Task<>(false);
    }

    /**
     * Nothing is ever fetched, so there is nothing to activate.
     */
    public boolean activateFetched() {
        return false;
    }

    /**
     * The default value of the key, or "" when there is none.
     */
    public synchronized String getString(String key) {
        String value = mDefaults.get(key);
        return value == null ? "" : value;
    }
}
