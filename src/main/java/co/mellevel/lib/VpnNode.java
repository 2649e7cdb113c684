/*
 * Holds one node's host, country flag, name and area, copied from a VpnServer, together with a
 * signal and score set afterwards and a VIP flag. VpnAgent filters, ranks and groups the nodes
 * with these fields, and uses isSameArea when it groups by area.
 */
package co.mellevel.lib;

import android.text.TextUtils;

import co.mellevel.lib.model.VpnServer;

/**
 * A row of the server list: a server with its signal. type is the list's row type: 1 server row
 * (the default), 2 padding, 3 loading, 4 footer, 6 empty placeholder.
 */
public class VpnNode {
    public int type = 1;
    private String ip;
    private String flag;
    private String country;
    private String area;
    // 0 unusable .. 4 best
    private int signal;
    private int score;
    private boolean vip;

    public VpnNode() {
    }

    /**
     * The server's host becomes the node's ip, which VpnAgent matches back to the server; signal
     * and score stay 0 until they are set.
     */
    public VpnNode(VpnServer server) {
        ip = server.host;
        flag = server.flag;
        country = server.country;
        area = server.area;
        vip = server.isVipServer;
    }

    public String getIp() {
        return ip;
    }

    public String getFlag() {
        return flag;
    }

    public String getCountry() {
        return country;
    }

    public String getArea() {
        return area;
    }

    public int getSignal() {
        return signal;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    /**
     * Same country and same area; a missing area, "" or the text "null" all count as no area.
     */
    public boolean isSameArea(VpnNode other) {
        // The flag compares exactly here, with case, while VpnAgent's ranking compares countries
        // without case. For example, areas null and "null" of the same flag are the same area.
        return other != null && TextUtils.equals(flag, other.flag)
                && TextUtils.equals(plainArea(area), plainArea(other.area));
    }

    private static String plainArea(String area) {
        return TextUtils.isEmpty(area) || "null".equals(area) ? "" : area;
    }
}
