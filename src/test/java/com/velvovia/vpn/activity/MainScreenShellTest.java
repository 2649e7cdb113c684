/*
 * Checks the main screen's outer behaviour with Robolectric: splash countdown and skip, tab
 * switching and back, the VIP tab's red dot across launches, opening a tab from another screen,
 * the app wall and the launcher shortcut. Each test builds MainActivity fresh and advances the
 * paused main looper in whole seconds to move the splash countdown. startPastSplash is the shared
 * way to reach a running screen with the splash gone. The before step rebuilds the ad manager
 * singleton through reflection and re-inits the ad SDK from the defaults XML. The after step
 * clears the static splash fragment, since both would otherwise carry over between tests.
 */
package com.velvovia.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.mellevel.lib.ad.AdSdkManager;
import co.mellevel.lib.ad.config.AdConfigManager;

import com.mobvista.msdk.shell.MVActivity;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.SettingActivity;
import com.velvovia.vpn.dialog.VpnShortcutDialog;
import com.velvovia.vpn.view.MyTabHost;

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
import org.robolectric.android.controller.ActivityController;
import org.xmlpull.v1.XmlPullParser;

/**
 * The main screen's shell: tab bar, back key, splash skip, VIP-tab red dot, tab opened from another
 * screen, the launcher's app shortcut.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenShellTest {

    @Before
    public void freshAdLibrary() throws Exception {
        // The ad manager is a process singleton that keeps ads loaded by earlier tests; start it
        // afresh as a new process does, so no exit ad is cached yet.
        Field field = AdConfigManager.class.getDeclaredField("sInstance");
        // setAccessible lets the field be written whatever its declared access.
        field.setAccessible(true);
        // The target object is null because the field is static.
        field.set(null, null);
        AdSdkManager.init(RuntimeEnvironment.getApplication(), 0, R.xml.remote_ad_config_default, false);
        // Runs the work the init posted to the main looper before a test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void clearSplash() {
        MainActivity.splashFragment = null;
    }

    private static void idleSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Starts the main screen and lets the splash count down and go. */
    private static MainActivity startPastSplash() {
        // Waits up to 20 virtual seconds, one at a time, stopping as soon as the splash container
        // is no longer visible. The assert then requires GONE, not just INVISIBLE.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View splash = activity.findViewById(R.id.layout_container_splash);
        for (int i = 0; i < 20 && splash.getVisibility() == View.VISIBLE; i++) {
            idleSeconds(1);
        }
        assertEquals(View.GONE, splash.getVisibility());
        return activity;
    }

    @Test
    public void tabTapCountsAsPrivacyAgreementAndBackReturnsHomeThenLeaves() {
        MainActivity activity = startPastSplash();
        MyTabHost tabHost = activity.findViewById(R.id.tabhost);
        // Before any tab tap, the privacy banner is showing.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_bottom_privacy_layout).getVisibility());

        activity.findViewById(R.id.main_tab_more_Layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("more", tabHost.getCurrentTabTag());
        // The selected tab's button is left unclickable.
        assertFalse(activity.findViewById(R.id.main_tab_more_Layout).isClickable());
        // One tap writes two flags: user_click_connect_flag in the app prefs and agree_privacy in
        // vpn.prefs (mode 0 is MODE_PRIVATE).
        assertTrue(AppContext.getAppPrefs().getBoolean("user_click_connect_flag", false));
        assertTrue(activity.getSharedPreferences("vpn.prefs", 0).getBoolean("agree_privacy", false));

        // back from another tab goes to Home, whose privacy banner is now gone
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("connect", tabHost.getCurrentTabTag());
        // The banner becomes INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_bottom_privacy_layout).getVisibility());

        // back on Home with no exit ad sends the app to the background without finishing it
        activity.onBackPressed();
        // The shadow records moveTaskToBack; isFinishing stays false, so the activity was kept.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void launchersAppShortcutOpensTheShortcutMenu() throws Exception {
        // A plain Activity, never set up, is used only to reach the package manager and resources.
        Activity app = Robolectric.buildActivity(Activity.class).get();
        ActivityInfo main = app.getPackageManager().getActivityInfo(
                new ComponentName(app, MainActivity.class), PackageManager.GET_META_DATA);
        // The shortcuts XML is found through MainActivity's manifest meta-data entry
        // android.app.shortcuts.
        XmlResourceParser xml = app.getResources().getXml(main.metaData.getInt("android.app.shortcuts"));
        Intent intent = null;
        // Walks the parser to the first <intent> tag and builds the intent from its action,
        // targetPackage and targetClass attributes in the Android namespace. With no such tag,
        // intent stays null and the next assertion fails.
        while (intent == null && xml.next() != XmlPullParser.END_DOCUMENT) {
            if ("intent".equals(xml.getName())) {
                String ns = "http://schemas.android.com/apk/res/android";
                intent = new Intent(xml.getAttributeValue(ns, "action")).setClassName(
                        xml.getAttributeValue(ns, "targetPackage"), xml.getAttributeValue(ns, "targetClass"));
            }
        }
        assertEquals(VpnShortcutDialog.class.getName(), intent.getComponent().getClassName());

        // started as the launcher would: the menu's settings entry opens the settings
        VpnShortcutDialog menu = Robolectric.buildActivity(VpnShortcutDialog.class, intent).setup().get();
        menu.findViewById(R.id.textViewSetting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // Once it has opened the settings, the menu finishes itself.
        assertTrue(menu.isFinishing());
    }

    @Test
    public void homeIconOpensTheAppWallOnceTheSplashIsDone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Writes the app-wall unit id into the installed package's application meta-data before
        // the screen starts, so the wall has an id to show.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("mob_vista_app_wall_unit_id", "wall-1");
        MainActivity activity = startPastSplash();
        // the first tap brings back the splash, kept for its ad, for the last time; once it is
        // skipped, the next tap opens the wall
        View icon = activity.findViewById(R.id.connect_action_bar_icon);
        // The first tap brings the splash back.
        icon.performClick();
        idleSeconds(1);
        // (the splash drops a dismiss within 500 ms of the wall clock after its last one)
        Thread.sleep(600);
        activity.findViewById(R.id.skipTextView).performClick();
        idleSeconds(1);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_container_splash).getVisibility());
        icon.performClick();
        // With the splash skipped, the second tap starts MVActivity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MVActivity.class.getName(), intent.getComponent().getClassName());

        // the stand-in shows the unit id; back closes it onto the Home tab
        ActivityController<MVActivity> wall = Robolectric.buildActivity(MVActivity.class, intent).setup();
        // The wall's first content child is the text view holding its unit id.
        TextView text = (TextView) ((ViewGroup) wall.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("App wall, unit id: wall-1", text.getText().toString());
        wall.get().onBackPressed();
        assertTrue(wall.get().isFinishing());
        assertEquals("connect", ((MyTabHost) activity.findViewById(R.id.tabhost)).getCurrentTabTag());
    }

    @Test
    public void rotatedDuringTheSplashCountdownTheAppRunsPastItsEnd() {
        // Recreates the activity two virtual seconds into the countdown, as a rotation would, then
        // runs ten more.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleSeconds(2);
        controller.recreate();
        idleSeconds(10);
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void backDuringSplashIsIgnoredAndSkipEndsIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View splash = activity.findViewById(R.id.layout_container_splash);
        View skip = activity.findViewById(R.id.skipTextView);
        // Back pressed one second into the splash leaves the splash visible and the task in front.
        idleSeconds(1);
        activity.onBackPressed();
        idleSeconds(1);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // the skip text shows from "3" on
        idleSeconds(2);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        idleSeconds(1);
        assertEquals(View.GONE, splash.getVisibility());
        // Skipping also clears the static splashFragment, which clearSplash resets for tests that
        // end early.
        assertEquals(null, MainActivity.splashFragment);
    }

    @Test
    public void vipTabRedDotShowsFromSecondLaunchUntilVipTabIsOpened() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // Eight virtual seconds are enough for the splash and the 3 s launch count on the first
        // launch, which shows no dot.
        idleSeconds(8);
        assertEquals(View.GONE, first.get().findViewById(R.id.main_tab_vip_reddot).getVisibility());
        // The first screen is destroyed before the second is built, so only one is alive at a
        // time.
        first.pause().stop().destroy();

        // the launch count is taken 3 s after the screen is created
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleSeconds(4);
        View redDot = second.findViewById(R.id.main_tab_vip_reddot);
        assertEquals(View.VISIBLE, redDot.getVisibility());
        second.findViewById(R.id.main_tab_vip_Layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the VIP tab hides the dot, and the third launch shows it still hidden, so the
        // visit is kept across launches.
        assertEquals(View.GONE, redDot.getVisibility());

        MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleSeconds(4);
        assertEquals(View.GONE, third.findViewById(R.id.main_tab_vip_reddot).getVisibility());
    }

    @Test
    public void anotherScreenOpensTheVipTab() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Eight virtual seconds let the splash end before the other screen is opened.
        idleSeconds(8);
        Activity other = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // openVipTab only starts an intent from the other screen; the test captures it rather than
        // letting it run.
        MainActivity.openVipTab(other);
        Intent intent = shadowOf(other).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

        // Delivers the intent to the running screen through onNewIntent instead of building a
        // second MainActivity.
        controller.newIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        MyTabHost tabHost = controller.get().findViewById(R.id.tabhost);
        assertEquals("vip", tabHost.getCurrentTabTag());
        // The VIP tab's button is unclickable once it is the selected tab.
        assertFalse(controller.get().findViewById(R.id.main_tab_vip_Layout).isClickable());
    }
}
