/*
 * Drives MainActivity's first launch under Robolectric, with the in-app billing service bound
 * in-process through the shadow application, and checks the fragment placed under the "splash"
 * tag. setUp sets the VipSharePref counters so the guide is due. The test then walks through the
 * privacy link, the trial button and the purchase result. The purchase screen never reports back
 * on its own, so the test builds BuyActivity from the recorded intent and passes its result to
 * MainActivity.onActivityResult by hand. tearDown zeroes the counters because VipSharePref is one
 * shared instance that later tests also read.
 */
package com.velvovia.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.vip.engine.VipSharePref;
import co.mellevel.lib.vip.fragment.VipGuideFragment;

import com.android.vending.billing.BuyActivity;
import com.android.vending.billing.InAppBillingService;
import com.velvovia.vpn.app.PrivacyPolicyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * MainActivity shows the VIP guide instead of the splash to a non-VIP user who has connected
 * twice and never saw it; the Play billing stand-in answers the guide's trial unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class VipGuideLaunchTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        InAppBillingService store = Robolectric.setupService(InAppBillingService.class);
        // Binding requests for this action and package get the service's own binder, so the
        // billing code talks to InAppBillingService inside the test process.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), store.onBind(bind));
        // Zero shows and two successful connects are the counter values this test relies on for
        // the guide to replace the splash.
        VipSharePref.getInstance().setGuideShowedTimes(0);
        VipSharePref.getInstance().setConnectSuccessTimes(2);
    }

    @After
    public void tearDown() {
        // Resets the shared counters so later tests start with no guide pending.
        VipSharePref.getInstance().setGuideShowedTimes(0);
        VipSharePref.getInstance().setConnectSuccessTimes(0);
    }

    @Test
    public void guideShowsAtLaunchOpensPrivacyAndGoesAwayWhenTheTrialEndsUnpaid() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted main-thread work so the transaction that places the guide has committed
        // before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment guide = activity.getSupportFragmentManager().findFragmentByTag("splash");
        assertTrue(guide instanceof VipGuideFragment);
        assertTrue(activity.isSplashShowing());
        // Showing the guide raises the show count from 0 to 1.
        assertEquals(1, VipSharePref.getInstance().getGuideShowedTimes());

        guide.getView().findViewById(co.mellevel.lib.vip.R.id.vip_guide_privacy_link).performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The trial opens the store's purchase screen, which closes unpaid; MainActivity hands
        // its result to the guide, which then goes away.
        guide.getView().findViewById(co.mellevel.lib.vip.R.id.vip_guide_trial_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The trial tap starts an IntentSender for result, and its request code must match the one
        // passed back below.
        assertEquals(10019, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // BuyActivity is created from the intent the shadow recorded, so its result code and data
        // are whatever it set during create.
        BuyActivity screen = Robolectric.buildActivity(BuyActivity.class, shadowOf(app).getNextStartedActivity())
                .create().get();
        // Robolectric does not route the started activity's result back, so it is delivered by
        // hand under the same request code.
        activity.onActivityResult(10019, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // After the unpaid result the guide fragment is removed, the splash flag is cleared and
        // the user stays non-VIP.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("splash"));
        assertFalse(activity.isSplashShowing());
        assertFalse(VpnData.isVipUser());
    }
}
