/*
 * Callbacks that a VpnAgent client registers through addVpnListener; the two try methods are
 * questions the agent asks after a failed attempt, and one listener answering true is enough for
 * it to retry.
 */
package co.mellevel.lib;

import android.content.Intent;

/**
 * Events of the VPN engine, delivered on the main thread.
 */
public interface VpnListener {
    void onPrepared();

    // the system's VPN consent screen must be shown first
    void onAuth(Intent intent);

    void onConnecting(VpnNode node);

    void onConnected(VpnNode node);

    void onTrafficUpdated(long txBytes, long rxBytes);

    void onDisconnected(VpnNode node);

    void onError(int error, String message);

    // return true to let the engine retry on another port
    boolean tryNextPort(int oldPort, String nodeIp);

    // return true to let the engine switch to the offered node
    boolean tryNextNode(VpnNode node);
}
