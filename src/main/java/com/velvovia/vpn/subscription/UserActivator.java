/*
 * Registers this device with the VIP service and returns the parsed user, or null if any step
 * throws. The payload is the phone info, plus the Google account when one is given.
 */
package com.velvovia.vpn.subscription;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.net.HttpsClient;
import co.mellevel.lib.utils.UrlGenerator;
import co.mellevel.lib.utils.VpnUtils;

import org.json.JSONObject;

public class UserActivator {


    public static VpnUser activateUser(Context context, String googleAccount) {
        VpnUser user = null;
        try {
            JSONObject payload = VpnUtils.getPhoneInfo(context);
            // The account is added only when non-empty; ChargeTask passes null, so its payload
            // carries just the phone info.
            if (!TextUtils.isEmpty(googleAccount)) {
                payload.put("google_account", googleAccount);
            }

            String url = UrlGenerator.getVipUrl(UrlGenerator.Method.ACTIVATE);
            String resp = HttpsClient.getInstance().post(url, payload);
            JSONObject json = new JSONObject(resp);
            user = VpnUtils.parseUser(json);

            // The remaining-time query needs the parsed user, so it runs only after the activate
            // call and parsing have succeeded.
            url = UrlGenerator.getVipUrl(UrlGenerator.Method.REMAIN);
            VpnUtils.queryRemains(user, url);
        } catch (Throwable e) {
            e.printStackTrace();
            user = null;
        }
        return user;
    }
}
