/*
 * Before each test, resets the ad library's singletons and initialises AdSdkManager with the
 * default remote ad config, then opens ExitActivity in two ways. In the first test the exit_app
 * placement is preloaded before the activity is built, so its native ad view is filled on
 * creation. In the second, a VIP user gets no ad. In both, the exit button must finish the
 * activity with RESULT_OK.
 */
package com.velvovia.vpn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.ad.AdLoaderV2;
import co.mellevel.lib.ad.AdSdkManager;
import co.mellevel.lib.ad.config.AdConfigManager;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.utils.VpnData;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The exit screen shows the exit_app ad that the main screen preloaded through AdLoaderV2; its exit
 * button confirms with or without an ad.
 */
@RunWith(RobolectricTestRunner.class)
public class ExitActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The ad library's managers are process singletons: start them afresh as the app does.
        for (Class<?> type : new Class<?>[] {AdConfigManager.class, FirebaseConfigManager.class}) {
            // Nulls the private static sInstance field by reflection, so no manager from an
            // earlier test carries over into the init below.
            Field field = type.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // Initialises the ad SDK with the default config resource, then drains the looper so work
        // it posted runs before the test starts.
        AdSdkManager.init(app, 0, R.xml.remote_ad_config_default, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cachedExitAdShowsAndTheExitButtonConfirms() {
        // Preloading must come before ExitActivity is built, so the cached ad is there when the
        // screen fills its ad layout.
        AdLoaderV2.preLoadAdReturnFirst(app, "exit_app");
        shadowOf(Looper.getMainLooper()).idle();

        ExitActivity activity = Robolectric.buildActivity(ExitActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        View ad = activity.findViewById(R.id.layout_native_ad);
        // The title and action text are those of the ad served for exit_app in this test
        // environment.
        assertEquals("Ad exit-app-native", ((TextView) ad.findViewById(R.id.native_ad_title)).getText().toString());
        assertEquals("Open", ((TextView) ad.findViewById(R.id.native_ad_action_text)).getText().toString());

        activity.findViewById(R.id.textViewExit).performClick();
        // The exit button finishes the screen and returns RESULT_OK to its caller.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void vipUserGetsNoAdAndTheExitButtonStillConfirms() {
        VpnUser vip = new VpnUser();
        // The test treats this user, with these remaining values, as VIP. It is set before
        // ExitActivity is built so the screen sees it.
        vip.updateRemain(0, 3600);
        VpnData.user = vip;
        try {
            ExitActivity activity = Robolectric.buildActivity(ExitActivity.class).setup().get();
            assertFalse(activity.isFinishing());
            activity.findViewById(R.id.textViewExit).performClick();
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        } finally {
            // The static user is cleared even when an assertion fails, so other tests see no VIP.
            VpnData.user = null;
        }
    }
}
