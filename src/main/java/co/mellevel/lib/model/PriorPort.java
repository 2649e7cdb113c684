/*
 * Adds an id and a priority to a Port, both set only by the constructor. It is probed and
 * serialized like any other Port.
 */
package co.mellevel.lib.model;

/**
 * A port to try before the server's own ports, tagged with the id of the server it belongs to
 * and its priority.
 */
public class PriorPort extends Port {
    private static final long serialVersionUID = 1L;

    public String id;
    public int priority;

    public PriorPort(String id, int priority, String host, String proto, int port) {
        super(host, proto, port);
        this.id = id;
        this.priority = priority;
    }
}
