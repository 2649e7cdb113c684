/*
 * Obtains the system VPN permission, then starts LaunchService and closes its transparent screen.
 * VpnService.prepare returns null when permission is already granted, so the service starts at
 * once. Otherwise the system consent screen opens under request code 10019, and onActivityResult
 * starts the service on RESULT_OK or just finishes on cancel. The shown, success and cancel
 * outcomes are each reported as a stat event.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import co.mellevel.lib.stat.StatAgent;

import com.velvovia.vpn.service.LaunchService;

import free.vpn.unblock.proxy.hinduvpn.R;

public class AuthorityActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            startActivityForResult(intent, 10019);
            StatAgent.onEvent(getApplicationContext(), "vpn_4_vpn_auth_show");
        } else {
            startLaunchService();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10019) {
            if (resultCode == RESULT_OK) {
                startLaunchService();
                StatAgent.onEvent(getApplicationContext(), "vpn_4_vpn_auth_succ");
            } else {
                StatAgent.onEvent(getApplicationContext(), "vpn_4_vpn_auth_cancel");
                finish();
            }
        } else {
            finish();
        }
    }

    private void startLaunchService() {
        startService(new Intent(this, LaunchService.class));
        finish();
    }
}
