/*
 * A static screen that only inflates the policy layout and leaves the toolbar and its up arrow to
 * BaseActivity.
 */
package com.velvovia.vpn.app;

import android.os.Bundle;

import free.vpn.unblock.proxy.hinduvpn.R;

/**
 * Shows the privacy policy text under a toolbar whose up arrow closes the screen (BaseActivity).
 */
public class PrivacyPolicyActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
    }
}
