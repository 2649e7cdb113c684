/*
 * Installs Chrome with a MAIN/LAUNCHER activity in the shadow package manager, opens
 * MainActivity's more tab, taps the Protector entry and builds ProtectorActivity from the intent
 * that tap started. The grid is filled from a worker thread, so the test polls the main looper
 * until it has items. A touch down and up on the first tile must then start Chrome's launcher
 * component. tearDown clears VpnConfig's static lists so the next test loads them again.
 */
package com.velvovia.vpn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.velvovia.vpn.activity.MainActivity;
import com.velvovia.vpn.apps.VpnConfig;
import com.velvovia.vpn.view.MyTabHost;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The More tab opens the Protector panel, which lists the shipped apps and starts an installed one. */
@RunWith(RobolectricTestRunner.class)
public class ProtectorActivityTest {

    @After
    public void tearDown() {
        // builtinApps and promoApps are static, so clearing them makes the next test read the
        // lists again.
        VpnConfig.builtinApps.clear();
        VpnConfig.promoApps = null;
    }

    @Test
    public void listsTheShippedAppsAndStartsAnInstalledOne() throws Exception {
        // Chrome, the first app of assets/apps.json, is installed with a launcher activity.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        // Both the package and a launcher intent filter are needed for a launch intent to resolve
        // to com.android.chrome.Main, which the tap below must start.
        pm.installPackage(chrome);
        ComponentName launcher = new ComponentName("com.android.chrome", "com.android.chrome.Main");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MyTabHost tabHost = main.findViewById(R.id.tabhost);
        tabHost.setCurrentTabByTag("more");
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.tv_vpn_protector).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ProtectorActivity.class.getName(), opened.getComponent().getClassName());

        ProtectorActivity protector = Robolectric.buildActivity(ProtectorActivity.class, opened).setup().get();
        GridView grid = protector.findViewById(R.id.gridViewProtectorApps);
        // The list is read on a worker thread and handed to the main thread.
        for (int i = 0; i < 100 && grid.getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The four shipped apps and the "add" tile.
        assertEquals(5, grid.getCount());
        // The first tile is built straight from the adapter, outside any layout pass.
        View tile = grid.getAdapter().getView(0, null, grid);
        assertEquals("Chrome", ((TextView) tile.findViewById(R.id.textViewProtectorAppName)).getText().toString());

        // A tap: press, release, and the click after the release animation.
        long now = SystemClock.uptimeMillis();
        // Both events carry the same time and position, and the click comes from the view's own
        // touch handling rather than performClick.
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        // Half a second of looper time lets the click that is posted after the release run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent started = shadowOf(protector).getNextStartedActivity();
        assertNotNull(started);
        // The started intent names exactly the launcher component registered above.
        assertEquals(launcher, started.getComponent());
    }
}
