/*
 * Puts a ColorRippleView in an activity, expands it, and checks when the shrink listener fires by
 * counting its calls in shrinkEnds. shrinkWithLateListener attaches the listener only after
 * shrink() has started. The main looper is advanced two seconds at a time so each animation runs
 * to its end before the next step.
 */
package com.velvovia.vpn.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The connecting dialog closes after a successful connect only through onShrinkEnd, and its
 * dismiss() calls stop(): the shrink must report its end to a listener set after shrink(), and a
 * stopped ripple must report nothing (else dismiss would re-enter itself).
 */
@RunWith(RobolectricTestRunner.class)
public class ColorRippleViewTest {

    /**
     * Number of onShrinkEnd calls, starting at 0 in each test instance.
     */
    private int shrinkEnds;

    @Test
    public void shrinkReportsItsEndToALateListenerButNotWhenStopped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColorRippleView ripple = new ColorRippleView(activity, null);
        activity.setContentView(ripple);
        ShadowLooper.idleMainLooper();
        ripple.expand();
        // Two seconds of looper time lets the expansion finish before the shrink begins.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        // Stopped halfway (dismiss on cancel): no end is reported.
        shrinkWithLateListener(ripple);
        ripple.stop();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(0, shrinkEnds);

        // Run to its end (success): reported once; the stop() that dismiss then makes adds
        // nothing.
        ripple.expand();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        shrinkWithLateListener(ripple);
        // Still 0 right after shrink(): the end is reported only once the animation has run, not
        // during the call.
        assertEquals(0, shrinkEnds);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, shrinkEnds);
        ripple.stop();
        assertEquals(1, shrinkEnds);
    }

    private void shrinkWithLateListener(ColorRippleView ripple) {
        ripple.shrink();
        // Because the listener is set after shrink() has started, the view has to read its
        // listener when the shrink ends, not when it begins.
        ripple.setShrinkListener(new ColorRippleView.ShrinkListener() {
            @Override
            public void onShrinkEnd() {
                shrinkEnds++;
            }
        });
    }
}
