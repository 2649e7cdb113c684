/*
 * Activity shown as a small dialog from a shortcut, with three entries: home, VPN status and
 * settings. setupViews styles the status entry from VpnAgent's connection state at creation. Each
 * click logs a "stat_3_1_0_short_cut_primary_click" event with a label naming the branch, opens
 * the matching activity and finishes this one. The status entry opens the disconnect dialog when
 * connected and the main screen otherwise.
 */
package com.velvovia.vpn.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.stat.StatAgent;

import com.velvovia.vpn.activity.MainActivity;
import com.velvovia.vpn.app.BaseActivity;
import com.velvovia.vpn.app.SettingActivity;

import free.vpn.unblock.proxy.hinduvpn.R;

public class VpnShortcutDialog extends BaseActivity {
    private TextView homeView;
    private TextView statusView;
    private TextView settingView;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any view that is neither home nor status falls through to the settings branch.
            int id = v.getId();
            Intent intent = new Intent();
            if (id == R.id.textViewHome) {
                intent.setClass(VpnShortcutDialog.this, MainActivity.class);
                StatAgent.onEvent(VpnShortcutDialog.this, "stat_3_1_0_short_cut_primary_click", "home");
            } else if (id == R.id.textViewStatus) {
                // The state is checked again at click time, so it can differ from the label drawn
                // in setupViews.
                if (VpnAgent.getInstance().isConnected()) {
                    intent.setClass(VpnShortcutDialog.this, VpnDisconnectDialog.class);
                    // Starts the disconnect dialog in a fresh, cleared task without the
                    // move-to-back extra, so its disconnect button disconnects directly.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    StatAgent.onEvent(VpnShortcutDialog.this, "stat_3_1_0_short_cut_primary_click", "connected");
                } else {
                    intent.setClass(VpnShortcutDialog.this, MainActivity.class);
                    StatAgent.onEvent(VpnShortcutDialog.this, "stat_3_1_0_short_cut_primary_click", "disconnect");
                }
            } else {
                intent.setClass(VpnShortcutDialog.this, SettingActivity.class);
                StatAgent.onEvent(VpnShortcutDialog.this, "stat_3_1_0_short_cut_primary_click", "setting");
            }

            startActivity(intent);
            // Finishes right after starting the target, so this dialog doesn't stay behind it.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(true);
        setContentView(R.layout.activity_shortcut);

        findViews();
        setupViews();
    }

    private void findViews() {
        homeView = (TextView) findViewById(R.id.textViewHome);
        statusView = (TextView) findViewById(R.id.textViewStatus);
        settingView = (TextView) findViewById(R.id.textViewSetting);
    }

    private void setupViews() {
        if (VpnAgent.getInstance().isConnected()) {
            statusView.setText(R.string.check_status_connected);
            // Only the connected state sets a text colour; the disconnected state keeps the
            // layout's default. In both cases the icon goes in the top drawable slot, above the
            // text.
            statusView.setTextColor(getResources().getColor(co.mellevel.lib.vip.R.color.colorPrimary));
            statusView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_vpn_status_connected, 0, 0);
        } else {
            statusView.setText(R.string.network_disconnect);
            statusView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_vpn_status_disconnect, 0, 0);
        }

        homeView.setOnClickListener(clickListener);
        statusView.setOnClickListener(clickListener);
        settingView.setOnClickListener(clickListener);
    }
}
