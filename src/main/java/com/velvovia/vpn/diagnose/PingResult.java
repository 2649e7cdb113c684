/*
 * Holds one host's parsed ping statistics as text; any field the output lacked keeps "default".
 */
package com.velvovia.vpn.diagnose;

public class PingResult {
    public String domain = "default";
    public String packetLoss = "default";
    public String latency = "default";

    @Override
    public String toString() {
        return "domain: " + domain + " packetLoss: " + packetLoss + " latency: " + latency;
    }
}
