/*
 * Models one entry of the app shortcut list and handles saving and loading that list. loadApps
 * feeds JSON from several sources into ApiClient.importAppList, and saveApps writes the user's
 * list in the format loadApps tries first. getAppList assembles the displayed list from
 * VpnConfig's built-in apps, its promo apps and a trailing add entry. AppRankComparator orders
 * items by installed state, then sortRank, then an optional JSON ranking, then name.
 */
package com.velvovia.vpn.apps;

import android.content.Context;
import android.content.res.AssetManager;

import com.velvovia.vpn.api.ApiClient;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppItem {
    public static int TYPE_NONE = 0;
    public static int TYPE_APP = 1;
    public static int TYPE_PROMO = 2;

    /**
     * Global switch read by getRank; while it is false every package ranks 0 and the JSON ranking
     * has no effect.
     */
    public static boolean rankingEnabled = false;

    public String packageName;
    public String iconUrl;
    public String downloadUrl;
    public String appName;
    public String adClickUrl;
    public boolean installed;
    /**
     * Higher values sort earlier in AppRankComparator.
     */
    public int sortRank;
    public boolean pinned = false;
    public int type = TYPE_APP;

    public AppItem() {

    }

    /**
     * Sources are tried in order: the user's saved list, the network (skipped when cacheFirst),
     * cached apps.json, then the bundled asset. Only the last step can make this return false.
     */
    public static boolean loadApps(Context context, boolean cacheFirst) {
        boolean succ = true;
        String jsonfile = context.getCacheDir() + File.separator + "user_apps.json";
        try {
            String input = FileUtils.readString(jsonfile, "UTF-8");
            JSONObject json = new JSONObject(input);
            ApiClient.importAppList(context, json);
            // The count returned by the import isn't checked, so any parseable saved list ends the
            // search and returns true.
            return succ;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
        }

        jsonfile = context.getCacheDir() + File.separator + "apps.json";
        if (!cacheFirst) {
            try {
                JSONObject json = ApiClient.fetchAppList();
                if (json != null) {
                    int count = ApiClient.importAppList(context, json);
                    if (count > 0) {
                        // The network copy is cached to apps.json only after it yields at least
                        // one app, so an empty response does not overwrite the cache.
                        FileUtils.writeString(jsonfile, json.toString(), "UTF-8");
                        return succ;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            String input = FileUtils.readString(jsonfile, "UTF-8");
            JSONObject json = new JSONObject(input);
            int count = ApiClient.importAppList(context, json);
            if (count > 0) {
                return succ;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
        }

        try {
            AssetManager am = context.getAssets();
            jsonfile = "apps.json";
            JSONObject json = new JSONObject(AppUtils.readStreamAsString(am.open(jsonfile)));
            int count = ApiClient.importAppList(context, json);
            // This is the last source, so an empty import here, or any read or parse failure, is
            // what returns false.
            if (count <= 0) {
                succ = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            succ = false;
        } catch (IOException e) {
            e.printStackTrace();
            succ = false;
        }

        return succ;
    }

    public static boolean saveApps(Context context, List<AppItem> apps) {
        boolean succ = true;
        String jsonfile = context.getCacheDir() + File.separator + "user_apps.json";
        try {
            AppItem app;
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonobj;

            for (int i = 0; i < apps.size(); i++) {
                app = apps.get(i);
                jsonobj = new JSONObject();
                jsonobj.put("package_name", app.packageName);
                jsonobj.put("app_name", app.appName);
                // Null icon and download URLs are stored as empty strings, and sort_rank is saved
                // so the user's order survives a reload.
                jsonobj.put("icon", app.iconUrl == null ? "" : app.iconUrl);
                jsonobj.put("url", app.downloadUrl == null ? "" : app.downloadUrl);
                jsonobj.put("sort_rank", app.sortRank);
                jsonArray.put(jsonobj);
            }

            jsonobj = new JSONObject();
            jsonobj.put("apps", jsonArray);

            FileUtils.writeString(jsonfile, jsonobj.toString(), "UTF-8");
        } catch (Throwable e) {
            e.printStackTrace();
            // Any Throwable, including one from a null list or entry, is reported as false.
            succ = false;
        }

        return succ;
    }

    public static List<AppItem> getAppList() {
        // Copies builtinApps so that adding promo and add entries leaves the shared config list
        // unchanged.
        List<AppItem> list = new ArrayList<>(VpnConfig.builtinApps);
        // When promoApps is null, only the built-in apps and the add entry are returned; otherwise
        // promoAtTop decides whether promos go first or after the built-ins.
        if (VpnConfig.promoApps != null) {
            if (VpnConfig.promoAtTop) {
                list.addAll(0, VpnConfig.promoApps);
            } else {
                list.addAll(VpnConfig.promoApps);
            }
        }
        list.add(new AddAppItem());
        return list;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("appName=").append(appName).append(" / ");
        sb.append("packageName=").append(packageName).append(" / ");
        sb.append("appIconUrl=").append(iconUrl).append(" / ");
        sb.append("isInstalled=").append(installed);
        return sb.toString();
    }

    public static class AppRankComparator implements Comparator {
        private JSONObject rankJson;

        public AppRankComparator(JSONObject ranks) {
            this.rankJson = ranks;
        }

        @Override
        public int compare(Object a, Object b) {
            return compareApps((AppItem) a, (AppItem) b);
        }

        public int compareApps(AppItem a, AppItem b) {
            int result;
            // Installed apps come first, and within the same install state the higher sortRank
            // wins. For example, an AddAppItem at Integer.MAX_VALUE precedes an installed app of
            // rank 5.
            if (a.installed && !b.installed) {
                result = -1;
            } else if (b.installed && !a.installed) {
                result = 1;
            } else if (a.sortRank > b.sortRank) {
                result = -1;
            } else if (a.sortRank < b.sortRank) {
                result = 1;
            } else {
                int ra = getRank(a.packageName);
                int rb = getRank(b.packageName);
                if (ra > rb) {
                    result = -1;
                } else if (ra < rb) {
                    result = 1;
                } else {
                    // The final tie-break is ascending by appName.
                    result = a.appName.compareTo(b.appName);
                }
            }
            return result;
        }

        private int getRank(String packageName) {
            // Returns 0 when rankJson is null, ranking is off, the package is absent or JSON null,
            // or its value can't be read as an int.
            int pos = 0;
            if (rankJson != null && rankingEnabled) {
                if (!rankJson.isNull(packageName)) {
                    try {
                        pos = rankJson.getInt(packageName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return pos;
        }
    }
}
