/*
 * Starts the feedback and FAQ activities with Robolectric and drives their lists through clicks
 * and typed text. The feedback tests reach rows through the RecyclerView's holders, tick a
 * question, type a detail and press send, then read either the toast or the started intent. The
 * refresh test rebinds rows and checks that each shown row keeps only its own tick, text and open
 * height. The FAQ test empties the online config so its list comes from the bundled asset. The
 * main looper is idled after each step because layout, binding and the timed row opening run on
 * it.
 */
package co.mellevel.lib.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import co.mellevel.lib.fb.activity.ACFaqActivity;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.stat.config.FirebaseConfigManager;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The feedback form and the FAQ, started as the More and VIP tabs start them. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void vipFeedbackNeedsAnEmailThenMailsTheTickedQuestionsAndText() {
        // A mail app that answers the feedback address.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        // Registering this resolve info lets the SENDTO intent for the feedback address resolve,
        // so the activity has an app to hand the mail to.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@localhost")), mailApp);

        // With email_required set, send is refused until the e-mail field is filled, as the first
        // send below shows.
        Intent start = new Intent(app, ACFeedbackActivity.class).putExtra("email_required", true);
        ACFeedbackActivity activity = Robolectric.buildActivity(ACFeedbackActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.rv_fb_questions);

        // Tick the second question ("Slow speed") and describe it.
        View row = list.findViewHolderForAdapterPosition(2).itemView;
        // Position 0 is the header, so adapter position 2 holds the second question; a click on
        // the row ticks it.
        row.performClick();
        ((EditText) row.findViewById(R.id.et_question_detail)).setText("evening only");

        activity.findViewById(R.id.btn_fb_send).performClick();
        // With no e-mail given, send only shows this toast: nothing is started and the screen
        // stays open.
        assertEquals(app.getString(R.string.fb_email_missing), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // The e-mail field sits in the last row, so the list scrolls there and lays it out before
        // that holder is looked up.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1)
                .itemView.findViewById(R.id.et_email)).setText("me@example.com");
        activity.findViewById(R.id.btn_fb_send).performClick();

        // The started intent wraps the mail intent under EXTRA_INTENT, and the mail intent carries
        // the address and body.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@localhost", mail.getDataString());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body lists each ticked question as "- title: detail", then a blank line and the
        // e-mail; unticked questions are left out.
        assertTrue(text, text.startsWith("- Slow speed: evening only\n\nE-mail: me@example.com\n"));
        assertFalse(text.contains("Cannot connect"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void faqListsTheConfiguredQuestionsAndExpandsAnAnswer() {
        // No online value, so the shipped asset answers.
        FirebaseConfigManager.updateOnlineConfig(app, 0);
        FirebaseConfigManager.updateOnlineConfig(new HashMap<String, Object>());
        Intent start = new Intent(app, ACFaqActivity.class).putExtra("type", "vip");
        ACFaqActivity activity = Robolectric.buildActivity(ACFaqActivity.class, start).setup().get();
        ExpandableListView list = activity.findViewById(R.id.elv_faq);
        shadowOf(Looper.getMainLooper()).idle();

        // Four groups come from the asset, and the first shown row is the first group's question.
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Why can't I connect?", ((TextView) list.getChildAt(0)).getText().toString());

        // Clicking group 0 expands it, so the view right after it, at child index 1, holds that
        // question's answer.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isGroupExpanded(0));
        TextView answer = list.getChildAt(1).findViewById(R.id.tv_faq_answer);
        assertTrue(answer.getText().toString().startsWith("Check that your network works"));
    }

    @Test
    public void questionRowsKeepTheirOwnTickTextAndOpeningWhenTheListIsRefreshed() {
        // Started without extras, so no e-mail is required here.
        ACFeedbackActivity activity = Robolectric.buildActivity(ACFeedbackActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.rv_fb_questions);
        // Tick "Connection drops" and describe it.
        View row = list.findViewHolderForAdapterPosition(3).itemView;
        row.performClick();
        ((EditText) row.findViewById(R.id.et_question_detail)).setText("every hour");
        // 300 ms lets the row finish opening before the list is refreshed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // The row is bound again on its open holder, then every row on recycled holders.
        list.getAdapter().notifyItemChanged(3, "refresh");
        // The payload makes this a partial change that rebinds row 3 on its current holder, and
        // that rebind must keep the row open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(openHeight(row) > 0);
        // A full change rebinds every row, possibly on holders that showed other positions before,
        // so the state has to follow the position rather than the holder.
        list.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Each shown question row (the header is child 0) shows its own row's state.
        for (int i = 1; i < list.getChildCount(); i++) {
            View shown = list.getChildAt(i);
            int position = list.getChildAdapterPosition(shown);
            String text = ((EditText) shown.findViewById(R.id.et_question_detail)).getText().toString();
            assertEquals(position == 3, ((CheckBox) shown.findViewById(R.id.cb_question)).isChecked());
            assertEquals(position == 3 ? "every hour" : "", text);
            // Only position 3 may be ticked, hold text or be open; any other row showing these has
            // taken state from a recycled holder.
            assertEquals(position == 3, openHeight(shown) > 0);
        }
    }

    /** The height the row's detail box opens to now (0 when closed). */
    private static int openHeight(View row) {
        View expand = row.findViewById(R.id.layout_expand);
        // Measures at a fixed 300 px width with unbounded height, so a closed box reports 0 and an
        // open one reports its content height.
        expand.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        return expand.getMeasuredHeight();
    }
}
