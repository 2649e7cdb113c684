/*
 * Loads promotional app entries from a remote JSON config on a background thread and delivers them
 * through AppListCallback. The config's "all" array is parsed first, then the array keyed by the
 * upper-cased network country code. Country entries replace entries with the same package or are
 * appended. parseApps drops installed packages, entries whose icon isn't cached yet, and entries
 * outside their date window; it starts downloads for uncached icons so those entries can pass on a
 * later load. The resulting apps get sortRank values just below Integer.MAX_VALUE, in list order.
 */
package com.velvovia.vpn.apps;

import android.content.Context;
import android.util.Log;

import co.mellevel.lib.net.HttpsClient;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.utils.VpnData;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.listener.AppListCallback;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromoApp extends AppItem {
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public String params;
    public boolean hasJsonParams;
    public String clickUrl;

    private static void mergeApp(List<PromoApp> list, PromoApp app) {
        for (int i = 0; i < list.size(); i++) {
            PromoApp item = list.get(i);
            // Matches by packageName, so merging b' into [a, b] gives [a, b'] in the same slot,
            // while a new c is appended.
            if (item.packageName.equals(app.packageName)) {
                list.set(i, app);
                return;
            }
        }

        list.add(app);
    }

    public static void loadPromoApps(final Context context, final AppListCallback callback) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                List<PromoApp> list = new ArrayList<>();
                // VIP users get an empty list, and the config is not read.
                if (VpnData.isVipUser()) {
                    if (callback != null) {
                        callback.onAppListLoaded(list);
                    }
                    return;
                }

                // Any failure, such as missing config or bad JSON, is swallowed, and the callback
                // gets the list as it stands: empty if the failure came before the assignment
                // below.
                try {
                    String data = FirebaseConfigManager.getOnlineConfig(VpnConfig.promoAppsFile);
                    JSONObject jsonObject = new JSONObject(data);

                    JSONArray jsonArray = jsonObject.optJSONArray("all");
                    List<PromoApp> apps = parseApps(context, jsonArray);

                    String countryCode = AppUtils.getNetworkCountryCode(context).toUpperCase(Locale.US);
                    jsonArray = jsonObject.optJSONArray(countryCode);
                    List<PromoApp> countryApps = parseApps(context, jsonArray);
                    for (PromoApp app : countryApps) {
                        mergeApp(apps, app);
                    }

                    list = apps;
                    for (int i = 0; i < list.size(); i++) {
                        PromoApp app = list.get(i);
                        // Ranks rise with position; three apps get MAX-3, MAX-2 and MAX-1. All
                        // stay below the add entry, and later entries sort earlier in
                        // AppRankComparator.
                        app.sortRank = Integer.MAX_VALUE - list.size() + i;
                    }


                } catch (Throwable e) {
                    /* ignore it */
                }

                // The callback runs on this worker thread, not on the caller's thread.
                if (callback != null) {
                    callback.onAppListLoaded(list);
                }
            }
        };

        thread.start();
    }

    private static ArrayList<PromoApp> parseApps(Context context, JSONArray jsonArray) {
        ArrayList<PromoApp> appList = new ArrayList<>();

        if (jsonArray == null || jsonArray.length() == 0) {
            return appList;
        }

        try {
            Date now = new Date();
            PromoApp app;

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String packageName = jsonObject.getString("app");
                if (AppUtils.isPackageInstalled(context, packageName)) continue;

                String iconUrl = jsonObject.getString("icon");
                String cachedFile = FileUtils.urlToFileName(iconUrl, true);
                cachedFile = AppContext.getCachePath(cachedFile);
                // An entry whose icon isn't cached is skipped on this pass while its icon
                // downloads on its own thread, so it can appear on a later load.
                if (!new File(cachedFile).exists()) {
                    Thread thread = new Thread(new IconDownloader(iconUrl, cachedFile));
                    thread.start();
                    continue;
                }

                String startDate = jsonObject.optString("start_date", null);
                if (startDate != null) {
                    Date start = dateFormat.parse(startDate);
                    if (now.before(start)) {
                        continue;
                    }
                }

                String endDate = jsonObject.optString("end_date", null);
                if (endDate != null) {
                    Date end = dateFormat.parse(endDate);
                    // End dates are inclusive: the parsed end is the start of that day, and the
                    // entry stays for 24 hours after it.
                    if (now.getTime() > end.getTime() + 24 * 3600 * 1000) {
                        continue;
                    }
                }

                app = new PromoApp();
                app.iconUrl = iconUrl;
                app.packageName = packageName;
                app.installed = false;
                app.appName = jsonObject.getString("name");
                app.downloadUrl = jsonObject.optString("download", "");
                app.adClickUrl = jsonObject.optString("ad_click");
                app.clickUrl = jsonObject.optString("click", null);
                // opt returns null for a missing key, which stores "". A JSON object sets
                // hasJsonParams and is kept as its string form, and any other value is stored via
                // toString.
                Object paramsValue = jsonObject.opt("params");
                if (paramsValue instanceof JSONObject) {
                    app.hasJsonParams = true;
                    app.params = paramsValue.toString();
                } else if (paramsValue != null) {
                    app.params = paramsValue.toString();
                } else {
                    app.params = "";
                }

                appList.add(app);
            }
        } catch (Throwable e) {
            // One bad entry, such as a missing required field or an unparseable date, stops the
            // loop, but entries parsed before it are still returned.
            e.printStackTrace();
        }

        return appList;
    }

    /**
     * Fetches the icon bytes and writes them to the cache path that parseApps checks. Failures are
     * only logged, so the entry keeps being skipped until a download succeeds.
     */
    private static class IconDownloader implements Runnable {
        private String iconUrl;
        private String localPath;

        public IconDownloader(String iconUrl, String localPath) {
            this.iconUrl = iconUrl;
            this.localPath = localPath;
        }

        @Override
        public void run() {
            try {
                byte[] response = HttpsClient.getInstance().getBytes(iconUrl, null);
                FileUtils.writeBytes(localPath, response);
            } catch (Throwable e) {
                Log.w("VpnPro", "Failed to download:" + iconUrl);
            }
        }
    }
}
