/*
 * Builds AboutActivity, taps its privacy policy line and takes the started intent from the shadow
 * activity, then builds PrivacyPolicyActivity from that same intent. The second screen must show
 * privacy_policy_title in its action bar and privacy_policy_text in a visible TextView.
 */
package com.velvovia.vpn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import free.vpn.unblock.proxy.hinduvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** About's privacy line opens the privacy screen, which shows the policy under its title. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {

    @Test
    public void aboutOpensThePolicyText() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.textViewPrivacyPolicy).performClick();
        Intent opened = shadowOf(about).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), opened.getComponent().getClassName());

        // Building from the recorded intent gives the screen whatever extras About sent.
        PrivacyPolicyActivity privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class, opened).setup().get();
        assertEquals(privacy.getString(R.string.privacy_policy_title), privacy.getSupportActionBar().getTitle().toString());
        TextView text = privacy.findViewById(R.id.textViewPrivacyPolicyText);
        // isShown also requires every parent to be visible, not only the text view itself.
        assertTrue(text.isShown());
        assertEquals(privacy.getString(R.string.privacy_policy_text), text.getText().toString());
    }
}
