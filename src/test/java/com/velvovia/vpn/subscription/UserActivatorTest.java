/*
 * Runs a local HTTP server with the activate and remains endpoints, points the app's "api_server"
 * manifest meta-data at it, and calls UserActivator.activateUser. The activate handler records the
 * request JSON and answers with a uid and token. The remains handler records a request that must
 * carry those same values and answers with a remaining time. A test can change the HTTP code of
 * that remains reply to make the whole activation fail.
 */
package com.velvovia.vpn.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.utils.VpnUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Activation and the remains query go to the API server named by the api_server setting. */
@RunWith(RobolectricTestRunner.class)
public class UserActivatorTest {
    private HttpServer server;
    private Context context;
    private JSONObject activateBody;
    private JSONObject remainsBody;
    /**
     * HTTP status of the remains reply; it stays 200 unless a test changes it before activating.
     */
    private int remainsCode = 200;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which is read back with
        // getAddress().getPort() to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/user/activate/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                activateBody = body(ex);
                reply(ex, 200, "{\"uid\":\"u9\",\"token\":\"tk9\",\"user_id\":0}");
            }
        });
        server.createContext("/v1/user/remains/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                remainsBody = body(ex);
                reply(ex, remainsCode, "{\"remain_bytes\":1000,\"remain_time\":3600}");
            }
        });
        server.start();
        context = RuntimeEnvironment.getApplication();
        // The address goes into the application meta-data of the package info that Robolectric
        // serves for this app.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("api_server", "http://127.0.0.1:" + server.getAddress().getPort());
        VpnUtils.init(context);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Reads the whole request body in 1 KB chunks and parses it as UTF-8 JSON. A body that does
     * not parse becomes an IOException, which the handler throws on.
     */
    private static JSONObject body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        try {
            return new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // The declared length is the byte count of the UTF-8 text, not its character count, so it
        // matches what is written.
        ex.sendResponseHeaders(code, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        // Closing the body stream completes the exchange.
        out.close();
    }

    @Test
    public void activatedUserCarriesTheServersRemainingTime() throws Exception {
        VpnUser user = UserActivator.activateUser(context, "someone@example.com");
        assertEquals("someone@example.com", activateBody.getString("google_account"));
        assertEquals(context.getPackageName(), activateBody.getString("package_name"));
        // The remains request must carry the uid and token from the activate reply, u9 and tk9.
        assertEquals("u9", remainsBody.getString("uid"));
        assertEquals("tk9", remainsBody.getString("token"));
        assertEquals("u9", user.mVpnId);
        assertTrue(user.isVip());
        assertFalse(user.isSubUser());
        // The expected 3600 seconds comes from remain_time; the delta of 5 allows for time passing
        // before this read.
        assertEquals(3600, user.getRemainSeconds(), 5);
    }

    @Test
    public void failedRemainsQueryGivesNoUser() {
        remainsCode = 500;
        // A null account leaves the google_account key out of the activate body entirely. A 500
        // from the remains query makes activateUser return null even though the activate call
        // itself succeeded.
        assertNull(UserActivator.activateUser(context, null));
        assertFalse(activateBody.has("google_account"));
    }
}
