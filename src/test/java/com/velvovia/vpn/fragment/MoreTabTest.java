/*
 * Checks that each entry of the More tab starts the right screen or intent. Before each test the
 * activity is built, the splash is waited out and the More tab is selected. tap clicks one entry,
 * idles the main looper and returns the next started-activity intent, or null when none was
 * started. The Facebook test changes the package manager between taps to reach three outcomes in
 * turn. resetStatics clears the static fields that these screens set.
 */
package com.velvovia.vpn.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import co.mellevel.lib.fb.activity.ACFeedbackActivity;

import com.velvovia.vpn.activity.MainActivity;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.SettingActivity;
import com.velvovia.vpn.app.ShareActivity;
import com.velvovia.vpn.apps.VpnConfig;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The More tab's entries start feedback, share, store rating, the Facebook page and settings. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

    private MainActivity activity;

    @Before
    public void openMoreTab() {
        // setup() takes the activity to the resumed state.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View splash = activity.findViewById(R.id.layout_container_splash);
        // Gives the splash up to 20 s of looper time and stops early once it hides. There is no
        // assertion, so a splash that never hides shows up later as a failing tap.
        for (int i = 0; i < 20 && splash.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        activity.findViewById(R.id.main_tab_more_Layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void resetStatics() {
        MainActivity.splashFragment = null;
        VpnConfig.configLoaded = false;
    }

    /**
     * getNextStartedActivity takes the intent off Robolectric's queue, so each tap sees only what
     * that tap started.
     */
    private Intent tap(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void feedbackOpensTheFormWithoutEmailForFreeUsersAndSuppressesTheReturnAd() {
        Intent intent = tap(R.id.tv_feedback);
        assertEquals(ACFeedbackActivity.class.getName(), intent.getComponent().getClassName());
        // A free user gets no email_required extra.
        assertFalse(intent.hasExtra("email_required"));
        // Opening feedback sets this static; resetStatics clears it after each test.
        assertTrue(VpnConfig.configLoaded);
    }

    @Test
    public void shareAndSettingsOpenTheirScreens() {
        assertEquals(ShareActivity.class.getName(), tap(R.id.tv_share).getComponent().getClassName());
        assertEquals(SettingActivity.class.getName(), tap(R.id.tv_setting).getComponent().getClassName());
    }

    @Test
    public void rateOpensTheStoreListingAndIsRemembered() {
        Intent intent = tap(R.id.tv_rate);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The store link is built from the app's own package name.
        assertEquals("market://details?id=" + activity.getPackageName(), intent.getDataString());
        assertTrue(AppContext.getAppPrefs().getBoolean("rating_client", false));
    }

    @Test
    public void likeOpensTheFacebookPageInTheAppElseOnTheWebElseToasts() {
        String page = activity.getString(R.string.facebook_page_id);
        // With no Facebook app installed, the entry opens the web page.
        assertEquals("https://m.facebook.com/" + page, tap(R.id.tv_like_facebook).getDataString());

        // Once the Facebook package is installed, the entry tries the app first.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = activity.getString(R.string.facebook_package_name);
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        // With activity checking on, starting an intent that no activity resolves throws, so
        // nothing is recorded and the entry shows its toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(null, tap(R.id.tv_like_facebook));
        assertEquals("Something wrong happens!", ShadowToast.getTextOfLatestToast());

        Intent handler = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("fb://page/" + page));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(handler, new android.content.pm.ResolveInfo());
        assertEquals("fb://page/" + page, tap(R.id.tv_like_facebook).getDataString());
    }
}
