/*
 * Moves apps from clicked_app.json, which maps a package name to the time it was clicked, into
 * installed_app.json, which maps a package name to how long after that click it was found
 * installed. run() calls syncInstalledApps once and only prints any error, so a file that fails to
 * parse leaves both files unchanged.
 */
package com.velvovia.vpn.api;

import android.content.Context;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUsageSyncThread extends Thread {
    private Context context = AppContext.getInstance();
    @Override
    public void run() {

        try {
            syncInstalledApps();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // Moves clicked apps that are now installed into the installed record,
    // storing the time between click and detected install
    private void syncInstalledApps() throws IOException, JSONException {
        String inPath = AppContext.getFilePath("clicked_app.json");
        File cache = new File(inPath);
        if (!cache.exists()) {
            return;
        }

        JSONObject record = new JSONObject(FileUtils.readString(inPath, "UTF-8"));
        // An empty record means there is nothing to move.
        if (record.length() == 0) {
            return;
        }

        String outPath = AppContext.getFilePath("installed_app.json");
        JSONObject installed = null;
        cache = new File(outPath);
        if (cache.exists()) {
            installed = new JSONObject(FileUtils.readString(outPath, "UTF-8"));
        } else {
            installed = new JSONObject();
        }

        List<String> clearedKey = new ArrayList<>();
        String key = null;
        // Keys are collected here and removed after the loop, because removing them inside it
        // would shift record.names() and skip entries.
        for (int i = 0; i < record.length(); i++) {
            key = record.names().getString(i);
            if (AppUtils.isPackageInstalled(context, key)) {
                clearedKey.add(key);
                // A package already in the installed record keeps its first duration; for example,
                // a click stored as 1,000 and found at 61,000 stores 60,000.
                if (!installed.has(key)) {
                    installed.put(key, System.currentTimeMillis() - record.getLong(key));
                }
            }
        }

        for (String del : clearedKey) {
            record.remove(del);
        }

        // The clicked file is rewritten even when no package was installed.
        FileUtils.writeString(inPath, record.toString(), "UTF-8");
        FileUtils.writeString(outPath, installed.toString(), "UTF-8");
    }


}
