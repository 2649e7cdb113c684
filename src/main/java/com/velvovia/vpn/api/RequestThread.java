/*
 * Sends a PromoApp's click request on a background thread and ignores the response: JSON params
 * are posted as a body, otherwise the params string is appended to clickUrl for a GET. A missing
 * request or URL sends nothing, and errors are only printed.
 */
package com.velvovia.vpn.api;

import co.mellevel.lib.net.HttpsClient;

import com.velvovia.vpn.apps.PromoApp;

import org.json.JSONObject;

public class RequestThread extends Thread {
    private PromoApp request;

    public RequestThread(PromoApp request) {
        this.request = request;
    }

    @Override
    public void run() {
        try {
            if (request != null && request.clickUrl != null) {
                if (request.hasJsonParams) {
                    HttpsClient.getInstance().post(request.clickUrl, new JSONObject(request.params));
                } else {
                    HttpsClient.getInstance().get(request.clickUrl + request.params, null);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
