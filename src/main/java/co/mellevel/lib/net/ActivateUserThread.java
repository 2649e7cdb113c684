/*
 * run sends the Google account to UserActivator. It then sets VpnData.user, saves the user and
 * broadcasts, in that order, so a receiver of the step finds the new user already in place.
 */
package co.mellevel.lib.net;

import android.content.Context;

import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.utils.VpnConstants;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.lib.utils.VpnUtils;

import com.velvovia.vpn.subscription.UserActivator;

/**
 * Activates or refreshes the user with the API server off the main thread, through
 * UserActivator. A new user is stored and announced with the activation broadcast, step 102; on
 * any failure the previous user stays and nothing is sent.
 */
public class ActivateUserThread extends Thread {
    private final Context context;

    public ActivateUserThread(Context context) {
        // The application context is kept, so the thread never holds an activity alive.
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        VpnUser user = UserActivator.activateUser(context, VpnUtils.getGoogleAccount(context));
        if (user == null) {
            return;
        }
        VpnData.user = user;
        VpnUtils.saveUser(context, user);
        VpnHelper.sendActivateStep(context, VpnConstants.STEP_USER_UPDATED);
    }
}
