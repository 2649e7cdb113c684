/*
 * Keeps a copy of the bundled client.conf asset at the app's file path. saveClientConfig copies
 * the asset there, and loadClientConfig reads that copy, falling back to the asset when the read
 * fails or yields empty text.
 */
package com.velvovia.vpn.util;

import android.content.Context;
import android.text.TextUtils;

import com.velvovia.vpn.app.AppContext;

import java.io.IOException;

public class ClientConfigUtils {
    /**
     * Copy the client configuration from the assets to its file path.
     *
     * @param context context
     */
    public static void saveClientConfig(Context context) {
        String cfgStr = AppUtils.readAssetAsString("client.conf");
        String path = AppContext.getFilePath("client.conf");

        try {
            FileUtils.writeString(path, cfgStr, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String loadClientConfig() {
        String clientCfg;
        try {
            clientCfg = FileUtils.readString(AppContext.getFilePath("client.conf"), "UTF-8");
        } catch (IOException e) {
            clientCfg = AppUtils.readAssetAsString("client.conf");
        }
        // Covers an empty saved copy as well as a failed read; the asset read itself may still
        // return null.
        if (TextUtils.isEmpty(clientCfg)) {
            clientCfg = AppUtils.readAssetAsString("client.conf");
        }
        return clientCfg;
    }
}
