/*
 * Checks how RateManager gates the rate prompt per placement from a JSON config read through
 * FirebaseConfigManager. Each test resets the config manager with resource 0, then supplies the
 * online values, and only after that calls RateManager.init with the config name. The first test
 * gives its own config; the second gives an empty map, so the shipped asset decides.
 */
package co.mellevel.lib.rate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.mellevel.lib.stat.config.FirebaseConfigManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Per-placement gating of the rate prompt, from the online config the main screen names. */
@RunWith(RobolectricTestRunner.class)
public class RateManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void promptWhileTheGateAllowsAndNotAfterTheLimit() {
        FirebaseConfigManager.updateOnlineConfig(context, 0);
        Map<String, Object> online = new HashMap<>();
        // conn_succ may show twice with no wait between showings, and back_app is switched off;
        // the online key is the name given to init without its .json ending.
        online.put("rating_config_v2",
                "{\"conn_succ\":{\"max_show_times\":2,\"interval_hours\":0},\"back_app\":{\"enable\":false}}");
        FirebaseConfigManager.updateOnlineConfig(online);
        RateManager.init("rating_config_v2.json");

        // A disabled placement and a placement missing from the config both give null.
        assertNull(RateManager.getRateFragment(context, "back_app"));
        assertNull(RateManager.getRateFragment(context, "unknown_placement"));
        assertNotNull(RateManager.getRateFragment(context, "conn_succ"));
        // A full-screen ad must not cover the prompt just given.
        assertFalse(RateManager.allowFullAd(context, "conn_succ"));
        // With max_show_times 2, the second request still gets a prompt.
        assertNotNull(RateManager.getRateFragment(context, "conn_succ"));
        // The third request is past the limit and gets null.
        assertNull(RateManager.getRateFragment(context, "conn_succ"));
        // Once the limit is reached, full-screen ads are allowed again for this placement.
        assertTrue(RateManager.allowFullAd(context, "conn_succ"));
    }

    @Test
    public void shippedConfigWaitsItsIntervalBetweenPrompts() {
        FirebaseConfigManager.updateOnlineConfig(context, 0);
        // An empty map leaves no online value, so the shipped rating_config_v2.json applies.
        FirebaseConfigManager.updateOnlineConfig(new HashMap<String, Object>());
        RateManager.init("rating_config_v2.json");

        assertNotNull(RateManager.getRateFragment(context, "conn_succ"));
        // The shipped interval has not passed, so a second request right after the first gets
        // null.
        assertNull(RateManager.getRateFragment(context, "conn_succ"));
    }
}
