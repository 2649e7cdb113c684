/*
 * Exercises MainActivity's ad placements with the ad library initialised from the app's defaults
 * XML; each test reads the title text of the native ad shown in a container. Before each test the
 * sInstance singletons of AdConfigManager and FirebaseConfigManager are set to null and
 * AdSdkManager is initialised again, so no config carries over. After each test the static
 * MainActivity.splashFragment is cleared for the same reason. Time is driven through the looper's
 * clock, plus a real sleep where the splash placement also waits on the wall clock.
 */
package com.velvovia.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.ad.AdSdkManager;
import co.mellevel.lib.ad.config.AdConfigManager;
import co.mellevel.lib.stat.config.FirebaseConfigManager;

import com.velvovia.vpn.app.ExitActivity;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The ads of the main screen, with the ad network stand-ins answering the defaults XML's placements:
 * the splash ad, the Home tab's native ad, and the exit ad on back.
 */
@RunWith(RobolectricTestRunner.class)
public class AdScreensTest {

    @Before
    public void freshAdLibrary() throws Exception {
        // Both singletons are set to null through reflection so the init below builds new ones
        // instead of reusing an earlier test's.
        for (Class<?> type : new Class<?>[] {AdConfigManager.class, FirebaseConfigManager.class}) {
            // getDeclaredField throws NoSuchFieldException if the field is renamed, which fails
            // the set-up.
            Field field = type.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        AdSdkManager.init(RuntimeEnvironment.getApplication(), 0, R.xml.remote_ad_config_default, false);
        // Runs the main-thread work that init posted before any test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void clearSplash() {
        MainActivity.splashFragment = null;
    }

    /**
     * Advances the looper's clock and runs every task that falls due; no real time passes.
     */
    private static void idleSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String title(View root) {
        // Throws if the root holds no native_ad_title TextView, which fails the calling test.
        return ((TextView) root.findViewById(R.id.native_ad_title)).getText().toString();
    }

    @Test
    public void splashShowsItsAdAndTheHomeIconBringsTheSplashBack() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the splash placement hands its ad over after 2 s of the wall clock and of the looper's
        Thread.sleep(2100);
        // Three looper seconds after the two real ones cover both clocks the handover waits on.
        idleSeconds(3);
        View splash = activity.findViewById(R.id.layout_container_splash);
        assertTrue(splash.isShown());
        assertEquals("Ad splash-native", title(activity.findViewById(R.id.adContainer)));

        // at the countdown's end the splash with its ad shrinks away but is kept
        idleSeconds(6);
        assertFalse(splash.isShown());
        // Hidden but not finished: the splash fragment is kept, which lets the icon bring it back.
        assertFalse(MainActivity.splashFragment.isFinished());
        View icon = activity.findViewById(R.id.connect_action_bar_icon);
        // The icon's tag is "splash" while the kept splash can be reopened.
        assertEquals("splash", icon.getTag());
        icon.performClick();
        idleSeconds(1);
        // One looper second is enough for the splash to show again, still with its original ad.
        assertTrue(splash.isShown());
        assertEquals("Ad splash-native", title(activity.findViewById(R.id.adContainer)));
    }

    @Test
    public void homeTabShowsTheHomePageNativeAd() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleSeconds(1);
        View extra = activity.findViewById(R.id.connect_extra_layout);
        assertTrue(extra.isShown());
        assertEquals("Ad home-page-native", title(extra));
    }

    @Test
    public void backOnHomeWithACachedExitAdOpensTheExitScreenWhoseExitLeaves() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 20 looper seconds for the splash to end before the exit-ad preload is timed.
        for (int i = 0; i < 20 && activity.isSplashShowing(); i++) {
            idleSeconds(1);
        }
        // the main screen preloads the exit ad 5 s after it starts
        idleSeconds(6);
        activity.onBackPressed();
        // The exit screen is started for a result; 10020 is the request code the main screen uses
        // for it.
        ShadowActivity.IntentForResult exit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ExitActivity.class.getName(), exit.intent.getComponent().getClassName());
        assertEquals(10020, exit.requestCode);
        // The task stays in front until the exit screen answers.
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        ExitActivity screen = Robolectric.buildActivity(ExitActivity.class, exit.intent).setup().get();
        assertEquals("Ad exit-app-native", title(screen.findViewById(R.id.layout_native_ad)));
        screen.findViewById(R.id.textViewExit).performClick();
        // Hands the exit screen's result back to the main screen as the framework would, and that
        // result moves the task to the back.
        shadowOf(activity).receiveResult(exit.intent, shadowOf(screen).getResultCode(), null);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
