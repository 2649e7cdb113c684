/*
 * Stores a fixed server list with VpnUtils.saveServers and reads it back through loadValidServers
 * and loadVpnCountries. The test checks which servers survive the load and how their fields are
 * parsed. Hosts listed in VpnConstants.DEFAULT_UNAVAILABLE_SERVERS are dropped on load, and the
 * loaded list also becomes VpnData.visibleServers. Both are static, so tearDown resets them after
 * each test to keep state from reaching the next.
 */
package co.mellevel.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.mellevel.lib.model.VpnServer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server cache as the server check stores it, read back minus the unavailable servers. */
@RunWith(RobolectricTestRunner.class)
public class ServerCacheTest {
    /**
     * Three servers: the first has a delay and two ports, the second is VIP with an area, and the
     * third shares the first's flag and is the one marked unavailable. The countries list is kept
     * apart from the servers.
     */
    private static final String LIST = "{\"countries\":[\"us\",\"de\",\"jp\"],\"servers\":["
            + "{\"host\":\"10.0.0.1\",\"flag\":\"us\",\"country\":\"United States\",\"vip\":false,\"delay\":40,"
            + "\"ports\":[{\"proto\":\"udp\",\"port\":1194},{\"proto\":\"tcp\",\"port\":443}]},"
            + "{\"host\":\"10.0.0.2\",\"flag\":\"de\",\"country\":\"Germany\",\"area\":\"Berlin\",\"vip\":true},"
            + "{\"host\":\"10.0.0.3\",\"flag\":\"us\",\"country\":\"United States\",\"vip\":false}]}";

    @After
    public void tearDown() {
        VpnConstants.DEFAULT_UNAVAILABLE_SERVERS = new String[0];
        VpnData.visibleServers.clear();
    }

    @Test
    public void cachedListLessUnavailableServersAndTheCountryList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VpnUtils.saveServers(context, LIST);
        // Set after saving and before loading, which shows the filter is applied when the list is
        // read, not when it is stored.
        VpnConstants.DEFAULT_UNAVAILABLE_SERVERS = new String[]{"10.0.0.3"};

        List<VpnServer> servers = VpnUtils.loadValidServers(context);
        // Three saved minus one unavailable leaves two, in the order they were saved.
        assertEquals(2, servers.size());
        VpnServer us = servers.get(0);
        assertEquals("10.0.0.1", us.host);
        assertEquals(40, us.delay);
        assertFalse(us.isVipServer);
        assertEquals(2, us.getTotalPorts().size());
        // Ports keep their listed order, so index 1 is the tcp 443 entry.
        assertEquals("tcp", us.getTotalPorts().get(1).proto);
        assertEquals(443, us.getTotalPorts().get(1).port);
        VpnServer de = servers.get(1);
        assertTrue(de.isVipServer);
        assertEquals("Berlin", de.area);
        // Loading also publishes the result as VpnData.visibleServers, which isServerValid then
        // reports as valid.
        assertEquals(servers, VpnData.visibleServers);
        assertTrue(VpnData.isServerValid());

        // Countries come back in stored order, including jp, which has no server.
        assertEquals(Arrays.asList("us", "de", "jp"), VpnUtils.loadVpnCountries(context));
    }

    @Test
    public void noCacheGivesNoServers() {
        Context context = RuntimeEnvironment.getApplication();
        // Without a saved list loadValidServers returns null rather than an empty list, while
        // loadVpnCountries returns an empty list.
        assertNull(VpnUtils.loadValidServers(context));
        assertTrue(VpnUtils.loadVpnCountries(context).isEmpty());
        assertFalse(VpnData.isServerValid());
    }
}
