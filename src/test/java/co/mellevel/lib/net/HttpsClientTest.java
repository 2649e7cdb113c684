/*
 * Checks HttpsClient's JSON POST, binary GET and error handling against an in-process HttpServer
 * on the loopback address. setUp registers three handlers, starts the server and builds base from
 * the bound port, and tearDown stops it, so every test gets a new server. The /echo handler
 * records the method, Content-Type and body it received into fields that the POST test asserts on
 * after the call returns. /icon and /broken send fixed answers through the shared reply helper.
 */
package co.mellevel.lib.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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

/** JSON POST and GET against a small HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpsClientTest {
    /**
     * The /icon handler answers with these bytes, and getBytesKeepsBinaryAnswers compares the
     * returned array to them byte for byte, so any change in length or content fails.
     */
    private static final byte[] ICON = {(byte) 0x89, 'P', 'N', 'G', (byte) 0xff, 0, (byte) 0xc3, 0x28};
    private HttpServer server;
    private String base;
    /**
     * The /echo handler writes these on the server's thread and the test reads them after post
     * returns; they stay null until a request reaches /echo.
     */
    private String seenMethod;
    private String seenType;
    private String seenBody;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, so runs never clash over a fixed one; a backlog
        // of 0 or less takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                seenMethod = ex.getRequestMethod();
                seenType = ex.getRequestHeaders().getFirst("Content-Type");
                seenBody = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                reply(ex, 200, "{\"answer\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/icon", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                reply(ex, 200, ICON);
            }
        });
        server.createContext("/broken", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                reply(ex, 500, "down".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        // Built from the port actually bound, not the 0 that was requested.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }

    static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        // With a positive length the reply carries a fixed Content-Length; an empty body would
        // pass 0, which this API takes as a chunked reply of any length rather than an empty one.
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        // Closing the response stream ends the exchange; until then the client waits for the rest
        // of the body.
        out.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        // read fills at most 1024 bytes per pass and returns -1 at end of stream; only the n bytes
        // actually read are copied.
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }

    @Test
    public void postSendsJsonAndReturnsTheAnswer() throws Exception {
        JSONObject body = new JSONObject().put("uid", "u1").put("amount", 3);
        String answer = HttpsClient.getInstance().post(base + "/echo", body);
        assertEquals("ok", new JSONObject(answer).getString("answer"));
        assertEquals("POST", seenMethod);
        // startsWith, so a charset parameter after the media type still passes.
        assertTrue(seenType.startsWith("application/json"));
        assertEquals("u1", new JSONObject(seenBody).getString("uid"));
        assertEquals(3, new JSONObject(seenBody).getInt("amount"));
    }

    @Test
    public void getBytesKeepsBinaryAnswers() throws Exception {
        assertArrayEquals(ICON, HttpsClient.getInstance().getBytes(base + "/icon", null));
    }

    @Test
    public void errorStatusIsThrown() throws Exception {
        try {
            // post must throw for a non-2xx status; fail runs only if it returned normally, and
            // the catch requires the status code in the message.
            HttpsClient.getInstance().post(base + "/broken", new JSONObject());
            fail("a 500 answer must throw");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("500"));
        }
    }
}
