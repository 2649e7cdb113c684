/*
 * Writes an "app_update_config" JSON into FirebaseConfigManager's online config, launches
 * MainActivity, lets its splash end, and then checks the update dialog that follows. A config with
 * version code 2 is offered, while version code 1 offers nothing. shows_daily limits how many
 * times a day the dialog appears. UpdateManager's instance and MainActivity.splashFragment are
 * static, so both are reset before and after every test.
 */
package com.velvovia.vpn.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import co.mellevel.lib.stat.config.FirebaseConfigManager;

import com.velvovia.vpn.activity.MainActivity;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Update check: the online "app_update_config" brings up the update dialog when the splash ends. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @Before
    @After
    public void freshUpdateManager() throws Exception {
        // UpdateManager is a process singleton holding the last update info; each test starts it
        // afresh, and no later test finds the update this one announced.
        Field field = UpdateManager.class.getDeclaredField("instance");
        // The field is private static. Nulling it makes the next getInstance call build a new
        // manager.
        field.setAccessible(true);
        field.set(null, null);
        // Cleared so that each launch starts with no splash fragment left from an earlier
        // activity.
        MainActivity.splashFragment = null;
    }

    private static void onlineUpdate(int versionCode, int showsDaily) {
        Map<String, Object> online = new HashMap<>();
        online.put("app_update_config", "{\"enable\":true,\"version_code\":" + versionCode
                + ",\"version_name\":\"2.0\",\"title\":\"New version\",\"description\":\"Faster servers\","
                + "\"shows_daily\":" + showsDaily + ",\"interval_hours\":0,\"gp_url\":\"https://localhost/app\"}");
        FirebaseConfigManager.updateOnlineConfig(online);
        // Idling lets whatever the config update posted to the main looper run before the activity
        // is built.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the main screen, waits for its start-up task to read the update info, and ends the splash. */
    private static MainActivity launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UpdateManager manager = UpdateManager.getInstance(RuntimeEnvironment.getApplication());
        // Waits up to 500 × 10 ms for the start-up task, running off the main thread, to make the
        // manager report an update. When no update is on offer, the loop simply runs out after
        // about five seconds.
        for (int i = 0; i < 500 && !manager.isUpdateAvailable(); i++) {
            Thread.sleep(10);
        }
        // Advances the main looper clock one second at a time, at most 20 seconds, until the
        // splash layout stops being visible. The dialog is checked only after that.
        for (int i = 0; i < 20 && activity.findViewById(R.id.layout_container_splash).getVisibility() == android.view.View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return activity;
    }

    @Test
    public void newerVersionOnlineIsOfferedAfterTheSplashAndOpensTheStore() throws Exception {
        onlineUpdate(2, 1);
        MainActivity activity = launch();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("New version", ((TextView) dialog.findViewById(R.id.update_title)).getText().toString());
        assertEquals("Faster servers", ((TextView) dialog.findViewById(R.id.update_description)).getText().toString());

        dialog.findViewById(R.id.update_btn).performClick();
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), intent.getDataString());
        assertEquals("com.android.vending", intent.getPackage());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dialogIsShownNoMoreOftenThanTheDailyLimit() throws Exception {
        onlineUpdate(2, 1);
        launch();
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        // With shows_daily at 1, this showing uses up the day's allowance.
        first.findViewById(R.id.update_close_btn).performClick();
        assertFalse(first.isShowing());

        // the next launch of the day shows nothing
        MainActivity.splashFragment = null;
        launch();
        // The latest dialog still being the first one shows that no new dialog was created.
        assertEquals(first, ShadowDialog.getLatestDialog());
    }

    @Test
    public void installedVersionOnlineOffersNothing() throws Exception {
        onlineUpdate(1, 3);
        launch();
        // ShadowDialog is reset between tests, so null here means this test made no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
