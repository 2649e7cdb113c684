/*
 * A data holder whose host, proto and port are set once by the constructor. success and delay
 * start as false and 0, and each probe writes them.
 */
package co.mellevel.lib.model;

import java.io.Serializable;

/**
 * One port of a VPN server. A port test fills in success and delay (ms). Serializable because the
 * server that holds it is stored with ObjectOutputStream.
 */
public class Port implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * May be null; the prober then uses the host of the server the port belongs to.
     */
    public String host;
    // "tcp" or "udp"; callers test it by substring
    public String proto;
    public int port;
    public boolean success;
    public int delay;

    public Port(String host, String proto, int port) {
        this.host = host;
        this.proto = proto;
        this.port = port;
    }
}
