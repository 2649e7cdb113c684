package com.mobvista.msdk.shell;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the Mobvista SDK's app-wall screen (the ad network cannot be reached here, so there
 * are no offers to list): it shows the app-wall unit id it was started with (extra "unit_id"), and
 * back closes it as any screen.
 */
public class MVActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("App wall, unit id: " + getIntent().getStringExtra("unit_id"));
        setContentView(text);
    }
}
