/*
 * Builds API endpoint URLs by appending a fixed path to the base read from the manifest;
 * VpnSharePref must be set up first, because the context comes from its instance.
 */
package co.mellevel.lib.utils;

import co.mellevel.lib.vip.utils.VipUtil;

/**
 * URLs of the API server. Its base comes from the manifest meta-data "api_server".
 */
public class UrlGenerator {
    public enum Method {
        ACTIVATE,
        REMAIN,
        SERVER_LIST
    }

    /**
     * Base URL without a trailing slash, e.g. http://127.0.0.1:8866.
     */
    public static String getApiServer() {
        return VipUtil.getMetaData(VpnSharePref.getInstance().getContext(), "api_server");
    }

    public static String getVipUrl(Method method) {
        switch (method) {
            case ACTIVATE:
                return getApiServer() + "/v1/user/activate/";
            case SERVER_LIST:
                return getApiServer() + "/v1/server/list/";
            default:
                return getApiServer() + "/v1/user/remains/";
        }
    }
}
