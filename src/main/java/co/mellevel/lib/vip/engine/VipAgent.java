/*
 * Records the first-launch time the VIP engine counts from, after giving VipSharePref the
 * application context so that its getInstance() can open the preferences file.
 */
package co.mellevel.lib.vip.engine;

import android.content.Context;

/**
 * Sets up the VIP engine in the main process. It leaves FirebaseConfigManager alone: the first
 * getInstance call fixes its defaults, and that call belongs to the ads setup.
 */
public class VipAgent {

    /**
     * A positive firstLaunchTime always overwrites the stored time. Otherwise the current time is
     * stored only when nothing is stored yet, so 0 never resets an earlier first launch.
     */
    public static void init(Context context, long firstLaunchTime) {
        // Must run before any getInstance() call, because the singleton is built from the context
        // stored here.
        VipSharePref.init(context);
        VipSharePref prefs = VipSharePref.getInstance();
        if (firstLaunchTime > 0) {
            prefs.setFirstLaunchTime(firstLaunchTime);
        } else if (prefs.getFirstLaunchTime() == 0) {
            prefs.setFirstLaunchTime(System.currentTimeMillis());
        }
    }
}
