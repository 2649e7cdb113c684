/*
 * Feeds an online house-ad config, then follows the ad from the More tab entry to its screen and
 * its download button. It then hands package-installed broadcasts to the app's receivers and
 * checks two results. The install of the ad's app must be recorded in house_ad_stat.json, and the
 * install of another app clicked from a home ad must be reported as an analytics event.
 * HouseAdHelper keeps the ad and its records in static fields, so tearDown resets both by
 * reflection.
 */
package com.velvovia.vpn.housead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.ad.receiver.HomeAdBroadcastReceiver;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.config.FirebaseConfigManager;

import com.velvovia.vpn.activity.MainActivity;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.HouseAdActivity;
import com.velvovia.vpn.receiver.DuappsAdBroadcastReceiver;
import com.velvovia.vpn.util.FileUtils;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * The house ad of the More tab (online config "house_ad_config"): its entry opens the ad's screen,
 * whose button opens the download; the install that follows is recorded, and an install after a
 * home-ad click is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class HouseAdTest {

    @After
    public void tearDown() throws Exception {
        // the helper keeps the ad and its records for the process
        for (String name : new String[] {"houseAdInfo", "statRecords"}) {
            // The fields are static, so the target object is null; houseAdInfo becomes null and
            // statRecords an empty JSONObject.
            Field f = HouseAdHelper.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, "statRecords".equals(name) ? new JSONObject() : null);
        }
        MainActivity.splashFragment = null;
    }

    @Test
    public void moreTabEntryOpensTheAdWhoseButtonDownloadsAndTheInstallIsRecorded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View splash = activity.findViewById(R.id.layout_container_splash);
        // Waits up to 20 s of looper time for the splash and stops once it hides.
        for (int i = 0; i < 20 && splash.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        Map<String, Object> online = new HashMap<>();
        // One default Google Play ad, whose name, text, button label and download link are checked
        // below.
        online.put("house_ad_config", "{\"google_play\":{\"default\":{\"name\":\"Sky Game\",\"package\":\"com.example.game\","
                + "\"download\":\"http://127.0.0.1/game.apk\",\"ad_text\":\"Fly\",\"btn_text\":\"Get it\"}}}");
        // Pushed before the More tab opens, so the tab shows the ad's name.
        FirebaseConfigManager.updateOnlineConfig(online);
        activity.findViewById(R.id.main_tab_more_Layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sky Game", ((TextView) activity.findViewById(R.id.tv_more_house_ad)).getText().toString());

        // the entry opens the ad 200 ms after the tap, as the game is not installed
        activity.findViewById(R.id.ll_appwall).performClick();
        // 300 ms of looper time covers the 200 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(HouseAdActivity.class.getName(), opened.getComponent().getClassName());
        // Built from the started intent, so the ad screen gets the same extras the entry put in
        // it.
        HouseAdActivity ad = Robolectric.buildActivity(HouseAdActivity.class, opened).setup().get();
        assertEquals("Fly", ((TextView) ad.findViewById(R.id.textViewHouseAdText)).getText().toString());
        TextView button = ad.findViewById(R.id.textViewHouseAdButton);
        assertEquals("Get it", button.getText().toString());
        button.performClick();
        // The button must open the download link, finish the ad screen and mark the package as
        // clicked.
        assertEquals("http://127.0.0.1/game.apk", shadowOf(ad).getNextStartedActivity().getDataString());
        assertTrue(ad.isFinishing());
        assertTrue(HouseAdHelper.isClicked("com.example.game"));

        // A home ad's click on another app, as HomeNativeAd stores it.
        Util.getPres(app).edit().putLong("com.example.other", System.currentTimeMillis()).apply();
        // The installs reach the receivers the manifest declares (handed over: Robolectric's
        // manifest receivers lose their <data> scheme, so sendBroadcast misses them).
        install(app, "com.example.game");
        // The home-ad app; its install must produce the analytics event.
        install(app, "com.example.other");
        // The records file must hold both a "shown" entry and an "install" entry for the ad's
        // package.
        JSONObject records = new JSONObject(FileUtils.readString(AppContext.getFilePath("house_ad_stat.json"), "UTF-8"));
        assertTrue(records.getJSONObject("shown").has("com.example.game"));
        assertTrue(records.getJSONObject("install").has("com.example.game"));
        boolean reported = false;
        // The event is read back from the log under the FirebaseAnalytics tag; any one matching
        // line is enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            reported |= item.msg.startsWith("event sdk1002_home_app_install_success")
                    && item.msg.contains("pkg_name=com.example.other");
        }
        assertTrue(reported);
    }

    /**
     * Builds a PACKAGE_ADDED intent with a package: URI and calls onReceive directly on each
     * registered receiver of the two ad receiver types; all other receivers are skipped.
     */
    private static void install(Application app, String pkg) {
        Intent installed = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver r = w.broadcastReceiver;
            if (r instanceof DuappsAdBroadcastReceiver || r instanceof HomeAdBroadcastReceiver) {
                r.onReceive(app, installed);
            }
        }
    }
}
