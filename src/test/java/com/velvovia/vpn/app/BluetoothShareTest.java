package com.velvovia.vpn.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The share screen's Bluetooth entry sends the app's own installed APK to the Bluetooth app. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothShareTest {

    @Test
    public void bluetoothSendsTheInstalledApk() throws Exception {
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
        activity.findViewById(R.id.tv_bluetooth_share).performClick();

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("*/*", send.getType());
        assertEquals(activity.getString(R.string.bluetooth_package_name), send.getPackage());
        // sourceDir is the path of the installed APK, so the stream must point at exactly that
        // file.
        String apk = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0).sourceDir;
        assertEquals(Uri.fromFile(new File(apk)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
