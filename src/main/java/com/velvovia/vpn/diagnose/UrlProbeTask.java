/*
 * Downloads one URL and throws the body away, telling a ProbeListener when reading starts and when
 * every attempt has failed. run drives fetch, which parses the URL and hands off to
 * connectWithRetry. Each attempt opens a fresh connection and reads the body to the end.
 */
package com.velvovia.vpn.diagnose;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UrlProbeTask implements Runnable {

    private URL url;
    private String urlString;
    private ProbeListener listener;

    private InputStream inputStream;
    private HttpURLConnection connection;
    private boolean cancelled = false;


    public UrlProbeTask(String urlString, ProbeListener listener) {
        this.urlString = urlString;
        this.listener = listener;
    }

    @Override
    public void run() {
        boolean success = fetch();
        // onFailure fires at most once per run, and only after all retries are spent.
        if (!success && !cancelled) {
            listener.onFailure(urlString);
        }
    }

    private boolean fetch() {
        try {
            url = new URL(this.urlString);
        } catch (MalformedURLException e) {
            // Nothing to try; run() reports the failure once.
            return false;
        }

        return connectWithRetry();
    }

    /**
     * Up to three attempts, 100 ms apart. Any exception, including one thrown while reading the
     * body, counts as a failed attempt. Each attempt's connection is closed when it ends.
     */
    private boolean connectWithRetry() {
        int retry = 3;
        boolean success = false;
        while (retry > 0 && !cancelled) {
            try {
                openConnection();
                readBody();
                success = true;
                break;
            } catch (Exception e) {
                SystemClock.sleep(100);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            retry--;
        }
        return success;
    }

    private void openConnection() throws IOException, IllegalArgumentException {
        // The connection field is replaced on every attempt; connectWithRetry disconnects it in
        // its finally block.
        connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(false);
        connection.setConnectTimeout(5000);
        // A server that stops sending ends the attempt instead of blocking the read for good.
        connection.setReadTimeout(5000);
        // Identity encoding asks the server not to compress, so the bytes read are the body as
        // stored rather than a compressed stream.
        connection.setRequestProperty("Accept-Encoding", "identity");
        String USER_AGENT =
                "Mozilla/4.0(compatible;MSIE7.0;Windows NT 5.2;Trident/4.0;.NET CLR 1.1.4322;.NET CLR 2.0.50727;.NET CLR 3.0.04506.30;.NET CLR 3.0.4506.2152;.NET CLR 3.5.30729)";
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.connect();
        inputStream = connection.getInputStream();
    }

    private void readBody() throws Exception {
        int bufferSize = 1024;
        byte[] buf = new byte[bufferSize];
        // Called on every attempt that gets a response stream, so a task that retries can report
        // onStart more than once.
        listener.onStart();
        while (inputStream != null) {
            // Each read fills at most 1,024 bytes and the data is discarded; only reaching the end
            // of the stream, or an exception, ends the attempt.
            int len = inputStream.read(buf, 0, bufferSize);
            if (len == -1) break;
            if (cancelled) break;
        }
        if (inputStream != null) {
            inputStream.close();
        }
    }
}
