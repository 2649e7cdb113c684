/*
 * A VpnListener with empty handlers, so a subclass overrides only the events it needs.
 */
package com.velvovia.vpn.listener;

import android.content.Intent;

import co.mellevel.lib.VpnListener;
import co.mellevel.lib.VpnNode;

public class VpnEventAdapter implements VpnListener {

    @Override
    public void onPrepared() {

    }

    @Override
    public void onAuth(Intent intent) {

    }

    @Override
    public void onConnecting(VpnNode server) {

    }

    @Override
    public void onConnected(VpnNode server) {

    }

    @Override
    public void onTrafficUpdated(long txBytes, long rxBytes) {

    }

    @Override
    public void onDisconnected(VpnNode server) {

    }

    @Override
    public void onError(int error, String message) {

    }

    /**
     * Both retry hooks return false by default; a subclass overrides them to give another answer.
     */
    @Override
    public boolean tryNextPort(int oldPort, String nodeIp) {
        return false;
    }

    @Override
    public boolean tryNextNode(VpnNode failedNode) {
        return false;
    }
}
