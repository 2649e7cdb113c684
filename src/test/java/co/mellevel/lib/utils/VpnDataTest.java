/*
 * Builds VpnUser objects from a JSON answer with VpnUtils.parseUser and updateRemain, places them
 * in the static VpnData.user, and checks VpnData's VIP readings. One test saves the user and
 * restores it with VpnUtils.init to show the VIP data survives a restart. The others cover trial
 * time without a subscription, an expired subscription and no user at all. tearDown clears
 * VpnData.user because it is shared static state.
 */
package co.mellevel.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.mellevel.lib.model.VpnUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** VIP reads come only from the user as the API server describes it. */
@RunWith(RobolectricTestRunner.class)
public class VpnDataTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        VpnUtils.init(context);
    }

    @After
    public void tearDown() {
        VpnData.user = null;
    }

    /**
     * Builds a user from uid, token and user_id 7, adds vip_info only when it is given, and sets
     * the remaining time; every call here passes 0 as the first updateRemain argument.
     */
    private static VpnUser activated(String vipInfo, long remainSeconds) throws Exception {
        JSONObject answer = new JSONObject("{\"uid\":\"u1\",\"token\":\"t1\",\"user_id\":7}");
        if (vipInfo != null) {
            answer.put("vip_info", new JSONObject(vipInfo));
        }
        VpnUser user = VpnUtils.parseUser(answer);
        user.updateRemain(0, remainSeconds);
        return user;
    }

    @Test
    public void subscriptionVipIsReadFromTheServerAnswerAndSurvivesARestart() throws Exception {
        // Thirty days ahead in milliseconds: 30 × 86400000 = 2592000000, which is above int's
        // maximum of 2147483647, so the L suffixes keep the product from overflowing.
        long expire = System.currentTimeMillis() + 30L * 86400000L;
        VpnData.user = activated("{\"user_id\":7,\"service_type\":3,\"expire_time\":" + expire
                + ",\"auto_renewing\":true}", 0);
        VpnUtils.saveUser(context, VpnData.user);
        VpnData.user = null;
        // With the field cleared the user reads as not VIP, so the reading depends on a loaded
        // user.
        assertFalse(VpnData.isVipUser());

        // init reads back the user that saveUser stored, as on an app restart.
        VpnUtils.init(context);
        assertTrue(VpnData.isVipUser());
        assertTrue(VpnData.isSubscriptionVip());
        assertEquals(expire, VpnData.getExpireTime());
        assertTrue(VpnData.isAutoRenewing());
        assertEquals(3, VpnData.getVpnUser().getVipInfo().getServiceType());
        // The restored user keeps the real id 7 given in the answer.
        assertEquals(7, VpnData.user.mRealId);
    }

    @Test
    public void trialTimeMakesVipWithoutSubscription() throws Exception {
        // No vip_info, and 7200 seconds (two hours) of remaining time.
        VpnData.user = activated(null, 7200);
        assertTrue(VpnData.isVipUser());
        assertFalse(VpnData.isSubscriptionVip());
        assertFalse(VpnData.isAutoRenewing());
        // Without a subscription the expire time reads 0.
        assertEquals(0, VpnData.getExpireTime());
        // The remaining time counts down from the updateRemain call, so the range allows up to 10
        // seconds to pass before the read.
        assertTrue(VpnData.getRemainSeconds() > 7190 && VpnData.getRemainSeconds() <= 7200);
    }

    @Test
    public void expiredSubscriptionAndNoUserAreNotVip() throws Exception {
        // The expiry is one second before the test runs.
        VpnData.user = activated("{\"user_id\":7,\"service_type\":1,\"expire_time\":"
                + (System.currentTimeMillis() - 1000) + ",\"auto_renewing\":false}", 0);
        assertFalse(VpnData.isVipUser());
        assertFalse(VpnData.isSubscriptionVip());
        assertFalse(VpnData.user.isSubUser());

        VpnData.user = null;
        assertFalse(VpnData.isVipUser());
        assertNull(VpnData.getVpnUser());
        // With no user the readings fall back to false, null and 0 instead of throwing.
        assertEquals(0, VpnData.getRemainSeconds());
    }
}
