/*
 * Checks that ShareActivity sends the store link through the system chooser and, when the Facebook
 * or WhatsApp package is present, straight to that app. Whether those two entries show depends on
 * the packages registered with the shadow package manager, so each test sets that up before it
 * builds the activity. Outgoing intents are read back with getNextStartedActivity instead of being
 * delivered.
 */
package com.velvovia.vpn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.velvovia.vpn.util.AppUtils;

import free.vpn.unblock.proxy.hinduvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The share screen: the store link goes out through the chooser, Facebook or WhatsApp. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    /**
     * Registers a PackageInfo that carries only a package name with the shadow package manager, so
     * later lookups by that name find an installed package.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void anyAppShareSendsTheMessageWithTheStoreLinkThroughAChooser() {
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
        // without the Facebook and WhatsApp apps their entries stay hidden
        assertEquals(View.GONE, activity.findViewById(R.id.tv_facebook_share).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_whatsapp_share).getVisibility());

        activity.findViewById(R.id.tv_more_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, so it is unpacked before its
        // action and text are checked.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The expected text is the settings_share_content string, a CRLF, then the store URL.
        assertEquals(activity.getString(R.string.settings_share_content) + "\r\n" + AppUtils.getStoreUrl(activity),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void installedFacebookAndWhatsAppGetTheLinkDirectly() {
        // Both package names come from the same string resources that the assertions compare
        // against, so they cannot drift apart.
        install(RuntimeEnvironment.getApplication().getString(R.string.facebook_package_name));
        install(RuntimeEnvironment.getApplication().getString(R.string.whatsapp_package_name));
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();

        View facebook = activity.findViewById(R.id.tv_facebook_share);
        assertEquals(View.VISIBLE, facebook.getVisibility());
        facebook.performClick();
        // Each tap starts one intent, and the shadow hands them back in order.
        Intent toFacebook = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.facebook_package_name), toFacebook.getPackage());
        // The direct share carries only the store URL, without the message text.
        assertEquals(AppUtils.getStoreUrl(activity), toFacebook.getStringExtra(Intent.EXTRA_TEXT));

        View whatsapp = activity.findViewById(R.id.tv_whatsapp_share);
        assertEquals(View.VISIBLE, whatsapp.getVisibility());
        whatsapp.performClick();
        Intent toWhatsApp = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.whatsapp_package_name), toWhatsApp.getPackage());
        // Only the end is checked, leaving room for a message before the URL.
        assertTrue(toWhatsApp.getStringExtra(Intent.EXTRA_TEXT).endsWith(AppUtils.getStoreUrl(activity)));
    }
}
