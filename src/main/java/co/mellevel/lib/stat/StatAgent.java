/*
 * Sends events to Firebase Analytics. Every onEvent form builds a Bundle of string parameters and
 * hands it to send, which logs it with Firebase and, when DebugLog is on, writes the event and its
 * parameters as one debug line. init must run first in the process to set the debug switch and
 * turn collection on. onResume reports the screen, while onPause only logs.
 */
package co.mellevel.lib.stat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import co.mellevel.lib.stat.util.DebugLog;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

/**
 * Statistics of the app: every event goes to Firebase Analytics with its parameters and, while
 * DebugLog is on, to the debug log.
 */
public class StatAgent {
    private static final String TAG = "StatAgent";
    /**
     * Parameter names of the short forms: a single label, and the value of onEventValue.
     */
    private static final String PARAM_LABEL = "label";
    private static final String PARAM_VALUE = "value";
    /**
     * Only stored and echoed to the debug log; nothing else reads it.
     */
    private static String sFlurryApiKey;

    /**
     * Runs once in the main process; debug switches the library's debug log.
     */
    public static void init(Context context, boolean debug) {
        DebugLog.enableDebug(debug);
        // Enables collection on every init; nothing here turns it off again.
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);
    }

    /**
     * Keeps the Flurry key of this channel. No Flurry SDK is in the build, so events go to
     * Firebase only.
     */
    public static void setFlurryApiKey(Context context, String apiKey) {
        sFlurryApiKey = apiKey;
        DebugLog.d(TAG, "flurry key = " + sFlurryApiKey);
    }

    /**
     * A resumed activity is reported as the current screen, under its class name.
     */
    public static void onResume(Context context) {
        // Non-activity contexts are skipped, since setCurrentScreen needs an Activity; the null
        // class override keeps the activity's own class.
        if (context instanceof Activity) {
            String screen = context.getClass().getSimpleName();
            FirebaseAnalytics.getInstance(context).setCurrentScreen((Activity) context, screen, null);
            DebugLog.d(TAG, "onResume " + screen);
        }
    }

    public static void onPause(Context context) {
        DebugLog.d(TAG, "onPause " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String event) {
        send(context, event, new Bundle());
    }

    public static void onEvent(Context context, String event, String label) {
        Bundle params = new Bundle();
        // The single label goes under the fixed name label, e.g. onEvent(ctx, rate_show, home)
        // sends label=home.
        params.putString(PARAM_LABEL, label);
        send(context, event, params);
    }

    public static void onEvent(Context context, String event, String key, String value) {
        Bundle params = new Bundle();
        // The caller names the parameter, e.g. RateDialogFragment sends rate_rating with star=5.
        params.putString(key, value);
        send(context, event, params);
    }

    public static void onEvent(Context context, String event, Map<String, String> params) {
        send(context, event, toBundle(params));
    }

    /**
     * The value (for example elapsed seconds) goes with the parameters as "value".
     */
    public static void onEventValue(Context context, String event, Map<String, String> params, int value) {
        Bundle bundle = toBundle(params);
        // Stored as a long, widened from the int, under value alongside the map's strings; a map
        // key named value is overwritten.
        bundle.putLong(PARAM_VALUE, value);
        send(context, event, bundle);
    }

    private static Bundle toBundle(Map<String, String> params) {
        Bundle bundle = new Bundle();
        // A null map gives an event with no parameters.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        return bundle;
    }

    private static void send(Context context, String event, Bundle params) {
        // Logged to Firebase whether or not debug is on; the debug line below is extra.
        FirebaseAnalytics.getInstance(context).logEvent(event, params);
        if (DebugLog.isDebug()) {
            StringBuilder builder = new StringBuilder(event);
            for (String key : params.keySet()) {
                // Builds e.g. rate_rating star=5 for the debug log; the string is built only when
                // debug is on.
                builder.append(' ').append(key).append('=').append(params.get(key));
            }
            DebugLog.d(TAG, builder.toString());
        }
    }
}
