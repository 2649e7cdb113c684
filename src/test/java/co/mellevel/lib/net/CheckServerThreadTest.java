/*
 * Checks CheckServerThread against a local ApiServer that serves a three-server list written to a
 * temporary file. setUp reserves free ports by opening and closing sockets, then writes them into
 * the list. The third host is put in DEFAULT_UNAVAILABLE_SERVERS, so only two servers become
 * visible. Tests run the thread to the end and check delays, port results, node signals, the saved
 * ping time and the speed history in shared preferences. A third test checks that a second check
 * cannot start while one is running.
 */
package co.mellevel.lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.utils.VpnConstants;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.lib.utils.VpnSharePref;
import co.mellevel.lib.utils.VpnUtils;
import co.mellevel.stub.server.ApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The server check against the API server stand-in: a server on 127.0.0.1 whose tcp and udp ports
 * the stand-in opens, one on localhost whose port stays closed, and one the app lists as
 * unavailable.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckServerThreadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ApiServer api;
    private Application app;

    @Before
    public void setUp() throws Exception {
        int tcp;
        int closed;
        int udp;
        // Binding to port 0 picks free ports; closing them at once leaves the numbers free for
        // ApiServer to open, or for the closed entries to leave shut.
        ServerSocket s1 = new ServerSocket(0);
        ServerSocket s2 = new ServerSocket(0);
        DatagramSocket d = new DatagramSocket(0);
        tcp = s1.getLocalPort();
        closed = s2.getLocalPort();
        udp = d.getLocalPort();
        s1.close();
        s2.close();
        d.close();
        String list = "{\"countries\":[\"us\",\"de\",\"jp\"],\"servers\":["
                + "{\"host\":\"127.0.0.1\",\"flag\":\"us\",\"country\":\"United States\",\"vip\":false,"
                + "\"ports\":[{\"proto\":\"tcp\",\"port\":" + tcp + "},{\"proto\":\"udp\",\"port\":" + udp + "}]},"
                + "{\"host\":\"localhost\",\"flag\":\"de\",\"country\":\"Germany\",\"vip\":true,"
                + "\"ports\":[{\"proto\":\"tcp\",\"port\":" + closed + ",\"closed\":true}]},"
                + "{\"host\":\"unavailable.invalid\",\"flag\":\"jp\",\"country\":\"Japan\",\"vip\":false,"
                + "\"ports\":[{\"proto\":\"tcp\",\"port\":" + closed + ",\"closed\":true}]}]}";
        File servers = tmp.newFile("servers.json");
        FileOutputStream out = new FileOutputStream(servers);
        out.write(list.getBytes("UTF-8"));
        out.close();
        api = new ApiServer(servers, new File("stubs/data/apps.json"));
        int port = api.start(0);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("api_server", "http://127.0.0.1:" + port);
        VpnUtils.init(app);
        // A static setting, so tearDown sets it back to an empty array.
        VpnConstants.DEFAULT_UNAVAILABLE_SERVERS = new String[]{"unavailable.invalid"};
    }

    @After
    public void tearDown() {
        api.stop();
        VpnConstants.DEFAULT_UNAVAILABLE_SERVERS = new String[0];
        // Static lists, cleared so servers from one test never carry into the next.
        VpnData.visibleServers.clear();
        VpnData.visibleNodes.clear();
    }

    /**
     * Counts only activate-status broadcasts whose step is STEP_SERVERS_CHECKED; broadcasts with
     * other steps are ignored.
     */
    private int serversCheckedBroadcasts() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (VpnHelper.getActivateStatusAction().equals(i.getAction())
                    && i.getIntExtra("step", 0) == VpnConstants.STEP_SERVERS_CHECKED) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void pingMarksListeningServerReachableAndClosedPortFailed() throws Exception {
        // enablePingServer returns the thread itself, so the call chains.
        CheckServerThread check = new CheckServerThread(app).enablePingServer(true);
        check.start();
        check.join();

        assertFalse(CheckServerThread.isRunning());
        assertEquals(1, serversCheckedBroadcasts());
        List<VpnServer> servers = VpnData.visibleServers;
        // The jp host is dropped as unavailable, leaving the us and de servers in list order.
        assertEquals(2, servers.size());
        VpnServer open = servers.get(0);
        VpnServer closed = servers.get(1);
        assertTrue(open.delay > 0);
        assertTrue(open.getTotalPorts().get(0).success);
        assertTrue(open.getTotalPorts().get(1).success);
        // A positive delay marks the server reachable and a negative one failed, matching the
        // order VpnServer sorts by.
        assertTrue(closed.delay < 0);
        assertFalse(closed.getTotalPorts().get(0).success);
        assertTrue(VpnData.visibleNodes.get(0).getSignal() > 0);
        // Node signals follow the result: above 0 for the reachable node and 0 for the failed one.
        assertEquals(0, VpnData.visibleNodes.get(1).getSignal());
        assertTrue(VpnSharePref.getInstance().getPingServerTime() > 0);
        // the cache keeps the delays for the next start
        assertEquals(open.delay, VpnUtils.loadValidServers(app).get(0).delay);

        SharedPreferences prefs = app.getSharedPreferences("app.prefs", 0);
        JSONObject nodes = new JSONObject(prefs.getString("node_speed_history", "{}"));
        // Delays are stored as text per host, so a 12 ms delay becomes "12ms"; the failed host
        // gets no entry.
        assertEquals(open.delay + "ms", nodes.getString("127.0.0.1"));
        assertFalse(nodes.has("localhost"));
        JSONObject countries = new JSONObject(prefs.getString("country_speed_history", "{}"));
        // Country history is grouped under free and vip; the only vip server failed, so no vip
        // group is written.
        assertEquals(open.delay + "ms", countries.getJSONObject("free").getString("United States"));
        assertFalse(countries.has("vip"));
    }

    @Test
    public void checkWithoutPingLeavesServersUntestedButUsable() throws Exception {
        CheckServerThread check = new CheckServerThread(app);
        check.start();
        check.join();

        assertEquals(1, serversCheckedBroadcasts());
        assertEquals(0, VpnData.visibleServers.get(0).delay);
        assertEquals(2, VpnData.visibleNodes.get(0).getSignal());
        // Without ping the delay stays 0 (untested), the node still gets signal 2 and no ping time
        // is saved.
        assertEquals(0L, VpnSharePref.getInstance().getPingServerTime());
    }

    @Test
    public void secondCheckWhileOneRunsDoesNotStart() throws Exception {
        CheckServerThread first = new CheckServerThread(app).enablePingServer(true);
        CheckServerThread second = new CheckServerThread(app).enablePingServer(true);
        first.start();
        // isRunning is a static flag and is already true when start returns.
        assertTrue(CheckServerThread.isRunning());
        second.start();
        // Right after its start the second thread is not alive, so it never ran a check of its
        // own.
        assertFalse(second.isAlive());
        first.join();
        second.join();

        // Only the first check broadcasts.
        assertEquals(1, serversCheckedBroadcasts());
    }
}
