/*
 * Shows VipGuideFragment in a bare FragmentActivity while billing binds to a locally created
 * InAppBillingService, and follows the guide's flow. Showing the guide once raises VipSharePref's
 * shown count by one, and the privacy link calls onPrivacyClick. The trial button only starts the
 * purchase screen. onTrialClick, which closes the guide, must fire only after onPurchaseFinished
 * receives the purchase screen's result.
 */
package co.mellevel.lib.vip.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import co.mellevel.lib.vip.R;
import co.mellevel.lib.vip.engine.VipAgent;
import co.mellevel.lib.vip.engine.VipSharePref;

import com.android.vending.billing.BuyActivity;
import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The VIP guide over the Play billing stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class VipGuideFragmentTest {

    @Test
    public void guideCountsItselfAndClosesOnlyWhenTheTrialPurchaseHasFinished() {
        Application app = RuntimeEnvironment.getApplication();
        VipAgent.init(app, 0);
        InAppBillingService store = Robolectric.setupService(InAppBillingService.class);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Robolectric answers bindService for an intent with this action and package with the
        // binder of the service set up above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), store.onBind(bind));
        // Read before the guide is added so the assertion checks for exactly one increment,
        // whatever count earlier runs stored.
        int shownBefore = VipSharePref.getInstance().getGuideShowedTimes();

        final int[] calls = new int[2];  // privacy clicks, trial (close) calls
        VipGuideFragment guide = new VipGuideFragment();
        guide.setOnVipGuideLisenter(new VipGuideFragment.OnVipGuideLisenter() {
            @Override
            public void onPrivacyClick() {
                calls[0]++;
            }

            @Override
            public void onTrialClick() {
                calls[1]++;
            }
        });
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once; the idle that follows runs the work it posted.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, guide, "splash").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shownBefore + 1, VipSharePref.getInstance().getGuideShowedTimes());

        guide.getView().findViewById(R.id.vip_guide_privacy_link).performClick();
        assertEquals(1, calls[0]);

        // The trial opens the store's purchase screen; the guide stays while it is open.
        guide.getView().findViewById(R.id.vip_guide_trial_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Still 0: the click only opened the purchase screen.
        assertEquals(0, calls[1]);

        // The captured intent is used to create the started purchase activity, so the result it
        // sets can be read back.
        BuyActivity screen = Robolectric.buildActivity(BuyActivity.class, shadowOf(app).getNextStartedActivity()).create().get();
        // Delivers the purchase screen's result and intent to the guide under request code 10019,
        // as its host would.
        guide.onPurchaseFinished(10019, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // onTrialClick is called only now, after the purchase result.
        assertEquals(1, calls[1]);
    }
}
