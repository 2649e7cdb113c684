/*
 * Runs the diagnosis against a real HTTP server on the loopback interface, whose address is
 * written into the app's diagnose_server manifest metadata before each test. The server answers
 * each GET with 64 KiB of zero bytes and counts it, and it queues every POST as its path plus its
 * body for the test to read. The probes run outside the main looper, so the test waits in real
 * time for downloads and reports, while the screen's countdown advances only when the main looper
 * is idled. A second test drives UrlProbeTask on its own against a socket that never answers.
 */
package com.velvovia.vpn.diagnose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velvovia.vpn.activity.MainActivity;
import com.velvovia.vpn.view.MyTabHost;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The More tab's diagnosis runs its probes against a local HTTP server (the diagnose_server
 * setting) and posts its report there.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnDiagnoseActivityTest {
    /**
     * Created on a free port in setUp and stopped in tearDown.
     */
    private HttpServer server;
    /**
     * Incremented on the server's handler thread and read on the test thread, hence atomic.
     */
    private AtomicInteger downloads = new AtomicInteger();
    /**
     * Holds at most 4 reports; a fifth add while they are still unread throws
     * IllegalStateException, which the handler's catch only prints.
     */
    private BlockingQueue<String> reports = new ArrayBlockingQueue<>(4);

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    InputStream in = exchange.getRequestBody();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    // The request body is read to its end first; the loop stops when read returns
                    // -1 at the end of the stream.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        body.write(buf, 0, n);
                    }
                    // By default every answer is 64 KiB of zeros, the payload each download probe
                    // receives.
                    byte[] answer = new byte[64 * 1024];
                    if ("POST".equals(exchange.getRequestMethod())) {
                        reports.add(exchange.getRequestURI().getPath() + " " + body.toString("UTF-8"));
                        answer = "{}".getBytes("UTF-8");
                    }
                    // The length is declared up front, so the body written next must match it
                    // exactly.
                    exchange.sendResponseHeaders(200, answer.length);
                    exchange.getResponseBody().write(answer);
                    if ("GET".equals(exchange.getRequestMethod())) {
                        // Counted only after the body has been written, so a count stands for a
                        // GET that was answered in full.
                        downloads.incrementAndGet();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closing in finally ends the exchange even when the handler fails, so no
                    // client waits on a response left open.
                    exchange.close();
                }
            }
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        // The metadata is changed on the installed package's live PackageInfo, which later lookups
        // of the app's metadata return.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("diagnose_server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void diagnosisProbesThisMachineAndReports() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MyTabHost tabHost = main.findViewById(R.id.tabhost);
        tabHost.setCurrentTabByTag("more");
        // Idling runs any work posted by the tab switch before the diagnose entry is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.tv_diagnose).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(VpnDiagnoseActivity.class.getName(), opened.getComponent().getClassName());

        VpnDiagnoseActivity diagnose = Robolectric.buildActivity(VpnDiagnoseActivity.class, opened).setup().get();
        // two rounds of the three download probes, on worker threads
        for (int i = 0; i < 200 && downloads.get() < 6; i++) {
            Thread.sleep(50);
        }
        assertEquals(6, downloads.get());

        // the screen's ten seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(diagnose.getString(R.string.diagnose_done),
                ((TextView) diagnose.findViewById(R.id.textViewDiagnoseStatus)).getText().toString());

        // The report may be sent from another thread, so the queue is polled for up to 30 seconds.
        String report = reports.poll(30, TimeUnit.SECONDS);
        assertNotNull(report);
        assertTrue(report, report.startsWith("/abc/diagnose_record/ "));
        // The JSON starts after the first space, past the path that the handler put in front.
        JSONObject json = new JSONObject(report.substring(report.indexOf(' ') + 1));
        assertTrue(json.getBoolean("is_normal_server_available"));
        // The server is addressed by IP, so resolving the host gives back the same address.
        assertEquals("127.0.0.1", json.getString("domain_parse"));
    }

    @Test
    public void aProbeOfAServerThatNeverAnswersEndsInAFailure() throws Exception {
        // the server takes the connections but sends nothing back
        ServerSocket silent = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
        final BlockingQueue<String> failures = new ArrayBlockingQueue<>(4);
        // UrlProbeTask runs as a Runnable on a plain thread, and its listener is called on that
        // thread, which is why failures are handed over through a blocking queue.
        Thread probe = new Thread(new UrlProbeTask("http://127.0.0.1:" + silent.getLocalPort() + "/20mb.dat",
                new ProbeListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFailure(String url) {
                        failures.add(url);
                    }
                }));
        // A daemon thread, so a probe still blocked when the test ends does not keep the JVM
        // running.
        probe.setDaemon(true);
        probe.start();
        try {
            // The 30-second poll caps the wait; the probe has to give up on its own within that
            // time for the failure to arrive.
            assertNotNull(failures.poll(30, TimeUnit.SECONDS));
        } finally {
            // Closing in finally frees the port even when the assertion fails.
            silent.close();
        }
    }
}
