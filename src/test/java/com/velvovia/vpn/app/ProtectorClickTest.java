/*
 * Covers taps in ProtectorActivity on apps that are not installed. A promo app set through the
 * Firebase remote config defaults must appear as a sixth tile, and its tap opens the market page
 * and posts its params to a local HTTP server. A shipped app's tap writes clicked_app.json; once
 * that package is installed and MainActivity opens, the delayed sync moves it into
 * installed_app.json. tearDown stops the server and clears the config defaults and the VpnConfig
 * statics, since all of them outlive a test.
 */
package com.velvovia.vpn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velvovia.vpn.activity.MainActivity;
import com.velvovia.vpn.apps.VpnConfig;
import com.velvovia.vpn.util.FileUtils;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Taps in the Protector on apps that are not installed: promo apps and the install sync. */
@RunWith(RobolectricTestRunner.class)
public class ProtectorClickTest {
    /**
     * Stays null in the test that needs no server, which is why tearDown checks it before
     * stopping.
     */
    private HttpServer clickServer;

    @After
    public void tearDown() {
        if (clickServer != null) {
            clickServer.stop(0);
        }
        // Empty defaults drop the promo entry, so later tests see only the shipped apps.
        FirebaseRemoteConfig.getInstance().setDefaults(new HashMap<String, Object>());
        VpnConfig.builtinApps.clear();
        VpnConfig.promoApps = null;
    }

    @Test
    public void promoAppFromRemoteConfigShowsAndItsTapPostsTheClickRecord() throws Exception {
        // Each request body is added as one string, and the test takes the first one it receives.
        final BlockingQueue<String> clicks = new ArrayBlockingQueue<>(4);
        // Port 0 on loopback lets the system choose a free port, which is read back through
        // getAddress for the click URL.
        clickServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        clickServer.createContext("/click", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // The \\A delimiter makes next() return the whole body as one token.
                clicks.add(new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
                // A length of -1 sends no response body.
                ex.sendResponseHeaders(200, -1);
                ex.close();
            }
        });
        clickServer.start();
        // the promo app's icon is cached already, else the first load skips it
        String icon = "http://127.0.0.1/promo.png";
        // The icon is written under the cache path for its URL-derived file name, and one byte is
        // enough for the file to exist.
        FileUtils.writeBytes(AppContext.getCachePath(FileUtils.urlToFileName(icon, true)), new byte[] {1});
        // Under "all", one app with its package, name, icon URL, a click URL pointing at the local
        // server, and the params to post on a click.
        String promo = "{\"all\":[{\"app\":\"com.example.promo\",\"name\":\"Promo\",\"icon\":\"" + icon + "\","
                + "\"click\":\"http://127.0.0.1:" + clickServer.getAddress().getPort() + "/click\","
                + "\"params\":{\"src\":\"protector\"}}]}";
        // As a default, this value is what FirebaseRemoteConfig returns for protector_promo_apps
        // when nothing has been fetched.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("protector_promo_apps", promo));

        ProtectorActivity protector = Robolectric.buildActivity(ProtectorActivity.class).setup().get();
        GridView grid = protector.findViewById(R.id.gridViewProtectorApps);
        // the four shipped apps, the promo app and the "add" tile
        for (int i = 0; i < 100 && grid.getCount() < 6; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Six means four shipped apps, the promo app and the add tile; five would mean the promo
        // entry was skipped.
        assertEquals(6, grid.getCount());
        View tile = null;
        // The promo tile has no fixed position, so the tiles are searched by name; if none
        // matches, tile stays null and tap fails.
        for (int i = 0; i < grid.getCount() && tile == null; i++) {
            View v = grid.getAdapter().getView(i, null, grid);
            if ("Promo".equals(((TextView) v.findViewById(R.id.textViewProtectorAppName)).getText().toString())) {
                tile = v;
            }
        }
        tap(tile);

        Intent store = shadowOf(protector).getNextStartedActivity();
        // Tapping an app that is not installed opens its market page by package id.
        assertEquals("market://details?id=com.example.promo", store.getDataString());
        // Waits up to 5 s for the post; poll returns null on timeout, and the JSON parse then
        // fails the test.
        String posted = clicks.poll(5, TimeUnit.SECONDS);
        // The posted body is a JSON object holding the params given in the config.
        assertEquals("protector", new JSONObject(posted).getString("src"));
    }

    @Test
    public void clickedAppInstalledLaterIsMovedToTheInstallRecordAfterTheMainScreenOpens() throws Exception {
        ProtectorActivity protector = Robolectric.buildActivity(ProtectorActivity.class).setup().get();
        GridView grid = protector.findViewById(R.id.gridViewProtectorApps);
        for (int i = 0; i < 100 && grid.getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Gmail, the second shipped app, is not installed: its tap records the click
        tap(grid.getAdapter().getView(1, null, grid));
        // The tap records the package as a key in clicked_app.json under the app's files path.
        File clicked = new File(AppContext.getFilePath("clicked_app.json"));
        assertTrue(new JSONObject(FileUtils.readString(clicked.getPath(), "UTF-8")).has("com.google.android.gm"));

        PackageInfo gmail = new PackageInfo();
        gmail.packageName = "com.google.android.gm";
        // The package is installed only after the click, which is the case the sync handles.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gmail);
        // Creating the main screen is what schedules the sync; the activity itself is not kept.
        Robolectric.buildActivity(MainActivity.class).setup();
        File installed = new File(AppContext.getFilePath("installed_app.json"));
        // the sync runs 5 s after the main screen's create, on a worker thread
        for (int i = 0; i < 100 && !installed.exists(); i++) {
            // Each pass advances the main looper 100 ms and sleeps 20 ms so the worker can run;
            // 100 passes cover 10 s of looper time, past the 5 s delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // A further 200 ms lets the worker finish writing after the file first appears, before
        // both files are read.
        Thread.sleep(200);
        // The package now sits in the install record and is gone from the click record.
        assertTrue(new JSONObject(FileUtils.readString(installed.getPath(), "UTF-8")).has("com.google.android.gm"));
        assertFalse(new JSONObject(FileUtils.readString(clicked.getPath(), "UTF-8")).has("com.google.android.gm"));
    }

    /** Press, release, and the click after the release animation. */
    private static void tap(View tile) {
        // Down and up share one timestamp and position, so the tile sees a single quick tap.
        long now = SystemClock.uptimeMillis();
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        // Half a second of looper time lets the posted click run before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
