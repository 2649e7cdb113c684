/*
 * Rewrites probe addresses from one manifest setting. url replaces the scheme, host and port with
 * the setting's base and keeps the default URL's path. host calls url and takes only the host from
 * its result. Both return the caller's default when the setting is missing.
 */
package com.velvovia.vpn.diagnose;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import co.mellevel.lib.vip.utils.VipUtil;

/**
 * Where the network diagnosis sends its probes: the manifest meta-data "diagnose_server", a base
 * URL such as http://127.0.0.1:8866, takes the place of every public host the diagnosis names.
 * Without the setting each probe keeps the host written at its call.
 */
public class DiagnoseHosts {

    /**
     * The setting's base followed by the path of defaultUrl, or defaultUrl when nothing is set.
     */
    public static String url(Context context, String defaultUrl) {
        String base = VipUtil.getMetaData(context, "diagnose_server");
        // getMetaData answers "null" for a missing key and "" when it cannot read the manifest.
        if (TextUtils.isEmpty(base) || "null".equals(base)) {
            return defaultUrl;
        }
        return base + Uri.parse(defaultUrl).getPath();
    }

    /**
     * The setting's host (for DNS, ping and port tests), or defaultHost when nothing is set.
     */
    public static String host(Context context, String defaultHost) {
        // The bare host is wrapped as a URL so that Uri can parse it. With no setting, the host of
        // the wrapped default is defaultHost; with the setting, it is the base's host without its
        // port.
        return Uri.parse(url(context, "http://" + defaultHost)).getHost();
    }
}
