/*
 * Sends the VPN status and activation step broadcasts, and exposes their actions so screens can
 * register receivers for them. Each intent carries one int extra.
 */
package co.mellevel.lib.utils;

import android.content.Context;
import android.content.Intent;

/**
 * The broadcasts that carry the library's state to the screens (the VPN may run in another
 * process). Both are sent only to this app's own package.
 */
public class VpnHelper {
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_STEP = "step";
    private static final String ACTION_VPN_STATUS = "co.mellevel.lib.action.VPN_STATUS";
    private static final String ACTION_ACTIVATE_STATUS = "co.mellevel.lib.action.ACTIVATE_STATUS";

    /**
     * Carries int extra "status" (see VpnConstants.STATUS_*).
     */
    public static String getVpnStatusBroadcastAction() {
        return ACTION_VPN_STATUS;
    }

    /**
     * Carries int extra "step" (see VpnConstants.STEP_*).
     */
    public static String getActivateStatusAction() {
        return ACTION_ACTIVATE_STATUS;
    }

    public static void sendVpnStatus(Context context, int status) {
        // For example, sendVpnStatus(ctx, STATUS_CONNECTED) puts 8 under status.
        send(context, new Intent(ACTION_VPN_STATUS).putExtra(EXTRA_STATUS, status));
    }

    public static void sendActivateStep(Context context, int step) {
        send(context, new Intent(ACTION_ACTIVATE_STATUS).putExtra(EXTRA_STEP, step));
    }

    private static void send(Context context, Intent intent) {
        // Limiting the intent to this package keeps other apps from receiving it, while receivers
        // in any process of this app still get it.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
