/*
 * Holds the update settings parsed from a remote JSON config and can write them to the debug log.
 */
package com.velvovia.vpn.update;

import com.velvovia.vpn.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionInfo {
    /**
     * The defaults describe a disabled config with no target version.
     */
    public boolean enable = false;
    public int versionCode = -1;
    public String versionName;
    public String title;
    public String description;
    /**
     * Cap on prompts per calendar day; a value of 0 or less turns the prompt off.
     */
    public int showsDaily;
    /**
     * Minimum hours between prompts; a value of 0 or less means no gap is enforced.
     */
    public int intervalHours;
    public String gpUrl;

    /**
     * All eight keys are required: enable, version_code, version_name, title, description,
     * shows_daily, interval_hours and gp_url. A missing key, or a value that cannot be read as the
     * requested type, raises JSONException. The exception is printed and the method returns null,
     * as it also does for a null argument, so there is never a partial result.
     */
    public static VersionInfo fromJson(JSONObject updateJson) {
        if (updateJson != null) {
            VersionInfo updateInfo = new VersionInfo();
            try {
                updateInfo.enable = updateJson.getBoolean("enable");
                updateInfo.versionCode = updateJson.getInt("version_code");
                updateInfo.versionName = updateJson.getString("version_name");
                updateInfo.title = updateJson.getString("title");
                updateInfo.description = updateJson.getString("description");
                updateInfo.showsDaily = updateJson.getInt("shows_daily");
                updateInfo.intervalHours = updateJson.getInt("interval_hours");
                updateInfo.gpUrl = updateJson.getString("gp_url");
                return updateInfo;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Builds the multi-line dump only when debug logging is on.
     */
    public void logInfo() {
        if (LogUtils.isEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("NewVersionInfo: ")
                    .append("\n mEnable: ").append(enable)
                    .append("\n mNewVersionCode: ").append(versionCode)
                    .append("\n mNewVersionName: ").append(versionName)
                    .append("\n mTitle: ").append(title)
                    .append("\n mDescription: ").append(description)
                    .append("\n mShowTimesDaily: ").append(showsDaily)
                    .append("\n mIntervalHours: ").append(intervalHours)
                    .append("\n mGPUrl: ").append(gpUrl);
            LogUtils.logDebug("NewVersionInfo", buffer.toString());
        }
    }
}
