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
    public static VpnUser user;
    // the cached servers minus the unavailable ones, as last loaded
    public static List<VpnServer> visibleServers = new ArrayList<>();
    // one node per visible server, its signal set from the last server check's ping
    public static List<VpnNode> visibleNodes;

    public static boolean isVipUser() {
        return user != null && user.isVip();
    }

    /**
     * True once a server list is loaded that has servers to offer.
     */
    public static boolean isServerValid() {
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
        return user != null ? user.getRemainSeconds() : 0L;
    }
}
