/*
 * Moves library data between the network, the preferences file and the files directory. init
 * restores the user saved by saveUser, and parseUser and queryRemains turn API answers into a
 * VpnUser. saveServers writes the server list that loadValidServers and loadVpnCountries later
 * read back. Server loading filters out DEFAULT_UNAVAILABLE_SERVERS and publishes the result in
 * VpnData, which getKeepAliveServer then searches. init must run before any helper that goes
 * through VpnSharePref.getInstance, such as setGoogleAccount or UrlGenerator.
 */
package co.mellevel.lib.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.net.HttpsClient;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of the library: the saved user, the server cache, the Google account, activation data.
 *
 * JSON of the API server:
 * - activation answer: {"uid": string, "token": string, "user_id": long, "vip_info": {VipInfo}}
 *   ("vip_info" optional; its fields are those of the buy answer, see VipInfo)
 * - remains request {"uid", "token", "user_id"}, answer {"remain_bytes": long, "remain_time": long
 *   seconds of VIP time left}
 * - server list (the cache file SERVER_CACHE, written by saveServers):
 *   {"countries": ["us", ...], "servers": [{"host": string, "flag": "us", "country": string,
 *   "area": string, "vip": bool, "delay": int ms (optional), "ports": [{"proto": "tcp"|"udp",
 *   "port": int}]}]}
 */
public class VpnUtils {
    private static final String TAG = "VpnUtils";
    /**
     * Name in the app's files directory; saveServers writes a .tmp sibling first.
     */
    public static final String SERVER_CACHE = "servers.json";

    /**
     * The library's start: sets up the preferences and restores the saved user.
     */
    public static void init(Context context) {
        // Must come first, because later calls through VpnSharePref.getInstance get null until
        // this has run.
        VpnSharePref.init(context);
        String json = VpnSharePref.prefs(context).getString("user", null);
        if (json != null) {
            // Gson rebuilds the user from the JSON that saveUser wrote; with no saved user,
            // VpnData.user keeps its current value, which is null on a fresh start.
            VpnData.user = new Gson().fromJson(json, VpnUser.class);
        }
    }

    public static void saveUser(Context context, VpnUser user) {
        // A null user stores null, which SharedPreferences treats as removing the key, so the next
        // init restores nothing; VpnData.user itself is not touched.
        VpnSharePref.prefs(context).edit().putString("user", user == null ? null : new Gson().toJson(user)).apply();
    }

    public static VpnUser parseUser(JSONObject json) throws JSONException {
        VpnUser user = new VpnUser();
        // uid and token are required: getString throws JSONException when either is missing, and
        // no user is returned.
        user.mVpnId = json.getString("uid");
        user.userToken = json.getString("token");
        // user_id is optional and reads 0 when absent.
        user.mRealId = json.optLong("user_id", 0L);
        JSONObject vip = json.optJSONObject("vip_info");
        if (vip != null) {
            // The nested object goes back to text so that Gson can map it onto VipInfo by field
            // names.
            user.setVipInfo(new Gson().fromJson(vip.toString(), VipInfo.class));
        }
        return user;
    }

    /**
     * Asks the server how much VIP time and traffic the user has left and stores it on the user.
     */
    public static void queryRemains(VpnUser user, String url) throws IOException, JSONException, URISyntaxException {
        JSONObject req = new JSONObject();
        req.put("uid", user.mVpnId);
        req.put("token", user.userToken);
        req.put("user_id", user.mRealId);
        // The body holds the three identifiers and the answer is parsed as one JSON object; a
        // network or parse failure reaches the caller with the user unchanged.
        JSONObject json = new JSONObject(HttpsClient.getInstance().post(url, req));
        // Both fields are required; if either is missing, getLong throws before updateRemain, so
        // the remains are never half updated.
        user.updateRemain(json.getLong("remain_bytes"), json.getLong("remain_time"));
    }

    /**
     * Device and app details sent to activate the user; the device is known by its Android id.
     */
    public static JSONObject getPhoneInfo(Context context) throws JSONException {
        JSONObject info = new JSONObject();
        info.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        info.put("package_name", context.getPackageName());
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.put("app_version", pi.versionName);
            info.put("version_code", pi.versionCode);
        } catch (Exception e) {
            Log.w(TAG, "no package info", e);
        }
        info.put("sys_version", Build.VERSION.RELEASE);
        info.put("device_model", Build.MODEL);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Country of the mobile network, not of the SIM as in StatCommonUtil, upper-cased in
        // Locale.US; an empty string when there is no telephony service.
        String iso = tm == null ? null : tm.getNetworkCountryIso();
        info.put("country", iso == null ? "" : iso.toUpperCase(Locale.US));
        // Language code of the default locale, e.g. en.
        info.put("language", Locale.getDefault().getLanguage());
        return info;
    }

    /**
     * The chosen Google account, else the first one on the device, else "".
     */
    public static String getGoogleAccount(Context context) {
        String account = VpnSharePref.prefs(context).getString("google_account", null);
        // An empty saved value counts as unset. For example, with nothing saved and accounts a and
        // b on the device, a is returned, and it is not saved.
        if (TextUtils.isEmpty(account)) {
            List<String> accounts = getGoogleAccounts(context);
            account = accounts.isEmpty() ? "" : accounts.get(0);
        }
        return account;
    }

    public static List<String> getGoogleAccounts(Context context) {
        List<String> names = new ArrayList<>();
        try {
            for (Account a : AccountManager.get(context).getAccountsByType("com.google")) {
                names.add(a.name);
            }
        } catch (Exception e) {
            Log.w(TAG, "accounts unreadable", e);
        }
        return names;
    }

    public static void setGoogleAccount(String account) {
        // Needs init to have run, since it goes through the singleton.
        VpnSharePref.getInstance().setGoogleAccount(account);
    }

    public static String getCountryName(String flag) {
        // Empty language with the flag as region, so the name comes out in the device's default
        // locale, e.g. us gives United States on an English device.
        return new Locale("", flag).getDisplayCountry();
    }

    /**
     * Stores the server list answer for loadValidServers and loadVpnCountries (format above).
     */
    public static void saveServers(Context context, String json) throws IOException {
        // Writing to a temporary file and then renaming it means a reader sees either the old
        // cache or the complete new one, never a partial write.
        File tmp = new File(context.getFilesDir(), SERVER_CACHE + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(json.getBytes("UTF-8"));
        } finally {
            // Closed even when the write fails, so the temporary file is not left open.
            out.close();
        }
        // A failed rename leaves the old cache in place and reports an IOException to the caller.
        if (!tmp.renameTo(new File(context.getFilesDir(), SERVER_CACHE))) {
            throw new IOException("cannot store " + SERVER_CACHE);
        }
    }

    /**
     * The cached servers minus DEFAULT_UNAVAILABLE_SERVERS, also kept as VpnData.visibleServers.
     * Null when there is no readable cache.
     */
    public static List<VpnServer> loadValidServers(Context context) {
        JSONObject cache = readServerCache(context);
        JSONArray list = cache == null ? null : cache.optJSONArray("servers");
        // No file, unreadable JSON or no servers array gives null and leaves
        // VpnData.visibleServers as it was.
        if (list == null) {
            return null;
        }
        // Hosts must match exactly, case included; e.g. three cached servers with one host listed
        // here give two.
        List<String> unavailable = Arrays.asList(VpnConstants.DEFAULT_UNAVAILABLE_SERVERS);
        List<VpnServer> servers = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject serverJson = list.optJSONObject(i);
            if (serverJson == null || unavailable.contains(serverJson.optString("host"))) {
                continue;
            }
            VpnServer server = new VpnServer();
            server.host = serverJson.optString("host");
            server.flag = serverJson.optString("flag");
            server.country = serverJson.optString("country");
            // area stays null when absent, unlike the other strings, which default to empty.
            server.area = serverJson.optString("area", null);
            server.isVipServer = serverJson.optBoolean("vip");
            // A missing delay reads 0, the untested case that VpnData still offers.
            server.delay = serverJson.optInt("delay");
            JSONArray ports = serverJson.optJSONArray("ports");
            List<Port> portList = new ArrayList<>();
            // A server with no ports array gets an empty port list but is still included.
            for (int j = 0; ports != null && j < ports.length(); j++) {
                JSONObject portJson = ports.optJSONObject(j);
                portList.add(new Port(server.host, portJson.optString("proto"), portJson.optInt("port")));
            }
            server.addPorts(portList);
            servers.add(server);
        }
        // Replaced with a new list, so code holding the old list keeps seeing the old servers.
        VpnData.visibleServers = servers;
        return servers;
    }

    /**
     * The country keys of the cached list; empty when there is none.
     */
    public static List<String> loadVpnCountries(Context context) {
        List<String> countries = new ArrayList<>();
        JSONObject cache = readServerCache(context);
        JSONArray list = cache == null ? null : cache.optJSONArray("countries");
        // Countries are not filtered by the unavailable list, so a country may remain even when
        // all its servers were removed.
        for (int i = 0; list != null && i < list.length(); i++) {
            countries.add(list.optString(i));
        }
        return countries;
    }

    private static JSONObject readServerCache(Context context) {
        File file = new File(context.getFilesDir(), SERVER_CACHE);
        if (!file.exists()) {
            return null;
        }
        try {
            // The whole file is read into one buffer sized to its length.
            byte[] data = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                int off = 0;
                int n;
                // read can return fewer bytes than asked, so the loop runs until the buffer is
                // full or the stream ends.
                while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                    off += n;
                }
            } finally {
                in.close();
            }
            return new JSONObject(new String(data, "UTF-8"));
        } catch (Exception e) {
            Log.w(TAG, "server cache unreadable", e);
            return null;
        }
    }

    /**
     * The server the keep-alive ping goes to: prefs "keep_alive_ip", "keep_alive_port" and
     * "keep_alive_country".
     */
    public static void setKeepAliveServer(Context context, String ip, int port, String checkedCountry) {
        // All three are written in one applied edit, so they change together.
        VpnSharePref.prefs(context).edit().putString("keep_alive_ip", ip).putInt("keep_alive_port", port)
                .putString("keep_alive_country", checkedCountry).apply();
    }

    /**
     * The server stored by setKeepAliveServer, null when none is. Its ports are the stored one
     * (tcp) when it is above 0, else those of the same host in the loaded or cached servers.
     */
    public static VpnServer getKeepAliveServer(Context context) {
        String ip = VpnSharePref.prefs(context).getString("keep_alive_ip", null);
        // An empty or unset ip means there is no keep-alive server.
        if (TextUtils.isEmpty(ip)) {
            return null;
        }
        // The stored country goes to the constructor; it is null if it was never stored.
        VpnServer server = new VpnServer(VpnSharePref.prefs(context).getString("keep_alive_country", null));
        server.host = ip;
        int port = VpnSharePref.prefs(context).getInt("keep_alive_port", 0);
        // For example, port 443 gives a single tcp port on the stored ip, without looking at any
        // server list.
        if (port > 0) {
            server.addPorts(Arrays.asList(new Port(ip, "tcp", port)));
            return server;
        }
        // Uses the loaded servers when there are any, else reads the cache, which also replaces
        // VpnData.visibleServers.
        List<VpnServer> cached = VpnData.isServerValid() ? VpnData.visibleServers : loadValidServers(context);
        for (int i = 0; cached != null && i < cached.size(); i++) {
            if (ip.equals(cached.get(i).host)) {
                // The matching cached server itself is returned, with its own country and ports,
                // instead of the one built above.
                return cached.get(i);
            }
        }
        // No match leaves a server with host and country but no ports added.
        return server;
    }

    public static void setPrefs(Context context, String key, long value) {
        // Any long under any caller-chosen key in the same file; getLongPrefs reads 0 for a key
        // never set.
        VpnSharePref.prefs(context).edit().putLong(key, value).apply();
    }

    public static long getLongPrefs(Context context, String key) {
        return VpnSharePref.prefs(context).getLong(key, 0L);
    }
}
