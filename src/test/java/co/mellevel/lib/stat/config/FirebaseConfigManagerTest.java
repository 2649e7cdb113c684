/*
 * Checks the order in which FirebaseConfigManager resolves a config name: first the online value
 * stored under the name without .json, then the bundled asset with that file name. The first test
 * initialises with the defaults XML and lets the failing fetch finish, then reads through
 * getOnlineJson. The second test starts with no online values, sets one with updateOnlineConfig,
 * and shows through VipUtil's country rule that it overrides the asset.
 */
package co.mellevel.lib.stat.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import co.mellevel.lib.vip.utils.VipUtil;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Online config: Remote Config's value first (its defaults, as no fetch succeeds), else the asset of the same name. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseConfigManagerTest {

    @Test
    public void nameIsAnsweredFromDefaultsXmlElseFromSameNamedAsset() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Passing the defaults XML makes its entries the values for keys that no fetch has set.
        FirebaseConfigManager.updateOnlineConfig(context, R.xml.remote_ad_config_default);
        // The fetch fails (no server) and its listener runs on the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject fromXml = FirebaseConfigManager.getOnlineJson("connected_native_ad_return_config.json");
        // has is checked first so that a missing key is told apart from a false value; getBoolean
        // would throw on a missing key.
        assertTrue(fromXml.has("enable"));
        assertFalse(fromXml.getBoolean("enable"));

        JSONObject fromAsset = FirebaseConfigManager.getOnlineJson("vip_guide_country_config.json");
        assertTrue(fromAsset.getBoolean("enable"));
        // With false as the second argument, a name found only in the asset gives null, so the
        // flag turns off the asset fallback.
        assertNull(FirebaseConfigManager.getOnlineJson("vip_guide_country_config.json", false));
        // A name found in neither place gives null rather than throwing.
        assertNull(FirebaseConfigManager.getOnlineJson("no_such_config.json"));
    }

    @Test
    public void onlineValueComesBeforeTheAssetInTheVipGuideCountryRule() {
        Context context = RuntimeEnvironment.getApplication();
        FirebaseConfigManager.updateOnlineConfig(context, 0);
        // Resource 0 and an empty map leave no online value, so the rule is read from the asset.
        FirebaseConfigManager.updateOnlineConfig(new HashMap<String, Object>());
        // The shipped asset lists no country, so every locale matches.
        assertTrue(VipUtil.isMatchVipGuildCountry(context));

        Map<String, Object> online = new HashMap<>();
        online.put("vip_guide_country_config", "{\"enable\":true,\"country\":[\"ZZ\"]}");
        FirebaseConfigManager.updateOnlineConfig(online);
        // Idled so any main-thread work the update posts has run before the rule is checked again.
        shadowOf(Looper.getMainLooper()).idle();
        // With only ZZ listed, the default locale no longer matches, which shows the online value
        // was read instead of the asset.
        assertFalse(VipUtil.isMatchVipGuildCountry(context));
    }
}
