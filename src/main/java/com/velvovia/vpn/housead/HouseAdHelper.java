/*
 * Supplies house-ad data for one country and records which apps were shown, clicked or installed.
 * loadAdInfo builds a HouseAdInfo from a remote config JSON when given a non-empty key, or from
 * the bundled house_ad_config.json when the key is empty. It picks the entry for the lower-cased
 * network country code, or "default", and caches each result in a static field. The record lives
 * in statRecords, which is loaded from house_ad_stat.json on first use of the class. Every
 * recordStat call rewrites that file in full and sends a stat event for the three known actions.
 */
package com.velvovia.vpn.housead;

import android.content.Intent;
import android.text.TextUtils;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.HouseAdActivity;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.FileUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class HouseAdHelper {
    /**
     * Once built, these caches are returned by later loadAdInfo calls without reading config
     * again, whatever non-empty key is passed.
     */
    private static HouseAdInfo houseAdInfo;
    /**
     * Maps an action name to an object keyed by app id, for example
     * {"click":{"com.example.app":true}}. It is not null, because loadStats falls back to an empty
     * object.
     */
    private static JSONObject statRecords;
    private static HouseAdInfo onlineAdInfo;

    static {
        statRecords = loadStats();
    }

    public static HouseAdInfo loadAdInfo(String configKey) {
        HouseAdInfo result = null;
        if (!TextUtils.isEmpty(configKey)) {
            if (onlineAdInfo == null) {
                JSONObject onlineJson = FirebaseConfigManager.getOnlineJson(configKey);
                // A missing remote config returns null and leaves the cache empty, so the next
                // call tries again.
                if (onlineJson == null) {
                    return null;
                }
                try {
                    // A network country of "IN" becomes "in". A country absent from the JSON falls
                    // back to "default", and if "default" is missing too, JSONException goes to
                    // the catch and the cache stays null.
                    String countryCode = AppUtils.getNetworkCountryCode(AppContext.getInstance()).toLowerCase(Locale.US);
                    if (onlineJson.has(countryCode)) {
                        onlineJson = onlineJson.getJSONObject(countryCode);
                    } else {
                        onlineJson = onlineJson.getJSONObject("default");
                    }
                    onlineAdInfo = new HouseAdInfo();
                    // optString returns empty text for absent keys, so missing fields become ""
                    // rather than null.
                    onlineAdInfo.icon = onlineJson.optString("icon");
                    onlineAdInfo.smallIcon = onlineJson.optString("small_icon");
                    onlineAdInfo.picUrl = onlineJson.optString("pic");
                    onlineAdInfo.downloadUrl = onlineJson.optString("download");
                    onlineAdInfo.name = onlineJson.optString("name");
                    onlineAdInfo.packageName = onlineJson.optString("package");
                    onlineAdInfo.btnText = onlineJson.optString("btn_text");
                    onlineAdInfo.adText = onlineJson.optString("ad_text");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            result = onlineAdInfo;
        } else {
            if (HouseAdHelper.houseAdInfo == null) {
                JSONObject channelConfig = AppUtils.getChannelConfig(AppContext.getInstance(), "house_ad_config.json");
                if (channelConfig == null) {
                    return null;
                }
                try {
                    String countryCode = AppUtils.getNetworkCountryCode(AppContext.getInstance()).toLowerCase(Locale.US);
                    if (channelConfig.has(countryCode)) {
                        channelConfig = channelConfig.getJSONObject(countryCode);
                    } else {
                        channelConfig = channelConfig.getJSONObject("default");
                    }
                    HouseAdHelper.houseAdInfo = new HouseAdInfo();
                    HouseAdHelper.houseAdInfo.icon = channelConfig.optString("icon");
                    // The local file names the small icon small_icon_2, while the remote JSON uses
                    // small_icon.
                    HouseAdHelper.houseAdInfo.smallIcon = channelConfig.optString("small_icon_2");
                    HouseAdHelper.houseAdInfo.picUrl = channelConfig.optString("pic");
                    HouseAdHelper.houseAdInfo.downloadUrl = channelConfig.optString("download");
                    HouseAdHelper.houseAdInfo.name = channelConfig.optString("name");
                    HouseAdHelper.houseAdInfo.packageName = channelConfig.optString("package");
                    HouseAdHelper.houseAdInfo.btnText = channelConfig.optString("btn_text");
                    HouseAdHelper.houseAdInfo.adText = channelConfig.optString("ad_text");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            result = HouseAdHelper.houseAdInfo;
        }
        return result;
    }

    public static boolean isClicked(String app) {
        JSONObject clickRecords = statRecords.optJSONObject("click");
        // True only when the click record holds the key that getAppKey derives.
        return clickRecords != null && clickRecords.has(getAppKey(app));
    }

    private static String getAppKey(String app) {
        String[] parts = app.split(":");
        // For example, "market:com.example.app" gives "com.example.app". Text without a colon is
        // returned whole, and with several colons only the second piece is kept.
        return parts.length >= 2 ? parts[1] : app;
    }

    private static JSONObject loadStats() {
        try {
            // Any Throwable from reading or parsing yields an empty record.
            return new JSONObject(FileUtils.readString(AppContext.getFilePath("house_ad_stat.json"), "UTF-8"));
        } catch (Throwable e) {
            return new JSONObject();
        }
    }

    private static void saveStats() {
        try {
            // Writes the whole record each time. A failure is only printed, so the copies in
            // memory and on disk can then differ.
            FileUtils.writeString(AppContext.getFilePath("house_ad_stat.json"), statRecords.toString(), "UTF-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the app under the action, saves, then fires the event; scene may be null, as
     * reportInstall passes it. Everything is inside one catch of Throwable, so errors are printed
     * and never reach the caller.
     */
    private static void recordStat(String app, String action, String scene) {
        try {
            JSONObject actionRecords = statRecords.optJSONObject(action);
            if (actionRecords == null) {
                actionRecords = new JSONObject();
                statRecords.put(action, actionRecords);
            }
            actionRecords.put(app, true);
            saveStats();
            Map<String, String> params = new HashMap<>();
            params.put("action", action);
            params.put("app", app);
            params.put("scene", scene);
            String eventName = getStatEventName(action);
            if (!TextUtils.isEmpty(eventName)) {
                StatAgent.onEvent(AppContext.getInstance(), eventName, params);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static String getStatEventName(String action) {
        String eventName = null;
        // Matching ignores case, so "Click" maps like "click". Any other action returns null, and
        // recordStat then sends no event.
        if (action.equalsIgnoreCase("shown")) {
            eventName = "_1_5_6_house_ad_show";
        } else if (action.equalsIgnoreCase("click")) {
            eventName = "_1_5_6_house_ad_click";
        } else if (action.equalsIgnoreCase("install")) {
            eventName = "_1_5_6_house_ad_install";
        }
        return eventName;
    }

    public static class HouseAdInfo {
        public String adText;
        public String btnText;
        public String downloadUrl;
        public String icon;
        public String name;
        public String packageName;
        public String picUrl;
        /**
         * Overwritten by showAd; until then, clicks and views are reported with "unknow".
         */
        public String scene = "unknow";
        public String smallIcon;
        private boolean hasClicked = false;
        private boolean hasInstalled = false;
        private boolean hasShown = false;

        public void showAd(String scene) {
            this.scene = scene;
            // The application context has no task to join, so FLAG_ACTIVITY_NEW_TASK is required.
            // Only the package name and scene are passed to the activity.
            Intent intent = new Intent(AppContext.getInstance(), HouseAdActivity.class);
            intent.putExtra("package", this.packageName);
            intent.putExtra("scene", scene);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getInstance().startActivity(intent);
        }

        public void reportClick() {
            HouseAdHelper.recordStat(this.packageName, "click", this.scene);
        }

        public void reportShown() {
            HouseAdHelper.recordStat(this.packageName, "shown", this.scene);
        }

        /**
         * Static, so it needs no HouseAdInfo instance. The id is reduced by getAppKey before
         * recording, and scene is null.
         */
        public static void reportInstall(String app) {
            HouseAdHelper.recordStat(HouseAdHelper.getAppKey(app), "install", null);
        }
    }
}
