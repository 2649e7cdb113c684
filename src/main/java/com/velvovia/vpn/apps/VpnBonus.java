/*
 * Holds a bonus amount in bytes and seconds.
 */
package com.velvovia.vpn.apps;

public class VpnBonus {
    public long bonusBytes;
    public long bonusSeconds;

    public VpnBonus(long bonusBytes, long bonusSeconds) {
        // Values below -1 become 0 while -1 itself is kept: -5 becomes 0, -1 stays -1, and 300
        // stays 300.
        if (bonusSeconds < -1) {
            bonusSeconds = 0;
        }
        if (bonusBytes < -1) {
            bonusBytes = 0;
        }
        this.bonusBytes = bonusBytes;
        this.bonusSeconds = bonusSeconds;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("VpnBonus{");
        sb.append("bonusBytes=").append(bonusBytes);
        sb.append(", bonusSeconds=").append(bonusSeconds);
        sb.append('}');
        return sb.toString();
    }
}
