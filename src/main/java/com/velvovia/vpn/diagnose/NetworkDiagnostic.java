/*
 * Gathers a network diagnosis for the VPN app and uploads it as one JSON report. Jobs queued on
 * TaskExecutor fill the shared report object: a DNS lookup, shell pings, a port test against one
 * test server, and the visible servers' delay results. Separately, start launches download probes
 * whose progress and failures go to a ProbeListener. Public flags such as vpnServiceAvailable are
 * set by callers and copied into the report only when uploadReport runs. Any job still pending at
 * that moment is left out or keeps its default value.
 */
package com.velvovia.vpn.diagnose;

import android.content.Context;
import android.net.TrafficStats;
import android.text.TextUtils;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.PriorPort;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.HttpsClient;
import co.mellevel.lib.net.TestPing;
import co.mellevel.lib.utils.VpnData;

import com.velvovia.vpn.serverlist.TaskExecutor;
import com.velvovia.vpn.util.AppUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkDiagnostic {

    private Context context;
    /**
     * Static, so it is shared by every instance: start on any instance cancels the timer that an
     * earlier start created, even one from another instance.
     */
    private static Timer timer;

    private String fremontUrl = "http://speedtest.fremont.linode.com/100MB-fremont.bin";
    private String netspeedUrl = "http://down.netspeedtestmaster.com/100mb.dat";
    private String cacheflyUrl = "http://cachefly.cachefly.net/100mb.test";
    private String vpnTestUrlFormat = "http://%s/20mb.dat"; //ip
    /**
     * Decides how startProbes uses the VPN URL: "onlyself" points the three fixed probes at it,
     * "mixed" adds it as a fourth probe, and any other value ignores it.
     */
    private String testMode = "mixed";

    public ProbeListener listener;
    private long startRxBytes;
    private long startTime;
    public boolean vpnServiceAvailable = true;
    public boolean apiServerAvailable = true;
    public boolean normalServerAvailable = true;
    public boolean allowVpnAuth = false;
    /**
     * Stays "unknown" until resolveSpeedHost finishes, and is set back to it if the lookup throws;
     * uploadReport sends whatever value is here at that moment.
     */
    public String domainParseResult = "unknown";

    private VpnServer testServer = new VpnServer();
    /**
     * Written by several background jobs, each adding its own keys, and sent as a whole by
     * uploadReport.
     */
    private JSONObject report = new JSONObject();
    /**
     * Limits uploadReport to one upload per instance.
     */
    private boolean reported = false;

    private List<UrlProbeTask> probeTasks = new ArrayList<>();
    private AtomicBoolean testing = new AtomicBoolean();

    private int counter = 0;
    private List<Float> rxSpeeds = new ArrayList<>();

    public NetworkDiagnostic(Context context) {
        this.context = context;
        // The download probes go to the diagnosis setting's server when one is set.
        fremontUrl = DiagnoseHosts.url(context, fremontUrl);
        netspeedUrl = DiagnoseHosts.url(context, netspeedUrl);
        cacheflyUrl = DiagnoseHosts.url(context, cacheflyUrl);
    }


    public void resolveSpeedHost() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Queued on the executor because getByName can block on DNS; the stored result
                    // is the resolved address as text.
                    InetAddress ia = InetAddress.getByName(DiagnoseHosts.host(context, "speed.vendor.example"));
                    domainParseResult = ia.getHostAddress();
                } catch (Exception e) {
                    domainParseResult = "unknown";
                }
            }
        });
    }

    public void collectUmengPing() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    PingRunner runner = new PingRunner(context);
                    // Each PingResult becomes an object whose domain, latency and packet_loss
                    // values are all strings.
                    List<PingResult> res = runner.pingUmengDomains();
                    JSONArray array = new JSONArray();
                    for (PingResult r : res) {
                        JSONObject job = new JSONObject();
                        job.put("domain", r.domain);
                        job.put("latency", r.latency);
                        job.put("packet_loss", r.packetLoss);
                        array.put(job);
                    }
                    // The key is added only when at least one statistics block was parsed, so a
                    // failed or empty shell run leaves the report without it.
                    if (array.length() != 0) {
                        report.put("umeng", array);
                    }

                } catch (Exception ignored) {
                }
            }
        });
    }

    public void testPorts() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                testServer.host = DiagnoseHosts.host(context, "203.0.113.10");
                List<Port> ports = new ArrayList<>();
                // Three TCP and six UDP ports are tested, all on the same host and with the same
                // other constructor arguments.
                int[] tcpPorts = new int[]{66, 31195, 61198};
                int[] udpPorts = new int[]{21, 25, 109, 2153, 21194, 51196};
                for (int port : tcpPorts) {
                    Port priorPort = new PriorPort("1BEY7QB0E68SC7IN", 1380, testServer.host, "tcp", port);
                    ports.add(priorPort);
                }

                for (int port : udpPorts) {
                    Port priorPort = new PriorPort("1BEY7QB0E68SC7IN", 1380, testServer.host, "udp", port);
                    ports.add(priorPort);
                }

                testServer.addPorts(ports);

                TestPing tool = new TestPing();
                tool.setServer(testServer);
                // The results are read back from testServer's ports right after startTest returns,
                // so the reported success and delay are whatever the ports hold at that point.
                tool.startTest();

                try {
                    JSONArray tPorts = new JSONArray();
                    JSONArray uPorts = new JSONArray();
                    for (Port p : testServer.getTotalPorts()) {
                        JSONObject port = new JSONObject();
                        port.put("port", p.port);
                        port.put("success", p.success);
                        port.put("delay", p.delay);
                        // Sorting is by substring: any proto containing "tcp" counts as TCP, and
                        // every other proto goes to the UDP list.
                        if (p.proto.contains("tcp")) {
                            tPorts.put(port);
                        } else {
                            uPorts.put(port);
                        }
                    }
                    JSONObject logs = new JSONObject();
                    logs.put("test_tcp_port", tPorts);
                    logs.put("test_udp_port", uPorts);
                    report.put("test_server", logs);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike the other collectors. A positive delay lists a server as
     * a success and a negative one as an error. A delay of 0 or an empty host leaves the server
     * out of both lists, so delays 120, -1 and 0 give one success and one error.
     */
    public void collectServerStats() {
        try {
            List<VpnServer> visibleServers = VpnData.visibleServers;
            JSONArray successServers = new JSONArray();
            JSONArray errorServers = new JSONArray();
            for (VpnServer server : visibleServers) {
                if (server.delay > 0 && !TextUtils.isEmpty(server.host)) {
                    JSONObject job = new JSONObject();
                    job.put("host", server.host);
                    job.put("is_vip_server", server.isVipServer);
                    successServers.put(job);
                } else if (server.delay < 0 && !TextUtils.isEmpty(server.host)) {
                    JSONObject job = new JSONObject();
                    job.put("host", server.host);
                    job.put("is_vip_server", server.isVipServer);
                    errorServers.put(job);
                }
            }
            if (successServers.length() > 0) {
                report.put("normal_server_success", successServers);
            }
            if (errorServers.length() > 0) {
                report.put("normal_server_error", errorServers);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Calls startProbes twice, so each probe URL gets two concurrent downloads; in mixed mode with
     * a connected node, that is four URLs times two, or eight tasks.
     */
    public void start(ProbeListener probeListener) {
        listener = probeListener;
        // The last run's timer is cancelled, so its thread does not linger.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        testing.set(false);
        for (int i = 0; i < 2; i++) {
            startProbes(probeListener);
        }
        startTime = System.currentTimeMillis();
        startRxBytes = TrafficStats.getTotalRxBytes();
    }

    private void startProbes(ProbeListener probeListener) {
        // The VPN probe is used only while connected and when the selected node has a non-empty
        // IP; otherwise only the three fixed URLs are probed.
        if (VpnAgent.getInstance().isConnected()) {
            VpnNode node = VpnAgent.getInstance().getSelectedNode();
            String ip = node != null ? node.getIp() : null;

            if (!TextUtils.isEmpty(ip)) {
                // On the second call from start the field no longer holds a placeholder, so format
                // returns it unchanged.
                vpnTestUrlFormat = String.format(vpnTestUrlFormat, ip);
                if ("onlyself".equals(testMode)) {
                    // In onlyself mode the fixed URLs are overwritten before the tasks below are
                    // built, so all three download from the VPN node.
                    cacheflyUrl = vpnTestUrlFormat;
                    netspeedUrl = vpnTestUrlFormat;
                    fremontUrl = vpnTestUrlFormat;
                } else if ("mixed".equals(testMode)) {
                    UrlProbeTask vpnTestTask = new UrlProbeTask(vpnTestUrlFormat, probeListener);
                    probeTasks.add(vpnTestTask);
                    TaskExecutor.getInstance().execute(vpnTestTask);
                }
            }
        }

        UrlProbeTask fremontTask = new UrlProbeTask(fremontUrl, probeListener);
        UrlProbeTask netspeedTask = new UrlProbeTask(netspeedUrl, probeListener);
        UrlProbeTask cacheflyTask = new UrlProbeTask(cacheflyUrl, probeListener);

        // Every task is kept in probeTasks as well as handed to the executor.
        probeTasks.add(fremontTask);
        probeTasks.add(netspeedTask);
        probeTasks.add(cacheflyTask);

        TaskExecutor.getInstance().execute(fremontTask);
        TaskExecutor.getInstance().execute(netspeedTask);
        TaskExecutor.getInstance().execute(cacheflyTask);
    }

    public void uploadReport() {
        if (reported) {
            return;
        }
        // The flag is set before the upload is queued, so a second call returns at once even while
        // the first upload is still running.
        reported = true;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    report.put("domain_parse", domainParseResult);
                    report.put("is_vpn_service_available", vpnServiceAvailable);
                    report.put("is_api_server_available", apiServerAvailable);
                    report.put("is_normal_server_available", normalServerAvailable);
                    report.put("is_allow_vpn_auth", allowVpnAuth);
                    // App, country, account and subscription details are read from AppUtils and
                    // VpnData at upload time, not when the diagnosis started.
                    report.put("version", AppUtils.getAppVersionName(context));
                    report.put("country", AppUtils.getCountryCodeOrUnknown(context));
                    report.put("email", AppUtils.getGoogleAccountName(context));
                    report.put("is_vip_user", VpnData.isVipUser());
                    report.put("app_name", "snap_vpn");

                    // JSON and post failures are swallowed, and since reported stays true, a later
                    // call does not upload the report again.
                    HttpsClient.getInstance().post(DiagnoseHosts.url(context, "https://diag.vendor.example/abc/diagnose_record/"), report);
                } catch (Exception ignored) {
                }
            }
        });

    }


}
