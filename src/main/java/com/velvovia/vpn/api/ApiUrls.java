/*
 * Builds each endpoint's full URL by appending a fixed path to the API server that UrlGenerator
 * returns at call time, so a change of server takes effect on the next call.
 */
package com.velvovia.vpn.api;

import co.mellevel.lib.utils.UrlGenerator;

public class ApiUrls {
    public static enum Endpoint {
        BUY,
        BONUS,
        APP_LIST,
        VPN_AD
    }

    /**
     * Every endpoint is built on the current API server.
     */
    public static String getUrl(Endpoint point) {
        String url;
        switch (point) {
            case BUY:
                url = UrlGenerator.getApiServer() + "/v1/service/buy/";
                break;
            case BONUS:
                url = UrlGenerator.getApiServer() + "/service/bonus/";
                break;
            case APP_LIST:
                url = UrlGenerator.getApiServer() + "/query/support_apps/";
                break;
            case VPN_AD:
                url = UrlGenerator.getApiServer() + "/get_list";
                break;
            // Returns the bare server for an endpoint with no path of its own; each current
            // Endpoint value has a case above.
            default:
                url = UrlGenerator.getApiServer();
        }

        return url;
    }


}
