/*
 * Wires the ad config to Firebase Remote Config at app start. AdConfigManager is created with the
 * first launch time and the defaults, it is registered as a fetch listener, and only then is the
 * fetch scheduled. postDelay shares one lazily made main-looper Handler among all callers.
 */
package co.mellevel.lib.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.mellevel.lib.ad.config.AdConfigManager;
import co.mellevel.lib.ad.util.LogUtil;
import co.mellevel.lib.stat.config.FirebaseConfigManager;

/**
 * Starts the ad library once from the Application: builds the placements, keeps them up to date
 * with the online config and offers the main-thread delay the requests use.
 */
public class AdSdkManager {
    /**
     * True while an interstitial is on screen; the full-screen ads set and clear it.
     */
    public static volatile boolean sFullAdShowing = false;
    private static Handler sHandler;

    /**
     * @param firstLaunchTimeMillis first launch of the app, 0 when unknown
     * @param defaultConfigXmlRes   Remote Config defaults XML holding ad_config
     * @param debug                 switches the ad library's debug log on
     */
    public static void init(Context context, long firstLaunchTimeMillis, int defaultConfigXmlRes, boolean debug) {
        LogUtil.setDebug(debug);
        // The application context is passed to both singletons, so they do not keep the caller's
        // activity.
        Context appContext = context.getApplicationContext();
        AdConfigManager adConfigManager = AdConfigManager.getInstance(appContext, firstLaunchTimeMillis, defaultConfigXmlRes);
        // The placements are rebuilt from every fetch result, success or failure. The defaults
        // XML takes effect inside scheduleOnlineConfig, so the listener has to be in place first.
        FirebaseConfigManager configManager = FirebaseConfigManager.getInstance(appContext, defaultConfigXmlRes);
        configManager.addOnFirebaseConfigLoadListener(adConfigManager);
        configManager.scheduleOnlineConfig();
    }

    /**
     * Runs r on the main thread after delayMillis.
     */
    public static void postDelay(Runnable r, long delayMillis) {
        // The class lock guards only the Handler's creation, so two first callers cannot make two;
        // postDelayed itself may be called from any thread.
        synchronized (AdSdkManager.class) {
            if (sHandler == null) {
                sHandler = new Handler(Looper.getMainLooper());
            }
        }
        sHandler.postDelayed(r, delayMillis);
    }
}
