/*
 * Robolectric tests that drive VpnAgent's connect, failover, disconnect, traffic counting and node
 * recommendation end to end. setUp initialises the agent, records each listener callback as a
 * string in events and each status broadcast in statuses, and opens a loopback ServerSocket that
 * plays a reachable server. Tests put servers straight into VpnData's visible lists and call
 * connect; runUntil then feeds the started service intents to the engine and idles the main looper
 * until the expected event arrives last, and the assertions read the recorded sequence.
 */
package co.mellevel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import co.mellevel.lib.helper.NotificationHelper;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.net.CheckServerThread;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.stub.server.ApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Connect and disconnect through VpnAgent, with the engine stand-in connecting to servers on
 * 127.0.0.1: those the API server stand-in lists and opens, or a local ServerSocket.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnAgentTest {
    private Application app;
    private VpnAgent agent;
    private ServerSocket server;
    private ApiServer api;
    /**
     * Built by runUntil from the first service intent the agent starts, then reused for every
     * later start command.
     */
    private ServiceController<OpenVpnService> engine;
    /**
     * Increasing id handed to each startCommand, as the system would give.
     */
    private int startId;
    /**
     * Listener callbacks as "name:ip" strings in arrival order, compared by runUntil and the
     * assertions.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The status extra of each status broadcast, 0 when the extra is missing.
     */
    private final List<Integer> statuses = new ArrayList<>();
    /**
     * Latest received-byte count from onTrafficUpdated, polled by the traffic test.
     */
    private long lastRx;
    // answer of tryNextPort and tryNextNode
    private boolean acceptSwitch = true;

    /**
     * Records rather than acts: each callback appends a tag, except traffic, which only keeps the
     * received count, and the two switch questions also answer with acceptSwitch.
     */
    private final VpnListener listener = new VpnListener() {
        @Override
        public void onPrepared() {
            events.add("prepared");
        }

        @Override
        public void onAuth(Intent intent) {
            events.add("auth:" + intent.getAction());
        }

        @Override
        public void onConnecting(VpnNode node) {
            events.add("connecting:" + node.getIp());
        }

        @Override
        public void onConnected(VpnNode node) {
            events.add("connected:" + node.getIp());
        }

        @Override
        public void onTrafficUpdated(long txBytes, long rxBytes) {
            lastRx = rxBytes;
        }

        @Override
        public void onDisconnected(VpnNode node) {
            events.add("disconnected:" + node.getIp());
        }

        @Override
        public void onError(int error, String message) {
            events.add("error");
        }

        @Override
        public boolean tryNextPort(int oldPort, String nodeIp) {
            events.add("nextPort:" + oldPort);
            return acceptSwitch;
        }

        @Override
        public boolean tryNextNode(VpnNode node) {
            events.add("nextNode:" + node.getIp());
            return acceptSwitch;
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // consent given, unless a test asks for it
        ShadowVpnService.setPrepareResult(null);
        // init comes before getInstance in every test, on the fresh application Robolectric gives
        // each one.
        VpnAgent.init(app);
        agent = VpnAgent.getInstance();
        agent.addVpnListener(listener);
        // Collects the status carried by each broadcast on the agent's status action, so a connect
        // can be checked as 9 then 8.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("status", 0));
            }
        }, new IntentFilter(VpnHelper.getVpnStatusBroadcastAction()));
        // Port 0 picks a free port and the socket binds to loopback only; the engine's connection
        // to a listed server lands here.
        server = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        // Fresh lists, so servers added by one test are not seen by the next.
        VpnData.visibleServers = new ArrayList<>();
        VpnData.visibleNodes = new ArrayList<>();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the engine so a tunnel from one test cannot carry into the next.
        OpenVpnService.stopVpnService();
        server.close();
        if (api != null) {
            api.stop();
        }
        VpnData.visibleNodes = new ArrayList<>();
        // A VIP user set by one test must not change the recommendations in another.
        VpnData.user = null;
    }

    /**
     * Full path from a server check through the local API to a connected tunnel: the fetched list
     * feeds the agent, the check marks it prepared, and the recommended node connects.
     */
    @Test
    public void checkedServersThenConnectToTheRecommendedNode() throws Exception {
        // the API server stand-in lists one server on 127.0.0.1 and opens its tcp port
        int port = closedPort();
        File list = new File(app.getCacheDir(), "list.json");
        FileOutputStream out = new FileOutputStream(list);
        out.write(("{\"countries\":[\"us\"],\"servers\":[{\"host\":\"127.0.0.1\",\"flag\":\"us\","
                + "\"country\":\"United States\",\"vip\":false,\"ports\":[{\"proto\":\"tcp\",\"port\":" + port
                + "}]}]}").getBytes("UTF-8"));
        out.close();
        api = new ApiServer(list, new File("stubs/data/apps.json"));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("api_server", "http://127.0.0.1:" + api.start(0));
        CheckServerThread check = new CheckServerThread(app).enablePingServer(true);
        // The check runs on its own thread; join waits for it, and idling the main looper then
        // delivers what it posted before the assertions.
        check.start();
        check.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(agent.isPrepared());
        // Names the activity the engine's notification should open, which the end of the test
        // checks.
        NotificationHelper.setNotificationActivityClass(Activity.class);

        VpnNode node = VpnAgent.getRecommendedNode(null, null, false);
        agent.connect(node);
        runUntil("connected:127.0.0.1");

        assertEquals(Arrays.asList("prepared", "connecting:127.0.0.1", "connected:127.0.0.1"), events);
        assertEquals(Arrays.asList(9, 8), statuses);
        assertTrue(agent.isConnected());
        assertSame(node, agent.getSelectedNode());
        assertEquals("United States", agent.getCurrentServer().country);
        // the final config, where the app reads the server back: remote line just before auth
        String config = new Scanner(new File(app.getCacheDir(), "client.conf")).useDelimiter("\\A").next();
        assertTrue(config, config.contains("remote 127.0.0.1 " + port + " tcp\nauth"));
        // the engine's ongoing notification opens the activity the app named
        Notification notification = shadowOf(engine.get()).getLastForegroundNotification();
        assertEquals(Activity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * The first node's port is closed, so the agent asks tryNextNode; it offers the other us node
     * even though the de node has the higher signal, 3 against 2, and accepting that offer
     * connects.
     */
    @Test
    public void closedPortFailsOverToTheNextNodeOfTheCountry() throws Exception {
        VpnNode first = addServer("localhost", "us", false, 4, closedPort());
        addServer("127.0.0.1", "us", false, 2, server.getLocalPort());
        addServer("127.0.0.1", "de", false, 3, server.getLocalPort());

        agent.connect(first);
        runUntil("connected:127.0.0.1");

        assertEquals(Arrays.asList("connecting:localhost", "nextNode:127.0.0.1", "connecting:127.0.0.1",
                "connected:127.0.0.1"), events);
        assertTrue(agent.isConnected());
    }

    /**
     * Both ports of a single node refuse: the agent offers the second port through tryNextPort
     * and, with no other node, asks no tryNextNode but reports the error and the disconnect, and
     * status 8 is never broadcast.
     */
    @Test
    public void refusedOnEveryPortGivesTheErrorPath() throws Exception {
        int port1 = closedPort();
        // Two closed ports; port1 is the one left when switching, so it is the one named in the
        // nextPort event.
        VpnNode node = addServer("127.0.0.1", "us", false, 4, port1, closedPort());

        agent.connect(node);
        runUntil("disconnected:127.0.0.1");

        assertEquals(Arrays.asList("connecting:127.0.0.1", "nextPort:" + port1, "error", "disconnected:127.0.0.1"),
                events);
        assertFalse(agent.isConnected());
        assertFalse(statuses.contains(8));
    }

    @Test
    public void consentFirstReachesOnAuthWithoutConnecting() {
        // Robolectric's VpnService.prepare now returns this intent, whose action shows up in the
        // auth event.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        VpnNode node = addServer("127.0.0.1", "us", false, 4, server.getLocalPort());

        agent.connect(node);
        // Only the main looper runs here, and no engine is built because no service is started.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("auth:consent"), events);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(statuses.isEmpty());
    }

    /**
     * Disconnect ends the tunnel socket, clears the foreground notification and ends with a
     * disconnected event.
     */
    @Test
    public void disconnectStopsTheEngineAndTellsTheListeners() throws Exception {
        VpnNode node = addServer("127.0.0.1", "us", false, 4, server.getLocalPort());
        agent.connect(node);
        runUntil("connected:127.0.0.1");
        // The engine's connection to the local server, whose input must later reach end of stream.
        Socket tunnel = server.accept();
        // A 5 s timeout makes a hanging read fail the test instead of blocking it.
        tunnel.setSoTimeout(5000);

        agent.disconnect();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("disconnected:127.0.0.1", events.get(events.size() - 1));
        assertFalse(agent.isConnected());
        // read() returning -1 means the engine closed its side on disconnect.
        assertEquals(-1, tunnel.getInputStream().read());
        assertNull(shadowOf(engine.get()).getLastForegroundNotification());
    }

    /**
     * Bytes received over the tunnel reach onTrafficUpdated, and the day's total in preferences
     * grows only by whole megabytes.
     */
    @Test
    public void trafficIsReportedAndCountedInWholeMegabytesForTheDay() throws Exception {
        // The day's count starts at 2.
        app.getSharedPreferences("app.prefs", Context.MODE_PRIVATE).edit().putLong("total_byte_count_today", 2).apply();
        VpnNode node = addServer("127.0.0.1", "us", false, 4, server.getLocalPort());
        agent.connect(node);
        runUntil("connected:127.0.0.1");
        // 1,572,864 bytes, 1.5 megabytes, which adds 1 to the day's count, so 2 becomes 3.
        int sent = 3 * 1024 * 1024 / 2;
        // Writing from the server side makes these bytes received traffic for the engine.
        OutputStream out = server.accept().getOutputStream();
        out.write(new byte[sent]);
        out.flush();

        // Polls for up to 10 s, idling the looper so traffic callbacks are delivered, until the
        // full count is reported.
        long end = System.currentTimeMillis() + 10000;
        while (lastRx < sent && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(sent, lastRx);
        assertEquals(3, app.getSharedPreferences("app.prefs", Context.MODE_PRIVATE).getLong("total_byte_count_today", 0));
    }

    /**
     * Recommendation rules on a fixed list: higher signal wins, a country narrows the choice, VIP
     * nodes count only for a VIP user who allows them, and the next node stays in the country.
     */
    @Test
    public void recommendedNodesBestSignalFirstVipOnlyForAVipUserWhoAsks() {
        addServer("10.0.0.1", "us", false, 2, 443);
        addServer("10.0.0.2", "us", true, 4, 443);
        addServer("10.0.0.3", "de", false, 3, 443);
        VpnNode usEast = addServer("10.0.0.4", "us", false, 3, 443);

        assertEquals("10.0.0.3", VpnAgent.getRecommendedNode(null, null, true).getIp());
        assertEquals("10.0.0.4", VpnAgent.getRecommendedNode("us", null, true).getIp());
        assertEquals("10.0.0.1", VpnAgent.getNextRecommendedNode(usEast, "us", null, false, true).getIp());
        assertEquals("10.0.0.1", VpnAgent.getNextRecommendedNode(usEast, null, null, false, false).getIp());
        assertNull(VpnAgent.getNextRecommendedNode(VpnData.visibleNodes.get(0), "us", null, false, true));

        VpnUser vip = new VpnUser();
        vip.updateRemain(0, 3600);
        VpnData.user = vip;
        // As a VIP user the signal-4 VIP node wins when VIP is allowed, and the best free us node
        // wins when it is not.
        assertEquals("10.0.0.2", VpnAgent.getRecommendedNode("us", null, true).getIp());
        assertEquals("10.0.0.4", VpnAgent.getRecommendedNode("us", null, false).getIp());

        // one row per country in the server list's order, the best node of each
        List<VpnNode> free = agent.getGroupedRecommendedFreeNodes(true);
        assertEquals(2, free.size());
        assertSame(usEast, free.get(0));
        assertEquals("de", free.get(1).getFlag());
        // The one VIP server forms the only VIP row.
        assertEquals(1, agent.getGroupedRecommendedVipNodes(true).size());
        // VIP nodes are recommended by the user's state at the last server check
        assertEquals(0, agent.getRecommendedVipNodes().size());
        VpnData.vipAtLastCheck = true;
        assertEquals(1, agent.getRecommendedVipNodes().size());
        // Reset so later tests see the default.
        VpnData.vipAtLastCheck = false;
    }

    /**
     * Builds a server with one tcp Port per given port, adds it and a node for it to VpnData's
     * visible lists, and returns the node with the given signal; the flag doubles as the country.
     */
    private VpnNode addServer(String host, String flag, boolean vip, int signal, int... ports) {
        VpnServer s = new VpnServer();
        s.host = host;
        s.flag = flag;
        s.country = flag;
        s.isVipServer = vip;
        List<Port> list = new ArrayList<>();
        for (int p : ports) {
            list.add(new Port(host, "tcp", p));
        }
        s.addPorts(list);
        VpnData.visibleServers.add(s);
        VpnNode node = new VpnNode(s);
        node.setSignal(signal);
        VpnData.visibleNodes.add(node);
        return node;
    }

    /**
     * Binds a free loopback port and closes it at once, leaving a port number where connections
     * are refused.
     */
    private static int closedPort() throws Exception {
        ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /**
     * Runs the engine for the services the agent started and the main looper, until the listener
     * has heard the given event last.
     */
    private void runUntil(String last) throws Exception {
        // Gives up after 10 s and fails, listing the events seen.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // One service object for the whole test, as a started service stays alive; later
                // intents only deliver new start commands.
                if (engine == null) {
                    engine = Robolectric.buildService(OpenVpnService.class, started).create();
                }
                // Delivers each intent to onStartCommand with a fresh id.
                engine.withIntent(started).startCommand(0, ++startId);
            }
            // Runs the work posted to the main thread, such as listener callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            // Only the last event counts, so an earlier match does not end the wait.
            if (!events.isEmpty() && events.get(events.size() - 1).equals(last)) {
                return;
            }
            // A short pause gives background work time between passes.
            Thread.sleep(10);
        }
        fail("no " + last + " in " + events);
    }
}
