/*
 * Builds the form as one list of rows, where view type 0, 1 or 2 marks the header, a question or
 * the footer. The list goes to QuestionAdapter with the email_required flag, and the footer's
 * holder is kept when the adapter creates it. send reads isChecked and the details from the same
 * row objects the adapter was given, so the ticks and texts it stores are what get mailed. Sending
 * checks the address when required and composes the text. It then opens a mail app chooser or
 * ACSendMailActivity and finishes the screen either way.
 */
package co.mellevel.lib.fb.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import co.mellevel.lib.fb.R;
import co.mellevel.lib.fb.adapter.QuestionAdapter;
import co.mellevel.lib.fb.other.QuestionBean;
import co.mellevel.lib.fb.other.ViewModel;
import co.mellevel.lib.fb.util.Util;
import co.mellevel.lib.stat.StatAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The feedback form: a header, the questions the user can tick (some with a detail box) and a
 * footer with the e-mail field. Sending turns them into a mail to the "ac_fb_email" address.
 * Extra "email_required" (VIP users) makes the e-mail address compulsory.
 */
public class ACFeedbackActivity extends AppCompatActivity {

    private ArrayList<ViewModel<QuestionBean>> mRows = new ArrayList<>();
    private boolean mEmailRequired;
    private QuestionAdapter.FooterVH mFooter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_feedback);
        mEmailRequired = getIntent().getBooleanExtra("email_required", false);

        // Header, one row per question of the resource lists (an empty tip means no detail box),
        // then the footer.
        mRows.add(new ViewModel<QuestionBean>(0, null));
        String[] categories = getResources().getStringArray(R.array.fb_question_categories);
        String[] tips = getResources().getStringArray(R.array.fb_question_tips);
        // Category i pairs with tip i, so the tips array must have at least as many entries as the
        // categories array.
        for (int i = 0; i < categories.length; i++) {
            mRows.add(new ViewModel<>(1, new QuestionBean(categories[i], tips[i])));
        }
        mRows.add(new ViewModel<QuestionBean>(2, null));

        // The adapter unboxes this value, so it is always put, false when the extra is absent.
        Map<String, Object> props = new HashMap<>();
        props.put("email_required", mEmailRequired);
        RecyclerView list = findViewById(R.id.rv_fb_questions);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new QuestionAdapter(this, mRows, props) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
                // Kept so that sending reads the e-mail field even when the footer is scrolled away.
                if (holder instanceof FooterVH) {
                    mFooter = (FooterVH) holder;
                }
                return holder;
            }
        });

        findViewById(R.id.btn_fb_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        StatAgent.onEvent(this, "fb_show");
    }

    /**
     * Builds the mail from the ticked questions, their details and the e-mail address, and hands
     * it to a mail app, or to the in-app composer when none takes it, as the footer's link does.
     */
    private void send() {
        // Until the adapter has created the footer, the address counts as empty.
        String email = mFooter == null ? "" : mFooter.mailEt.getText().toString().trim();
        // The address is checked only when it is required; an optional one is sent as typed.
        // EMAIL_ADDRESS rejects empty text and a domain without a dot, so in those cases nothing
        // is sent.
        if (mEmailRequired && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            // The footer may not exist, so the toast is the one message that always shows.
            if (mFooter != null) {
                mFooter.mailEt.setError(getString(R.string.fb_email_missing));
            }
            Toast.makeText(this, R.string.fb_email_missing, Toast.LENGTH_SHORT).show();
            return;
        }

        StringBuilder text = new StringBuilder();
        for (ViewModel<QuestionBean> row : mRows) {
            // Header and footer rows carry a null bean, so only type 1 rows are read.
            if (row.getViewType() == 1 && row.isChecked()) {
                QuestionBean bean = row.getBean();
                // Example: a ticked row "Crash" with detail "on start" becomes "- Crash: on
                // start"; with no detail it is just "- Crash".
                text.append("- ").append(bean.getCategory());
                if (!TextUtils.isEmpty(bean.getDetail())) {
                    text.append(": ").append(bean.getDetail());
                }
                text.append('\n');
            }
        }
        if (!TextUtils.isEmpty(email)) {
            text.append("\nE-mail: ").append(email).append('\n');
        }
        // The resource format string takes Util.getMailSuffix as its argument and is appended
        // after the questions and the address.
        text.append(getString(R.string.ac_fb_format_email_content, Util.getMailSuffix(this)));

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // Only the text before the first space of the ac_fb_email meta-data is used as the
        // recipient.
        intent.setData(Uri.parse("mailto:" + Util.getMetaData(this, "ac_fb_email").split(" ")[0]));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Android-Feedback");
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        // ACTION_SENDTO with a mailto URI matches only mail apps. When none can take it, the same
        // intent, with its data and extras, is sent to ACSendMailActivity directly.
        if (getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
            StatAgent.onEvent(this, "fb_no_mail_app");
            intent.setClass(this, ACSendMailActivity.class);
            startActivity(intent);
        } else {
            startActivity(Intent.createChooser(intent, "Feedback by"));
        }
        StatAgent.onEvent(this, "fb_send");
        // The form finishes after either path, so pressing back does not return to it.
        finish();
    }
}
