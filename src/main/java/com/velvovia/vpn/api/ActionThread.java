/*
 * Runs one bonus request off the main thread and reports the result back on the thread that built
 * it. run() returns at once when no user is loaded; otherwise executeAction() asks ApiClient for a
 * bonus, saves the user whose remaining quota that request changed, and posts the bonus to the
 * callback through a Handler. The Handler is created in the constructor, so it is bound to the
 * constructing thread's Looper, which is also where onActionDone runs.
 */
package com.velvovia.vpn.api;

import android.content.Context;
import android.os.Handler;

import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnUtils;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.apps.VpnBonus;

import java.util.Map;

public class ActionThread extends Thread {
    protected String action;
    protected Map<String, Object> params;
    private ActionCallback callback;
    private Handler handler;
    private Context context = AppContext.getInstance();
    /**
     * -1 means no amount was given, and executeAction then uses the requestBonus overload that
     * sends no amount field.
     */
    private int amount = -1;

    public ActionThread(String action, Map<String, Object> params, ActionCallback callback) {
        this.action = action;
        this.params = params;
        handler = new Handler();
        this.callback = callback;
    }

    public ActionThread(String action, Map<String, Object> params, ActionCallback callback, int giveAmount) {
        this.action = action;
        this.params = params;
        handler = new Handler();
        this.callback = callback;
        this.amount = giveAmount;
    }

    @Override
    public void run() {
        if (VpnData.user == null) {
            return;
        }

        executeAction();
    }

    /**
     * Returns true only when the server answered with a bonus; a null bonus covers every failure
     * inside requestBonus and posts nothing, so the callback only ever hears of success.
     */
    protected boolean executeAction() {
        boolean isOk = false;
        VpnBonus bonus = null;
        if (amount == -1) {
            bonus = ApiClient.requestBonus(action, context.getPackageName(), params);
        } else {
            bonus = ApiClient.requestBonus(action, context.getPackageName(), params, amount);
        }
        if (bonus != null) {
            // requestBonus has already written the new remaining bytes and time into the in-memory
            // user, so this persists that change.
            VpnUtils.saveUser(context, VpnData.user);
            final VpnBonus result = bonus;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onActionDone(result);
                    }
                }
            });
            isOk = true;
        }
        return isOk;
    }

    public interface ActionCallback {
        public void onActionDone(VpnBonus data);
    }
}
