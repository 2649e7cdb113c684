/*
 * Sets up the FAQ list with an ACFaqAdapter keyed by the package name. It wires the feedback link
 * to ACFeedbackActivity, carrying the email_required flag along, and reports the screen with its
 * type.
 */
package co.mellevel.lib.fb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ExpandableListView;

import co.mellevel.lib.fb.R;
import co.mellevel.lib.fb.adapter.ACFaqAdapter;
import co.mellevel.lib.stat.StatAgent;

/**
 * The FAQ: the questions of the online config "faq.json" under this app's package name, each
 * expanding to its answer, and a link to the feedback form for what they do not answer.
 * Extras: "type" (vip or vip_user, reported with the screen's event) and "email_required",
 * passed on to the feedback form.
 */
public class ACFaqActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_faq);

        ExpandableListView list = findViewById(R.id.elv_faq);
        // The adapter draws its own expand and collapse icons.
        list.setGroupIndicator(null);
        list.setAdapter(new ACFaqAdapter(this, getPackageName()));

        // Read once and captured by the click listener. An absent extra means false, so the
        // feedback form then keeps the e-mail optional.
        final boolean emailRequired = getIntent().getBooleanExtra("email_required", false);
        findViewById(R.id.tv_faq_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ACFaqActivity.this, ACFeedbackActivity.class);
                intent.putExtra("email_required", emailRequired);
                startActivity(intent);
            }
        });
        // String.valueOf makes a missing type extra report as the text "null" instead of failing.
        StatAgent.onEvent(this, "fb_faq_show", "type", String.valueOf(getIntent().getStringExtra("type")));
    }
}
