/*
 * Drives one VPN connection at a time through OpenVpnService. connect records the node and its
 * server, then startEngine writes an OpenVPN config for the current port and starts the service
 * with a fresh session number. The receiver keeps only broadcasts that carry that number. It moves
 * state from connecting to connected, or passes a stop to onEngineStopped, which tries the next
 * port, then the next node of the same country, before it reports the failure. disconnect advances
 * the session so late broadcasts of the old engine are dropped. The static ranking helpers read
 * the shared VpnData lists and choose what to connect to.
 */
package co.mellevel.lib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.utils.VpnConstants;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.lib.utils.VpnUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The VPN engine's front: connects to a node through OpenVpnService, follows its status broadcasts
 * and tells the listeners, on the main thread. Nodes come from the last server check
 * (VpnData.visibleNodes); a node's server, with its ports, is found in VpnData.visibleServers by host.
 */
public class VpnAgent {
    private static final String TAG = "VpnAgent";
    /**
     * state goes IDLE to CONNECTING in connect, CONNECTING to CONNECTED on the engine's status
     * broadcast, and back to IDLE on disconnect or when the engine stops.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    // onError code: the engine could not reach the server on any port or offered node
    private static final int ERROR_CONNECT = 1;
    /**
     * 1,048,576 bytes; onTraffic moves only whole multiples of this into the daily count.
     */
    private static final long MB = 1024 * 1024;
    // used when the app has stored no OpenVPN config template (filesDir/client.conf); the remote
    // line goes before the first "auth" line
    private static final String DEFAULT_CONFIG = "client\ndev tun\nnobind\npersist-key\npersist-tun\n"
            + "auth-user-pass\nverb 3\n";
    /**
     * Set only by init; getInstance returns null before init has run.
     */
    private static VpnAgent sInstance;

    private final Context context;
    /**
     * Posts the listener calls raised from connect, disconnect and startEngine, so they reach
     * listeners on the main thread whatever thread made the call.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // copied on write: a listener may remove itself while it is being called
    private final List<VpnListener> listeners = new CopyOnWriteArrayList<>();
    private int state = STATE_IDLE;
    // number of the engine session the agent waits for; broadcasts of other sessions are stale
    private int session;
    /**
     * Kept after disconnect, so getSelectedNode and the onDisconnected callback still name the
     * last node.
     */
    private VpnNode selectedNode;
    private VpnServer currentServer;
    /**
     * Index into currentServer.getTotalPorts() of the port being tried; connect resets it to 0 and
     * onEngineStopped advances it by one per accepted retry.
     */
    private int portIndex;
    /**
     * configIntent and vpnName are read on every engine start, so they must be set before connect
     * to take effect for that connection.
     */
    private PendingIntent configIntent;
    private String vpnName;
    // time of the last ad click; kept for the engine, nothing in the library reads it yet
    private long adClickTime;
    /**
     * The engine's tx+rx total as last reported in this session; onConnected resets it to 0, so
     * each report adds only its growth over the previous one.
     */
    private long sessionBytes;
    // bytes not yet added to the daily count, which is kept in whole MB
    private long uncountedBytes;

    /**
     * The library's start, in the main process: the saved user, the preferences, and the
     * receivers of the engine's and the server check's broadcasts.
     */
    public static void init(Context context) {
        VpnUtils.init(context);
        // The application context is kept, so the agent outlives any activity that called init.
        sInstance = new VpnAgent(context.getApplicationContext());
    }

    public static VpnAgent getInstance() {
        return sInstance;
    }

    private VpnAgent(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter(VpnHelper.getVpnStatusBroadcastAction());
        filter.addAction(OpenVpnService.ACTION_TRAFFIC);
        filter.addAction(VpnHelper.getActivateStatusAction());
        // No handler is given, so onReceive runs on the main thread; the state changes and
        // listener calls made there need no posting.
        context.registerReceiver(receiver, filter);
    }

    public void addVpnListener(VpnListener listener) {
        // The contains check keeps a listener added twice from hearing each event twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeVpnListener(VpnListener listener) {
        listeners.remove(listener);
    }

    public boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    /**
     * True once a server check has left nodes to connect to.
     */
    public boolean isPrepared() {
        return VpnData.visibleNodes != null && !VpnData.visibleNodes.isEmpty();
    }

    /**
     * Asks for the system's VPN consent first when it is missing (onAuth, nothing connects);
     * else starts the engine on the node's server, first port first.
     */
    public void connect(VpnNode node) {
        connect(node, null);
    }

    /**
     * As connect(node), but on the given server and its ports instead of the node's own (the
     * app's debug server); a null server means the node's own.
     */
    public void connect(final VpnNode node, VpnServer server) {
        // VpnService.prepare returns null when consent is already granted; otherwise it returns
        // the Intent that a listener must launch before calling connect again.
        final Intent consent = VpnService.prepare(context);
        if (consent != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (VpnListener l : listeners) {
                        l.onAuth(consent);
                    }
                }
            });
            return;
        }
        selectedNode = node;
        // findServer yields null when the host is not in VpnData.visibleServers; startEngine then
        // fails at once through onEngineStopped instead of starting anything.
        currentServer = server != null ? server : findServer(node.getIp());
        portIndex = 0;
        state = STATE_CONNECTING;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (VpnListener l : listeners) {
                    l.onConnecting(node);
                }
            }
        });
        // This status broadcast has no session extra, so other receivers of the status action
        // learn a connection is starting while the agent's own receiver drops it.
        VpnHelper.sendVpnStatus(context, VpnConstants.STATUS_CONNECTING);
        startEngine();
    }

    /**
     * Stops the engine; the listeners hear onDisconnected unless nothing was running.
     */
    public void disconnect() {
        // The session is advanced before the stop, so the stopping engine's final IDLE broadcast
        // no longer matches; onEngineStopped does not run, and no retry starts after a user
        // disconnect.
        session++;
        OpenVpnService.stopVpnService();
        // A disconnect while idle stops the service but sends no onDisconnected.
        if (state != STATE_IDLE) {
            state = STATE_IDLE;
            notifyDisconnected(selectedNode);
        }
    }

    public VpnNode getSelectedNode() {
        return selectedNode;
    }

    public VpnServer getCurrentServer() {
        return currentServer;
    }

    public void setConfigIntent(PendingIntent intent) {
        configIntent = intent;
    }

    public void setVpnName(String name) {
        vpnName = name;
    }

    public void setAdClickTime(long time) {
        adClickTime = time;
    }

    public void statShuntTraffic(String event) {
        StatAgent.onEvent(context, event);
    }

    public void statShuntTraffic(String event, String key, String value) {
        StatAgent.onEvent(context, event, key, value);
    }

    public void sendStat(String event, String key, String value) {
        StatAgent.onEvent(context, event, key, value);
    }

    /**
     * The best node to connect to: in the checked country (and area) when one is given, VIP nodes
     * ahead of free ones only for a VIP user who asks for VIP, free nodes only otherwise; best
     * signal first. When the checked country has none for this user (its servers are all VIP and
     * he is not), the best node of any country, as VpnConfig.pickServer does for servers. Null
     * when there is none at all.
     */
    public static VpnNode getRecommendedNode(String checkedCountry, String area, boolean vip) {
        List<VpnNode> nodes = rankNodes(checkedCountry, area, vip);
        // For example, a checked country whose nodes are all VIP, with a non-VIP user, ranks
        // empty, and the ranking is run again with neither country nor area.
        if (nodes.isEmpty()) {
            nodes = rankNodes(null, null, vip);
        }
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    /**
     * The node ranked after prev by the same rule, in the checked country only when the user picked
     * one; null when prev was the last.
     */
    public static VpnNode getNextRecommendedNode(VpnNode prev, String checkedCountry, String area, boolean vip,
                                                 boolean countryPicked) {
        List<VpnNode> nodes = rankNodes(countryPicked ? checkedCountry : null, area, vip);
        // When prev is null or not in the ranking, index stays -1 and the first ranked node is
        // returned.
        int index = -1;
        for (int i = 0; prev != null && i < nodes.size(); i++) {
            if (TextUtils.equals(nodes.get(i).getIp(), prev.getIp())) {
                index = i;
                break;
            }
        }
        // With ranking [A, B, C], prev B gives C and prev C gives null, because index + 1 equals
        // the size.
        return index + 1 < nodes.size() ? nodes.get(index + 1) : null;
    }

    /**
     * The VIP nodes, best signal first, recommended only when the user was VIP at the last server
     * check: a user who has lost VIP since then still has some, and the app re-checks the servers
     * with ping once, after which he has none.
     */
    public List<VpnNode> getRecommendedVipNodes() {
        List<VpnNode> nodes = new ArrayList<>();
        for (VpnNode node : allNodes()) {
            // The flag is the same for every node, so the list is empty whenever it is false.
            if (node.isVip() && VpnData.vipAtLastCheck) {
                nodes.add(node);
            }
        }
        Collections.sort(nodes, BEST_SIGNAL_FIRST);
        return nodes;
    }

    public List<VpnNode> getGroupedRecommendedVipNodes(boolean byArea) {
        return groupNodes(true, byArea);
    }

    public List<VpnNode> getGroupedRecommendedFreeNodes(boolean byArea) {
        return groupNodes(false, byArea);
    }

    /**
     * One row per country (and per area when byArea), in the order of the server list, each the
     * best-signal node of its group.
     */
    private static List<VpnNode> groupNodes(boolean vip, boolean byArea) {
        List<VpnNode> rows = new ArrayList<>();
        for (VpnNode node : allNodes()) {
            if (node.isVip() != vip) {
                continue;
            }
            // Linear search over the rows built so far; a row sits where its group's first node
            // appeared in the server list.
            int row = -1;
            for (int i = 0; i < rows.size(); i++) {
                VpnNode other = rows.get(i);
                if (byArea ? node.isSameArea(other) : TextUtils.equals(node.getFlag(), other.getFlag())) {
                    row = i;
                    break;
                }
            }
            if (row < 0) {
                rows.add(node);
            } else if (node.getSignal() > rows.get(row).getSignal()) {
                rows.set(row, node);
            }
        }
        return rows;
    }

    private static List<VpnNode> rankNodes(String country, String area, boolean vip) {
        // VIP nodes count only when the caller asks for them and the user is VIP now; otherwise
        // they are dropped outright, not just ranked last.
        final boolean vipAllowed = vip && VpnData.isVipUser();
        List<VpnNode> nodes = new ArrayList<>();
        for (VpnNode node : allNodes()) {
            // An empty or null country or area applies no filter; the country compares without
            // case and the area compares exactly.
            if ((node.isVip() && !vipAllowed)
                    || (!TextUtils.isEmpty(country) && !country.equalsIgnoreCase(node.getFlag()))
                    || (!TextUtils.isEmpty(area) && !area.equals(node.getArea()))) {
                continue;
            }
            nodes.add(node);
        }
        // Collections.sort is stable, so nodes of equal rank keep their server list order.
        Collections.sort(nodes, new Comparator<VpnNode>() {
            @Override
            public int compare(VpnNode a, VpnNode b) {
                if (vipAllowed && a.isVip() != b.isVip()) {
                    return a.isVip() ? -1 : 1;
                }
                return BEST_SIGNAL_FIRST.compare(a, b);
            }
        });
        return nodes;
    }

    private static final Comparator<VpnNode> BEST_SIGNAL_FIRST = new Comparator<VpnNode>() {
        @Override
        public int compare(VpnNode a, VpnNode b) {
            // b minus a puts the higher signal first; equal signals compare as 0.
            return b.getSignal() - a.getSignal();
        }
    };

    private static List<VpnNode> allNodes() {
        // When present, the shared list itself is returned; the callers here only read it.
        return VpnData.visibleNodes == null ? new ArrayList<VpnNode>() : VpnData.visibleNodes;
    }

    private static VpnServer findServer(String host) {
        // The first server whose host equals the node's ip exactly wins; null when none does.
        for (VpnServer server : VpnData.visibleServers) {
            if (TextUtils.equals(server.host, host)) {
                return server;
            }
        }
        return null;
    }

    /**
     * Starts a new engine session on the current port of the current server. A server that is
     * gone or has no port left fails at once, on the main thread, like a refused connection.
     */
    private void startEngine() {
        session++;
        // The posted failure checks this captured number, so nothing happens when a disconnect or
        // a new connect has advanced the session before the post runs.
        final int started = session;
        List<Port> ports = currentServer == null ? null : currentServer.getTotalPorts();
        // A null server, or a portIndex past the last port, lands here; for example, a server with
        // two ports fails here once portIndex reaches 2.
        if (ports == null || portIndex >= ports.size()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (started == session && state == STATE_CONNECTING) {
                        onEngineStopped("no server port for " + selectedNode.getIp());
                    }
                }
            });
            return;
        }
        Port port = ports.get(portIndex);
        // The session extra is what the engine echoes on its broadcasts, so the receiver can match
        // them to this start.
        Intent intent = new Intent(context, OpenVpnService.class)
                .putExtra(OpenVpnService.EXTRA_CONFIG, writeConfig(currentServer.host, port))
                .putExtra(OpenVpnService.EXTRA_SESSION, session)
                .putExtra(OpenVpnService.EXTRA_VPN_NAME, vpnName)
                .putExtra(OpenVpnService.EXTRA_CONFIG_INTENT, configIntent);
        context.startService(intent);
    }

    /**
     * The OpenVPN config of this connection: the app's template (filesDir/client.conf, else
     * DEFAULT_CONFIG) with its remote lines replaced by "remote host port proto" before the first
     * auth line. Also written to cacheDir/client.conf, where the app reads the server back.
     */
    private String writeConfig(String host, Port port) {
        File template = new File(context.getFilesDir(), "client.conf");
        String text = DEFAULT_CONFIG;
        if (template.exists()) {
            try {
                text = readText(template);
            } catch (IOException e) {
                Log.w(TAG, "config template unreadable", e);
            }
        }
        String remote = "remote " + host + " " + port.port + " " + port.proto;
        StringBuilder config = new StringBuilder();
        boolean placed = false;
        // Every existing "remote " line is dropped and one remote line is put before the first
        // line starting with "auth". With DEFAULT_CONFIG it lands after persist-tun and ahead of
        // auth-user-pass.
        for (String line : text.split("\n")) {
            if (line.startsWith("remote ")) {
                continue;
            }
            if (!placed && line.startsWith("auth")) {
                config.append(remote).append('\n');
                placed = true;
            }
            config.append(line).append('\n');
        }
        // A template with no auth line gets the remote line at its end.
        if (!placed) {
            config.append(remote).append('\n');
        }
        // A failed cache write is only logged; the engine gets the config text through the intent,
        // not through this file.
        try {
            OutputStream out = new FileOutputStream(new File(context.getCacheDir(), "client.conf"));
            try {
                out.write(config.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "config not written", e);
        }
        return config.toString();
    }

    private static String readText(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at the end of the file, which ends the loop; the bytes are then
            // decoded as UTF-8.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The engine's broadcasts of the session the agent waits for, and the end of a server check.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (VpnHelper.getActivateStatusAction().equals(intent.getAction())) {
                // onPrepared is raised only when the check's step is the final one and it left at
                // least one node.
                if (intent.getIntExtra(VpnHelper.EXTRA_STEP, 0) == VpnConstants.STEP_SERVERS_CHECKED && isPrepared()) {
                    for (VpnListener l : listeners) {
                        l.onPrepared();
                    }
                }
                return;
            }
            // the agent's own "connecting" broadcast carries no session and stops here
            if (intent.getIntExtra(OpenVpnService.EXTRA_SESSION, -1) != session) {
                return;
            }
            if (OpenVpnService.ACTION_TRAFFIC.equals(intent.getAction())) {
                // Traffic reported before the connection is up is ignored, so sessionBytes starts
                // from the first report after onConnected.
                if (state == STATE_CONNECTED) {
                    onTraffic(intent.getLongExtra("tx", 0L), intent.getLongExtra("rx", 0L));
                }
                return;
            }
            int status = intent.getIntExtra(VpnHelper.EXTRA_STATUS, 0);
            // CONNECTED counts only while connecting, so a repeated CONNECTED broadcast does
            // nothing.
            if (status == VpnConstants.STATUS_CONNECTED && state == STATE_CONNECTING) {
                state = STATE_CONNECTED;
                sessionBytes = 0;
                for (VpnListener l : listeners) {
                    l.onConnected(selectedNode);
                }
            } else if (status == VpnConstants.STATUS_IDLE && state != STATE_IDLE) {
                onEngineStopped(intent.getStringExtra(OpenVpnService.EXTRA_MESSAGE));
            }
        }
    };

    /**
     * The engine stopped by itself. A connection that was up is simply over. A connection that
     * failed goes on to the server's next port or the next node of the same country when a
     * listener accepts it; else the listeners hear onError and onDisconnected.
     */
    private void onEngineStopped(String message) {
        VpnNode node = selectedNode;
        // Only a failed attempt is retried; a connection that was up and dropped goes straight to
        // disconnected.
        if (state == STATE_CONNECTING) {
            List<Port> ports = currentServer == null ? null : currentServer.getTotalPorts();
            // For example, with three ports a failure on index 1 can move to index 2, while a
            // failure on index 2 has no port left and moves on to the node search.
            if (ports != null && portIndex + 1 < ports.size()) {
                boolean accepted = false;
                for (VpnListener l : listeners) {
                    // With |= every listener is asked, and any one answering true accepts the
                    // retry; the port passed is the one that failed.
                    accepted |= l.tryNextPort(ports.get(portIndex).port, node.getIp());
                }
                if (accepted) {
                    portIndex++;
                    startEngine();
                    return;
                }
            }
            // The next node comes from the failed node's own country, at any area, ranked with the
            // node's VIP flag as the request.
            VpnNode next = getNextRecommendedNode(node, node.getFlag(), null, node.isVip(), true);
            if (next != null) {
                boolean accepted = false;
                for (VpnListener l : listeners) {
                    accepted |= l.tryNextNode(next);
                }
                if (accepted) {
                    // connect restarts at port 0 with state CONNECTING, so no onDisconnected is
                    // sent for the failed node.
                    connect(next);
                    return;
                }
            }
            // onEngineStopped runs only on the main thread, from the receiver or the posted
            // failure, so these calls reach listeners there without posting.
            for (VpnListener l : listeners) {
                l.onError(ERROR_CONNECT, message);
            }
        }
        // Reached for a connection that was up, and for a failed one no listener agreed to retry.
        state = STATE_IDLE;
        notifyDisconnected(node);
    }

    /**
     * Session totals from the engine. The day's total goes to app.prefs "total_byte_count_today"
     * in whole MB, the unit the app reads it in (MainActivity zeroes it each day).
     */
    private void onTraffic(long tx, long rx) {
        // For example, a first report of 3.5 MB total adds 3,670,016 to uncountedBytes. mb is then
        // 3, 524,288 bytes stay uncounted, and the day's total grows by 3.
        uncountedBytes += tx + rx - sessionBytes;
        sessionBytes = tx + rx;
        long mb = uncountedBytes / MB;
        if (mb > 0) {
            uncountedBytes -= mb * MB;
            SharedPreferences prefs = context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE);
            // Read, add and write back; apply saves the new value without blocking this thread.
            prefs.edit().putLong("total_byte_count_today", prefs.getLong("total_byte_count_today", 0L) + mb).apply();
        }
        for (VpnListener l : listeners) {
            l.onTrafficUpdated(tx, rx);
        }
    }

    /**
     * The node is captured now, so listeners get the node of this disconnect even if selectedNode
     * changes before the post runs.
     */
    private void notifyDisconnected(final VpnNode node) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (VpnListener l : listeners) {
                    l.onDisconnected(node);
                }
            }
        });
    }
}
