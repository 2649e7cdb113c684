/*
 * Checks the start path. Robolectric creates the manifest's Application, which must be an
 * AppContext and the same object AppContext.getInstance returns. MainActivity is then built to the
 * resumed state, and the main looper is advanced one second at a time, at most 20 times, until the
 * splash is GONE. Finally the tab host switches to each remaining tab, idling after each switch so
 * the tab's fragment transaction runs before the fragment is looked up by tag.
 */
package com.velvovia.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.view.MyTabHost;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app starts as Android starts it: the Application, then the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void mainScreenShowsItsTabsAndTheSplashEnds() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppContext);
        assertSame(RuntimeEnvironment.getApplication(), AppContext.getInstance());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        MyTabHost tabHost = activity.findViewById(R.id.tabhost);
        // The connect tab is the one open after start.
        assertEquals("connect", tabHost.getCurrentTabTag());
        View splash = activity.findViewById(R.id.layout_container_splash);
        assertEquals(View.VISIBLE, splash.getVisibility());

        for (int i = 0; i < 20 && splash.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // GONE rather than INVISIBLE; reaching the 20-second cap with the splash still up fails
        // here.
        assertEquals(View.GONE, splash.getVisibility());

        // the other three tabs open their fragments
        for (String tag : new String[] {"server", "vip", "more"}) {
            tabHost.setCurrentTabByTag(tag);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tag, tabHost.getCurrentTabTag());
            // The tag serves as the failure message; findFragmentByTag returns null for a tab that
            // never added its fragment, which fails here with a NullPointerException.
            assertTrue(tag, activity.getSupportFragmentManager().findFragmentByTag(tag).isAdded());
        }
    }
}
