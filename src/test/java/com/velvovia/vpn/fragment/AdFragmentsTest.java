/*
 * Hosts the app's native-ad fragments and the Protector screen's ad card in Robolectric activities
 * and checks which ad each one binds, with placements the ad SDK reads from the
 * remote_ad_config_default XML. setUp clears the ad library's config singletons by reflection and
 * calls AdSdkManager.init again, so every test loads its placements from the same XML, and it
 * registers the com.facebook.katana package so that Audience Network ads can load. Ads arrive
 * through work posted to the main looper, so an idle follows each load and each lifecycle step.
 */
package com.velvovia.vpn.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.mellevel.lib.ad.AdLoaderV2;
import co.mellevel.lib.ad.AdSdkManager;
import co.mellevel.lib.ad.config.AdConfigManager;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.ad.native_ad.FbNativeAd;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.utils.VpnData;

import com.velvovia.vpn.app.ProtectorActivity;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's ad fragments show a native ad that AdLoaderV2 loaded from the defaults XML's placements,
 * with the ad network stand-ins answering: title, text and call to action land in their views.
 */
@RunWith(RobolectricTestRunner.class)
public class AdFragmentsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // With the Facebook app on the device the Audience Network ads load (vpn_conn_succ lists one first).
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        // The ad library's managers are process singletons: start them afresh as the app does.
        for (Class<?> type : new Class<?>[] {AdConfigManager.class, FirebaseConfigManager.class}) {
            // Both classes keep their instance in a private static sInstance field; nulling it
            // drops the manager that an earlier test built.
            Field field = type.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // Starts the SDK with the defaults XML; the idle that follows runs whatever init posted to
        // the main looper.
        AdSdkManager.init(app, 0, R.xml.remote_ad_config_default, false);
        idle();
    }

    @After
    public void tearDown() {
        // VpnData.user is static, so a VIP set by one test would otherwise hide the ads in the
        // next.
        VpnData.user = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is missing.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Activity host(Fragment fragment) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its view exists before the idle runs any
        // work posted during creation.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return activity;
    }

    @Test
    public void postConnectFragmentBindsTheCachedFacebookAd() {
        // As ConnectFragment after a connect: the cached Facebook ad of vpn_conn_succ, handed over.
        AdLoaderV2.preLoadAdReturnFirst(app, "vpn_conn_succ");
        idle();
        // After the idle, the placement's native_fb platform ad sits in the cache and is read back
        // from there.
        BaseNativeAd ad = (BaseNativeAd) AdLoaderV2.getCachedPlatformAd(app, "vpn_conn_succ", "native_fb");
        assertTrue(ad instanceof FbNativeAd);
        NativeAdFragment fragment = new NativeAdFragment();
        Bundle args = new Bundle();
        args.putString("placement", "vpn_conn_succ");
        fragment.setArguments(args);
        fragment.setAdData("vpn_conn_succ", ad);
        host(fragment);

        View view = fragment.getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutAd).getVisibility());
        assertEquals(ad.adTitle, text(view, R.id.textViewAppName));
        assertEquals(ad.adDescription, text(view, R.id.textViewAppDesc));
        assertEquals(ad.callAction, text(view, R.id.textViewAction));
        // A non-null title shows that the ad actually carried content, not just equal empty
        // values.
        assertNotNull(ad.adTitle);
    }

    @Test
    public void protectorScreenRequestsItsAdAndShowsItOnTheNextStart() {
        // the first start finds nothing cached and requests the placement's ad
        ActivityController<ProtectorActivity> controller = Robolectric.buildActivity(ProtectorActivity.class).setup();
        View view = controller.get().findViewById(R.id.layoutProtectorAd);
        // The card's first child is the ad layout, and it starts hidden because nothing was cached
        // yet.
        assertEquals(View.GONE, ((ViewGroup) view).getChildAt(0).getVisibility());
        // Idling lets the request made on the first start complete and fill the cache, which is
        // read back below.
        idle();
        BaseNativeAd ad = (BaseNativeAd) AdLoaderV2.getCachedAd(app, "protector");

        // left and opened again, the card shows it
        controller.pause().stop().restart().resume();
        idle();
        assertEquals(View.VISIBLE, ((ViewGroup) view).getChildAt(0).getVisibility());
        // The title names the protector placement, showing that the card bound that placement's
        // ad.
        assertEquals("Ad protector-native", text(view, R.id.textViewAppName));
        assertEquals(ad.adDescription, text(view, R.id.textViewAppDesc));
        assertEquals(ad.callAction, text(view, R.id.textViewAction));

        // a user who has become VIP sees it no more
        VpnUser vip = new VpnUser();
        vip.updateRemain(0, 3600);
        VpnData.user = vip;
        controller.pause().stop().restart().resume();
        // No idle comes before this check, so the card is hidden during the resume itself once the
        // user is VIP.
        assertEquals(View.GONE, ((ViewGroup) view).getChildAt(0).getVisibility());
    }

    @Test
    public void vipAdFragmentRefreshedWhileItReloadsShowsTheSameAdAndTakesItsClick() {
        VipAdFragment fragment = new VipAdFragment();
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Idling lets the fragment's own load finish, so the first ad is on screen before the
        // lifecycle round trip.
        idle();
        View view = fragment.getView();
        assertEquals("Ad 1001", text(view, R.id.large_ad_title));

        // Back on screen the card reloads its ad; a tap on refresh meanwhile brings the same ad.
        controller.pause().stop().restart().resume();
        // The click comes right after resume with no idle in between, while the reload started by
        // resume is still pending.
        view.findViewById(R.id.imageViewRefresh).performClick();
        idle();
        // After the idle the spinner is gone and the ad container shows, so the overlapping loads
        // end on a displayed ad.
        assertEquals(View.GONE, view.findViewById(R.id.progressLoading).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(co.mellevel.lib.ad.R.id.ad_container).getVisibility());
        view.findViewById(R.id.ad_layout).performClick();
        // progressForwarding comes from the vip library's layout; its showing proves that the
        // click was handled.
        assertEquals(View.VISIBLE, view.findViewById(co.mellevel.lib.vip.R.id.progressForwarding).getVisibility());
    }

    @Test
    public void vipAdFragmentLoadsADuAdAndTakesItsClick() {
        // Nothing cached: the fragment loads the vip placement's DU ad itself and binds it when it arrives.
        VipAdFragment fragment = new VipAdFragment();
        // host() has already idled the looper, so the checks below see the bound ad without
        // further waiting.
        host(fragment);
        View view = fragment.getView();
        assertEquals("Ad 1001", text(view, R.id.large_ad_title));
        assertEquals("Sponsored app of placement 1001", text(view, R.id.big_ad_des));
        // The install button is visible before the click, which the later GONE check relies on.
        assertEquals(View.VISIBLE, view.findViewById(R.id.vip_trial_ad_install_btn).getVisibility());

        // A click on the card reaches the fragment: the install button gives way to a spinner.
        view.findViewById(R.id.ad_layout).performClick();
        assertEquals(View.GONE, view.findViewById(R.id.vip_trial_ad_install_btn).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(co.mellevel.lib.vip.R.id.progressForwarding).getVisibility());
    }
}
