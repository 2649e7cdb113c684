/*
 * Builds a send form from the intent and the feedback settings. The address comes from the
 * intent's data URI, or else from the first space-separated word of the ac_fb_email meta-data. The
 * body comes from EXTRA_TEXT, or else from the mail template filled with the device suffix. The
 * send button does nothing with either field; it only reveals the status line.
 */
package co.mellevel.lib.fb.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.fb.R;
import co.mellevel.lib.fb.util.Util;

/**
 * In-app mail composer, opened when no mail app takes a feedback mail. It shows the recipient and
 * the mail as written (or the footer link's body when it gets none). Delivering it needs a mail
 * server the app cannot reach, so sending tells the user so and keeps what was written.
 */
public class ACSendMailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_send_mail);

        Uri data = getIntent().getData();
        String to = data != null ? data.getSchemeSpecificPart() : Util.getMetaData(this, "ac_fb_email").split(" ")[0];
        String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (text == null) {
            text = getString(R.string.ac_fb_format_email_content, Util.getMailSuffix(this));
        }
        ((TextView) findViewById(R.id.tv_mail_to)).setText(getString(R.string.fb_mail_to, to));
        ((TextView) findViewById(R.id.et_mail_content)).setText(text);

        findViewById(R.id.btn_mail_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are left as they are, so the user can copy the text elsewhere.
                findViewById(R.id.tv_mail_status).setVisibility(View.VISIBLE);
            }
        });
    }
}
