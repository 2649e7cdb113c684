/*
 * Process-wide static state of the VPN library: the saved or activated user, and the servers and
 * nodes last loaded. Every getter tolerates a null user and answers as for a non-VIP with nothing
 * left, so screens can call them before activation. VpnUtils.init restores user, and
 * loadValidServers replaces visibleServers.
 */
package co.mellevel.lib.utils;

import co.mellevel.lib.VpnNode;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.model.VpnUser;

import java.util.ArrayList;
import java.util.List;

/**
 * The current user and servers. Every VIP read comes from the user the API server returned.
 */
public class VpnData {
    /**
     * Null until VpnUtils.init finds a saved user or an activation sets it; it is public, so
     * writers assign it directly.
     */
    public static VpnUser user;
    // the cached servers minus the unavailable ones, as last loaded
    public static List<VpnServer> visibleServers = new ArrayList<>();
    /**
     * One node per visible server, set by the server check. Its signal comes from the server's
     * delay: failed (< 0) gives 0, unusable; untested (0) gives 2, so a list never pinged can still
     * be offered; a reachable server gives 4 under 150 ms, 3 under 300 ms, 2 under 600 ms, else 1.
     */
    public static List<VpnNode> visibleNodes = new ArrayList<>();
    // whether the user was VIP when the last server check built visibleNodes
    public static boolean vipAtLastCheck;

    public static boolean isVipUser() {
        return user != null && user.isVip();
    }

    /**
     * True once a server list is loaded that has servers to offer.
     */
    public static boolean isServerValid() {
        // An empty list, e.g. every host filtered as unavailable, counts as not valid, the same as
        // no load at all.
        return visibleServers != null && !visibleServers.isEmpty();
    }

    public static boolean isSubscriptionVip() {
        return user != null && user.isSubUser();
    }

    /**
     * End of the paid period in epoch ms, 0 when there is none.
     */
    public static long getExpireTime() {
        VipInfo info = user != null ? user.getVipInfo() : null;
        return info != null ? info.getExpireTime() : 0L;
    }

    public static boolean isAutoRenewing() {
        VipInfo info = user != null ? user.getVipInfo() : null;
        return info != null && info.isAutoRenewing();
    }

    public static VpnUser getVpnUser() {
        return user;
    }

    public static long getRemainSeconds() {
        // Filled by VpnUtils.queryRemains; 0 without a user.
        return user != null ? user.getRemainSeconds() : 0L;
    }
}
