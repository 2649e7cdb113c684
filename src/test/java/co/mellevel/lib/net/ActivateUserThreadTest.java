/*
 * Runs ActivateUserThread against a local ApiServer whose address goes into the app's api_server
 * meta-data before VpnUtils.init runs. Each test starts the thread, joins it, then inspects
 * VpnData.user and counts the activate-status broadcasts Robolectric recorded. A successful
 * activation is shown to persist by clearing the user and calling init again. A stopped server
 * must leave the earlier user in place and send no broadcast.
 */
package co.mellevel.lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.lib.utils.VpnUtils;
import co.mellevel.stub.server.ApiServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user comes from the API server stand-in; a new user is stored and announced with step 102. */
@RunWith(RobolectricTestRunner.class)
public class ActivateUserThreadTest {
    private ApiServer api;
    private Application app;

    @Before
    public void setUp() throws Exception {
        api = new ApiServer(new File("stubs/data/servers.json"), new File("stubs/data/apps.json"));
        // Port 0 lets the server choose a free port; the one it returns goes into the URL below.
        int port = api.start(0);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("api_server", "http://127.0.0.1:" + port);
        VpnUtils.init(app);
    }

    @After
    public void tearDown() {
        api.stop();
        // VpnData.user is static, so it is cleared to keep one test's user out of the next.
        VpnData.user = null;
    }

    private int steps() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (VpnHelper.getActivateStatusAction().equals(i.getAction())) {
                // Any activate-status broadcast with a step other than 102 fails the test here
                // instead of being skipped.
                assertEquals(102, i.getIntExtra("step", 0));
                n++;
            }
        }
        return n;
    }

    @Test
    public void activationStoresTheServersUserAndSendsStep102() throws Exception {
        ActivateUserThread thread = new ActivateUserThread(app);
        thread.start();
        thread.join();

        VpnUser user = VpnData.user;
        assertNotNull(user);
        assertTrue(user.mRealId > 0);
        assertEquals(1, steps());
        // the saved user is the one the next start restores
        VpnData.user = null;
        VpnUtils.init(app);
        assertEquals(user.mVpnId, VpnData.user.mVpnId);
        assertEquals(user.userToken, VpnData.user.userToken);
    }

    @Test
    public void failedActivationKeepsThePreviousUserAndSendsNothing() throws Exception {
        VpnUser previous = new VpnUser();
        VpnData.user = previous;
        // Stopping the server before the thread starts makes the activation request fail.
        api.stop();

        ActivateUserThread thread = new ActivateUserThread(app);
        thread.start();
        thread.join();

        assertSame(previous, VpnData.user);
        assertEquals(0, steps());
    }
}
