/*
 * Holds process-wide VPN state in static fields and chooses which server to connect to.
 * loadServers groups valid servers by country into VIP and free maps, then builds allServers from
 * the best server of each country, with VIP entries first. pickServer takes the first reachable
 * server in the saved country, falling back to any country. It records the choice in currentServer
 * and in preferences.
 */
package com.velvovia.vpn.apps;

import android.content.Context;

import co.mellevel.lib.VpnNode;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnUtils;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.util.FileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VpnConfig {
    public static List<AppItem> builtinApps = new ArrayList<>();
    public static String promoAppsFile = "protector_promo_apps.json";
    public static String observedAppsFile = "observed_app.ser";
    public static List<PromoApp> promoApps;
    public static Map<String, List<VpnServer>> freeServersByCountry = new HashMap<>();
    public static Map<String, List<VpnServer>> vipServersByCountry = new HashMap<>();
    public static List<String> countries = new ArrayList<>();
    public static List<VpnServer> allServers = new ArrayList<>();
    public static boolean promoAtTop = false;
    public static List<Object> observedApps = new ArrayList<>();
    public static JSONObject eventNames;
    public static int debugPort;
    public static String debugHost;
    public static String debugProtocol;
    public static VpnNode currentNode;
    public static VpnServer currentServer;
    public static String currentServerKey = "current_server";
    public static String versionCodeKey = "version_code";
    public static String authorityKey = "authority";
    public static boolean serversReady = false;
    public static boolean configLoaded = false;

    static {
        // Event labels are nested under the "default" key of eventNames.
        JSONObject labels = new JSONObject();
        try {
            labels.put("start_app", "Run VPN Pro");
            labels.put("rate_app", "Rating VPN Pro");
            labels.put("share_app", "Share VPN Pro");
            labels.put("show_ad", "View AD");
            labels.put("click_ad", "Click AD");
            labels.put("click_app", "Click AD");
            labels.put("spend_point", "Download Quest");
            labels.put("trial_vip", "Get free VIP");

            eventNames = new JSONObject();
            eventNames.put("default", labels);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static VpnServer pickServer(List<VpnServer> servers) {
        long restart = VpnUtils.getLongPrefs(AppContext.getInstance(), "restart_scan");
        // A nonzero restart_scan preference is used once: it is reset to 0 and no server is chosen
        // on this call.
        if (restart != 0L) {
            VpnUtils.setPrefs(AppContext.getInstance(), "restart_scan", 0L);
            return null;
        }

        VpnServer server = null;
        String country = AppContext.getPreferences().getString("checked_country", null);
        if (country != null) {
            server = findServer(servers, country);
        }

        // With no saved country, or no eligible server in it, any country is accepted.
        if (server == null) {
            server = findServer(servers, null);
        }

        currentServer = server;
        // Only a non-null choice is saved, so a failed pick leaves the stored server as it was
        // while currentServer becomes null.
        if (currentServer != null) {
            AppContext.getPreferences().edit().putString(currentServerKey, FileUtils.encodeServer(currentServer)).apply();
        }

        return server;
    }

    private static VpnServer findServer(List<VpnServer> servers, String country) {
        VpnServer server = null;
        // checked_vip defaults to the user's VIP status when it has never been saved.
        boolean vipChecked = AppContext.getPreferences().getBoolean("checked_vip", VpnData.isVipUser());
        boolean found = false;
        for (VpnServer s : servers) {
            // Servers with negative delay are skipped, and once found is set the remaining servers
            // are ignored, so the first eligible server in list order wins.
            if (!found && s.delay >= 0) {
                // A null country matches any server; otherwise the flag or the country name may
                // match, ignoring case.
                boolean match = country == null || country.equalsIgnoreCase(s.flag) || country.equalsIgnoreCase(s.country);
                if (match) {
                    // Free servers always qualify, while VIP servers qualify only for VIP users
                    // with checked_vip on.
                    if (!s.isVipServer) {
                        found = true;
                        server = s;
                    } else if (VpnData.isVipUser() && vipChecked) {
                        found = true;
                        server = s;
                    }
                }
            }
        }
        return server;
    }

    /**
     * Synchronized so that concurrent loads don't interleave their rebuilding of the shared maps
     * and lists.
     */
    public synchronized static List<VpnServer> loadServers(Context context) {
        groupServers(context);
        List<VpnServer> servers = new ArrayList<>();
        // VIP picks go before free ones, and collectServers sorts each part on its own.
        servers.addAll(collectServers(vipServersByCountry, true));
        servers.addAll(collectServers(freeServersByCountry, false));
        allServers = servers;
        return allServers;
    }

    private static void groupServers(Context context) {
        List<VpnServer> servers = VpnUtils.loadValidServers(context);
        // Without a server list, the previous maps and countries are left in place.
        if (servers == null) {
            return;
        }

        Map<String, List<VpnServer>> freeMap = new HashMap<>();
        Map<String, List<VpnServer>> vipMap = new HashMap<>();
        List<String> countryList = VpnUtils.loadVpnCountries(context);

        // Each known country gets empty lists up front, so a country without servers still reaches
        // collectServers.
        for (String country : countryList) {
            freeMap.put(country, new ArrayList<>());
            vipMap.put(country, new ArrayList<>());
        }

        for (VpnServer server : servers) {
            // Servers are grouped by flag, so a flag missing from the country list still gets its
            // own group through addToGroup.
            addToGroup(server.isVipServer ? vipMap : freeMap, server);
        }

        // Sorting by VpnServer's natural order puts the server that collectServers picks at the
        // head of each list.
        for (String key : freeMap.keySet()) {
            Collections.sort(freeMap.get(key));
        }
        for (String key : vipMap.keySet()) {
            Collections.sort(vipMap.get(key));
        }

        // The maps are assigned only once complete, rather than being filled in place.
        freeServersByCountry = freeMap;
        vipServersByCountry = vipMap;
        countries = countryList;
    }

    private static void addToGroup(Map<String, List<VpnServer>> map, VpnServer server) {
        List<VpnServer> sl = map.get(server.flag);
        // Creates the list the first time a flag is seen, and puts the list back in the map either
        // way.
        if (sl == null) {
            sl = new ArrayList<>();
        }

        sl.add(server);
        map.put(server.flag, sl);
    }

    private static List<VpnServer> collectServers(Map<String, List<VpnServer>> map, boolean isVipServer) {
        List<VpnServer> selectedServers = new ArrayList<>();
        for (String key : map.keySet()) {
            List<VpnServer> sl = map.get(key);
            // Takes the head of each sorted country list; an empty country contributes an entry
            // only for non-VIP users.
            if (sl != null && sl.size() > 0) {
                selectedServers.add(sl.get(0));
            } else if (!VpnData.isVipUser()) {
                // placeholder entry for a country without servers
                VpnServer vs = new VpnServer(key);
                vs.isVipServer = isVipServer;
                selectedServers.add(vs);
            }
        }
        // HashMap key order is unspecified, so the collected servers are sorted again.
        Collections.sort(selectedServers);
        return selectedServers;
    }
}
