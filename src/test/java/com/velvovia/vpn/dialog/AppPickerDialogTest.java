/*
 * Walks the Protector screen's add tile through the app picker dialog and back, and checks that an
 * app installed through the shadow package manager can be checked there and then shows up in the
 * Protector grid. Both the grid and the picker list are filled from worker threads, so the test
 * alternates short real sleeps with main-looper idling until their counts settle. The helpers find
 * the picker's ListView by walking the dialog's view tree and tap the add tile with real touch
 * events. Static VpnConfig lists are cleared after each test so the next one starts empty.
 */
package com.velvovia.vpn.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovia.vpn.app.ProtectorActivity;
import com.velvovia.vpn.apps.VpnConfig;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The Protector's "add" tile opens the app picker; an installed app checked there joins the panel. */
@RunWith(RobolectricTestRunner.class)
public class AppPickerDialogTest {

    @After
    public void tearDown() {
        // builtinApps and promoApps are static, so they outlive the activity and would carry over
        // into the next test.
        VpnConfig.builtinApps.clear();
        VpnConfig.promoApps = null;
    }

    @Test
    public void checkedInstalledAppJoinsTheProtectorPanel() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.example.maps";
        pm.installPackage(maps);
        ComponentName launcher = new ComponentName("com.example.maps", "com.example.maps.Main");
        // The package, an activity of it and an ACTION_MAIN filter with CATEGORY_LAUNCHER are all
        // registered, so the app resolves as a launchable app.
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);

        ProtectorActivity protector = Robolectric.buildActivity(ProtectorActivity.class).setup().get();
        GridView grid = protector.findViewById(R.id.gridViewProtectorApps);
        // Five tiles, with the add tile last at index 4.
        waitFor(grid, 5);
        // the "add" tile is the last
        tap(grid.getAdapter().getView(4, null, grid));

        AlertDialog picker = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // ProgressDialog extends AlertDialog, so the extra check skips a loading spinner; the
            // last matching dialog shown is kept as the picker.
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
                picker = (AlertDialog) d;
            }
        }
        // The list is found by searching the dialog window's decor view instead of by id.
        ListView list = findList(picker.getWindow().getDecorView());
        // the four built-ins (checked) and, once loaded, the installed launcher app
        for (int i = 0; i < 100 && list.getCount() < 5; i++) {
            // Each round sleeps 20 ms for the worker and then idles the looper to deliver its
            // result; 100 rounds give up to about 2 seconds.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(5, list.getCount());
        // No loading spinner may still be showing once the list is full.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        // Position 4 is the fifth row, the installed app after the four built-ins; clicking it
        // checks it.
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 0);
        // The positive button confirms the selection and hands it to the Protector screen.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The grid grows from five tiles to six once the app is added.
        waitFor(grid, 6);
        assertEquals(6, grid.getCount());
        boolean listed = false;
        for (int i = 0; i < grid.getCount(); i++) {
            TextView name = grid.getAdapter().getView(i, null, grid).findViewById(R.id.textViewProtectorAppName);
            // A tile counts when its name reads the package name; |= keeps listed true once any
            // tile has matched.
            listed |= "com.example.maps".equals(name.getText().toString());
        }
        assertTrue(listed);
    }

    /**
     * Depth-first search that returns the first ListView met, or null when the tree has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 seconds, idling the main looper each round so
     * results handed over from the worker are applied, then asserts the exact count.
     */
    private static void waitFor(GridView grid, int count) throws InterruptedException {
        // the list is read on a worker thread and handed to the main thread
        for (int i = 0; i < 100 && grid.getCount() != count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, grid.getCount());
    }

    /**
     * A down and an up at the same moment and at point (10, 10) make a tap for the view's touch
     * handling; the 500 ms of looper time then let any delayed click handling run.
     */
    private static void tap(View tile) {
        long now = SystemClock.uptimeMillis();
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
