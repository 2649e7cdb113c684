/*
 * post, get and getBytes all go through request. It opens a connection for the URL with 15 s
 * connect and read timeouts, writes any body as UTF-8 JSON, and returns the whole answer as bytes,
 * which post and get then decode as UTF-8. One shared instance is created lazily, and its debug
 * flag turns on logging of each request and of each answer's size.
 */
package co.mellevel.lib.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONObject;

/**
 * Plain HTTP(S) client: JSON POST and GET over HttpURLConnection. Any answer but 2xx is thrown as
 * an IOException. Blocking, so call it off the main thread.
 */
public class HttpsClient {
    private static final String TAG = "HttpsClient";
    private static final int TIMEOUT_MS = 15000;
    /**
     * Created by the first getInstance call; the synchronized method keeps two threads from
     * creating two instances.
     */
    private static HttpsClient sInstance;
    private boolean debug;

    public static synchronized HttpsClient getInstance() {
        if (sInstance == null) {
            sInstance = new HttpsClient();
        }
        return sInstance;
    }

    public void enableDebug(boolean enable) {
        debug = enable;
    }

    /**
     * Posts the JSON object as the body and returns the answer's text.
     */
    public String post(String url, JSONObject body) throws IOException, URISyntaxException {
        byte[] data = body.toString().getBytes("UTF-8");
        return new String(request("POST", url, data, null), "UTF-8");
    }

    /**
     * Returns the answer as text. headers may be null.
     */
    public String get(String url, Map<String, String> headers) throws IOException, URISyntaxException {
        return new String(request("GET", url, null, headers), "UTF-8");
    }

    /**
     * Returns the answer's bytes unchanged, for files such as images.
     */
    public byte[] getBytes(String url, Map<String, String> headers) throws IOException, URISyntaxException {
        return request("GET", url, null, headers);
    }

    private byte[] request(String method, String url, byte[] body, Map<String, String> headers)
            throws IOException, URISyntaxException {
        if (debug) {
            // The body is logged as well, so debug output shows every JSON that is posted.
            Log.d(TAG, method + " " + url + (body != null ? " " + new String(body, "UTF-8") : ""));
        }
        // new URI throws URISyntaxException for a malformed URL before any connection is made.
        HttpURLConnection conn = (HttpURLConnection) new URI(url).toURL().openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            if (body != null) {
                conn.setDoOutput(true);
                // Set after the caller's headers, so it replaces any Content-Type they gave.
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            // Sends the request if it has not gone out yet, then waits for the status.
            int code = conn.getResponseCode();
            // E.g. 204 passes, while 404 throws; HttpURLConnection follows same-protocol redirects
            // by default.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            byte[] answer = readAll(conn.getInputStream());
            if (debug) {
                Log.d(TAG, "answer " + code + ", " + answer.length + " bytes");
            }
            return answer;
        } finally {
            // Runs on success and on every throw, so the connection is always released.
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Reads 8 KB at a time until the end of the stream, and the buffer grows as needed.
        byte[] chunk = new byte[8192];
        int n;
        try {
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
        } finally {
            in.close();
        }
        return buf.toByteArray();
    }
}
