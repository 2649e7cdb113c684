/*
 * addPorts appends to the server's port list, and TestPing writes each port's results and the
 * server's delay. compareTo then orders servers by that delay through rank. Placeholder servers
 * made from a flag alone have no ports and delay 0.
 */
package co.mellevel.lib.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A VPN server of the cached server list (see VpnUtils.saveServers for its JSON). Serializable,
 * because the picked server is stored as a serialized string.
 */
public class VpnServer implements Serializable, Comparable<VpnServer> {
    private static final long serialVersionUID = 1L;

    public String host;
    // ISO-2 country code, the key of the country lists
    public String flag;
    public String country;
    public String area;
    // ping result in ms: > 0 reachable, < 0 failed, 0 not tested yet
    public int delay;
    public boolean isVipServer;
    /**
     * getTotalPorts returns this list itself, so changes made through it change the server.
     */
    private List<Port> ports = new ArrayList<>();

    public VpnServer() {
    }

    /**
     * Placeholder for a country that has no server: only its flag is known.
     */
    public VpnServer(String flag) {
        this.flag = flag;
    }

    public void addPorts(List<Port> list) {
        ports.addAll(list);
    }

    public List<Port> getTotalPorts() {
        return ports;
    }

    /**
     * Reachable servers come first, fastest first; then untested ones; failed ones last. So the
     * head of a sorted list is the best server to offer.
     */
    @Override
    public int compareTo(VpnServer other) {
        return Long.compare(rank(delay), rank(other.delay));
    }

    private static long rank(int delay) {
        if (delay > 0) {
            return delay;
        }
        // Both land above any int delay: 45 ranks 45, 0 ranks 2147483648 and -1 ranks 2147483649;
        // using long keeps the sum from overflowing.
        return delay == 0 ? Integer.MAX_VALUE + 1L : Integer.MAX_VALUE + 2L;
    }
}
