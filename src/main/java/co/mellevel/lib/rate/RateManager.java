/*
 * Gates the rate prompt. getRateFragment checks a placement's online settings and its show count
 * and last time in the preferences file. forceGetRateFragment records the showing and builds the
 * fragment, and allowFullAd reports whether that latest request produced one. init must run first,
 * otherwise no config is loaded and every checked request returns null. Counts and the rated flag
 * persist; the given-prompt set lives only in memory.
 */
package co.mellevel.lib.rate;

import android.content.Context;
import android.content.SharedPreferences;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Decides when the rate prompt may show, per placement. The online config (remote first, then the
 * asset of the same name) maps each placement to {"enable", "max_show_times", "interval_hours"};
 * a placement missing from it never prompts. Once the user has rated, no placement prompts.
 */
public class RateManager {

    private static final String PREFS_NAME = "rate.prefs";
    private static final String KEY_RATED = "rated";
    /**
     * Per-placement keys are the placement plus a suffix, e.g. placement home gives
     * home_shown_times and home_last_shown.
     */
    private static final String KEY_SHOWN_TIMES = "_shown_times";
    private static final String KEY_LAST_SHOWN = "_last_shown";
    /**
     * One hour in milliseconds, 3,600,000; the default 24 hours gives 86,400,000.
     */
    private static final long HOUR = 60L * 60L * 1000L;

    /**
     * Null until init, which makes every getRateFragment call return null.
     */
    private static JSONObject sConfig;
    // Placements whose latest request handed out a prompt, which a full-screen ad would cover.
    private static final Set<String> sPromptGiven = new HashSet<>();

    /**
     * Reads the config; called at every start of the main screen, so a newer remote value counts.
     */
    public static void init(String configName) {
        sConfig = FirebaseConfigManager.getOnlineJson(configName);
    }

    /**
     * A prompt when the placement is enabled, has shown fewer than its max_show_times and its
     * interval since the last showing has passed; null otherwise.
     */
    public static RateDialogFragment getRateFragment(Context context, String placement) {
        SharedPreferences prefs = getPrefs(context);
        JSONObject attrs = sConfig == null ? null : sConfig.optJSONObject(placement);
        // Defaults when a key is absent are enabled, one showing, and 24 hours. With
        // max_show_times 3, one showing so far and the last one 10 hours ago, 10 h < 24 h and null
        // is returned. With no showing yet the last time reads 0, so the interval always passes.
        if (attrs == null || !attrs.optBoolean("enable", true)
                || prefs.getInt(placement + KEY_SHOWN_TIMES, 0) >= attrs.optInt("max_show_times", 1)
                || System.currentTimeMillis() - prefs.getLong(placement + KEY_LAST_SHOWN, 0L)
                < attrs.optLong("interval_hours", 24L) * HOUR) {
            // Clearing the mark lets allowFullAd permit an ad for this request.
            sPromptGiven.remove(placement);
            return null;
        }
        return forceGetRateFragment(context, placement);
    }

    /**
     * A prompt whatever the placement's config and counts say; only a user who has rated gets none.
     * The showing is counted all the same.
     */
    public static RateDialogFragment forceGetRateFragment(Context context, String placement) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs.getBoolean(KEY_RATED, false)) {
            sPromptGiven.remove(placement);
            return null;
        }
        // Counted when handed out, not when the host actually shows it, so a fragment that is
        // never shown still uses up a showing and restarts the interval.
        prefs.edit().putInt(placement + KEY_SHOWN_TIMES, prefs.getInt(placement + KEY_SHOWN_TIMES, 0) + 1)
                .putLong(placement + KEY_LAST_SHOWN, System.currentTimeMillis())
                .apply();
        sPromptGiven.add(placement);
        StatAgent.onEvent(context, "rate_show", placement);
        return new RateDialogFragment();
    }

    /**
     * A full-screen ad is allowed unless the latest request for the placement handed out a prompt.
     */
    public static boolean allowFullAd(Context context, String placement) {
        // The context is not used; the answer comes only from the in-memory set, which is empty
        // after a process restart.
        return !sPromptGiven.contains(placement);
    }

    /**
     * The user has given stars; no prompt shows again.
     */
    static void setRated(Context context) {
        // Global, not per placement; nothing in this code clears it.
        getPrefs(context).edit().putBoolean(KEY_RATED, true).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        // Application context, so the same file is used whichever activity asks.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
