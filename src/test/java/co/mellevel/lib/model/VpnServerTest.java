/*
 * Sorts a mixed VpnServer list by its natural order and checks the order by delay: positive delays
 * ascending, then 0 (untested), then negative (failed). For example, delays -1, 0, 300 and 20 sort
 * to 20, 300, 0 and -1.
 */
package co.mellevel.lib.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The order whose head is the server offered for a country. */
@RunWith(RobolectricTestRunner.class)
public class VpnServerTest {

    /**
     * Sets only host and delay; the order checked here rests on delay alone.
     */
    private static VpnServer server(String host, int delay) {
        VpnServer s = new VpnServer();
        s.host = host;
        s.delay = delay;
        return s;
    }

    @Test
    public void reachableFastestFirstThenUntestedThenFailed() {
        List<VpnServer> list = new ArrayList<>();
        list.add(server("failed", -1));
        list.add(server("untested", 0));
        list.add(server("slow", 300));
        list.add(server("fast", 20));
        Collections.sort(list);
        assertEquals("fast", list.get(0).host);
        assertEquals("slow", list.get(1).host);
        assertEquals("untested", list.get(2).host);
        assertEquals("failed", list.get(3).host);
    }
}
