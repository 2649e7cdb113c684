/*
 * Holds the host filter, which starts empty so nothing is filtered until AppContext loads its
 * asset, and the int codes that VpnHelper's broadcasts carry in their extras.
 */
package co.mellevel.lib.utils;

public class VpnConstants {
    /**
     * Hosts of servers that are never offered. AppContext replaces it from the asset
     * server_invalid.json; VpnUtils.loadValidServers reads it at every load.
     */
    public static String[] DEFAULT_UNAVAILABLE_SERVERS = new String[0];

    // "status" values of the VPN status broadcast
    public static final int STATUS_IDLE = 2;
    public static final int STATUS_CONNECTED = 8;
    public static final int STATUS_CONNECTING = 9;

    // "step" values of the activation broadcast
    public static final int STEP_USER_UPDATED = 102;
    public static final int STEP_SERVERS_CHECKED = 104;
}
