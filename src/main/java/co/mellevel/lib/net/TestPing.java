/*
 * A caller sets the server and calls startTest, which probes its ports one after another: connect
 * for tcp, exchange for any other proto. Results go into the same Port and VpnServer objects the
 * caller holds. An unreachable port can take about the 3 s timeout, so a server's test grows with
 * its number of ports.
 */
package co.mellevel.lib.net;

import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VpnServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Probes every port of a server: a TCP connect for tcp ports; for udp ports, the first packet an
 * OpenVPN client sends, counted as reachable when any answer comes back. Each port gets success
 * and delay (ms, -1 when it failed); the server gets the best delay of its ports, -1 when none
 * answered. Synchronous: the results are set when startTest returns.
 */
public class TestPing {
    private static final int TIMEOUT_MS = 3000;
    // OpenVPN P_CONTROL_HARD_RESET_CLIENT_V2: opcode 7 with key id 0, an 8-byte session id,
    // an empty ack list and packet id 0
    private static final byte[] UDP_PROBE = new byte[]{0x38, 1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 0, 0};
    private VpnServer server;

    public void setServer(VpnServer server) {
        this.server = server;
    }

    public void startTest() {
        int best = -1;
        for (Port port : server.getTotalPorts()) {
            // A port without its own host is probed at the server's host.
            String host = port.host != null ? port.host : server.host;
            long start = System.currentTimeMillis();
            try {
                if (port.proto != null && port.proto.contains("tcp")) {
                    connect(host, port.port);
                } else {
                    exchange(host, port.port);
                }
                port.success = true;
                // a reachable port always has a positive delay, even on this machine
                port.delay = (int) Math.max(1, System.currentTimeMillis() - start);
                if (best < 0 || port.delay < best) {
                    // E.g. ports at 120, -1 and 80 ms leave best at 80.
                    best = port.delay;
                }
            } catch (IOException e) {
                port.success = false;
                port.delay = -1;
            }
        }
        // Set once after the loop, so a server with no ports, or none that answered, gets -1.
        server.delay = best;
    }

    private static void connect(String host, int port) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
        } finally {
            socket.close();
        }
    }

    private static void exchange(String host, int port) throws IOException {
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(TIMEOUT_MS);
            InetSocketAddress address = new InetSocketAddress(host, port);
            // An unresolved address becomes an UnknownHostException, so it counts as a failed port
            // like a timeout.
            if (address.isUnresolved()) {
                throw new UnknownHostException(host);
            }
            // A connected datagram socket accepts packets only from that address.
            socket.connect(address);
            socket.send(new DatagramPacket(UDP_PROBE, UDP_PROBE.length));
            // Only the arrival of a packet counts; its content is not checked.
            socket.receive(new DatagramPacket(new byte[1500], 1500));
        } finally {
            socket.close();
        }
    }
}
