/*
 * Drives the rate prompt as a user would. It takes a prompt for the conn_succ placement from
 * RateManager and adds it to a bare FragmentActivity's content view. A listener records which
 * callbacks fire, and then the rating bar is fed a two-star change. A low rating must call both
 * onFeedback and onDismiss, start no activity, and leave RateManager returning null for the same
 * placement.
 */
package co.mellevel.lib.rate;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.RatingBar;

import co.mellevel.lib.fb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rate prompt added inline, as the connect screen adds it after a good connection. */
@RunWith(RobolectricTestRunner.class)
public class RateDialogFragmentTest {

    @Test
    public void lowRatingAsksForFeedbackAndClosesWithoutTheStore() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RateDialogFragment prompt = RateManager.forceGetRateFragment(host, "conn_succ");
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, prompt).commit();
        // Index 0 records onFeedback and index 1 records onDismiss; an array so the anonymous
        // listener can write to it.
        final boolean[] called = new boolean[2];
        prompt.setRateClickListener(new RateClickListenerAdapter() {
            @Override
            public void onFeedback() {
                called[0] = true;
            }

            @Override
            public void onDismiss() {
                called[1] = true;
            }
        });
        // The commit is only queued on the main looper; idling runs it so the prompt's view exists
        // before getView is called.
        shadowOf(Looper.getMainLooper()).idle();

        // Two stars, as the bar reports a user's touch.
        RatingBar stars = prompt.getView().findViewById(R.id.rb_rate);
        // The listener is called directly with fromUser true instead of simulating a touch on the
        // bar.
        stars.getOnRatingBarChangeListener().onRatingChanged(stars, 2f, true);

        assertTrue(called[0]);
        assertTrue(called[1]);
        // No next started activity means the low rating opened no other screen.
        assertNull(shadowOf(host).getNextStartedActivity());
        // Having answered, the user is not asked again.
        assertNull(RateManager.forceGetRateFragment(host, "conn_succ"));
    }
}
