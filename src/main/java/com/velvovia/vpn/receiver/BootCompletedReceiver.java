/*
 * One preference read decides whether the boot broadcast opens AuthorityActivity; the receiver
 * itself never touches the VPN.
 */
package com.velvovia.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.AuthorityActivity;

/**
 * Receives the device's start. With "connect when the device starts" on (Settings), it opens
 * AuthorityActivity, which asks for VPN consent when needed and then starts the main screen with
 * its automatic connect; with the setting off it does nothing.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The preference defaults to false, so nothing opens at boot until the user has turned it
        // on.
        if (AppContext.getAppPrefs().getBoolean("connect_when_mobile_starts", false)) {
            Intent authority = new Intent(context, AuthorityActivity.class);
            // A receiver has no task of its own to start the activity in.
            authority.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(authority);
        }
    }
}
