/*
 * Drives one diagnosis run on a tick that comes once a second. onCreate sets the VPN flags on
 * NetworkDiagnostic, requests its checks, notes the received-byte count and the start time, starts
 * the probes and posts the first tick. Each tick advances the bar and shows the average speed so
 * far. The last tick decides whether any probe started, uploads the report and shows the result.
 * Probe callbacks only raise two atomic counters, which the UI thread reads.
 */
package com.velvovia.vpn.diagnose;

import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovia.vpn.app.BaseActivity;
import com.velvovia.vpn.util.AppUtils;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the network diagnosis: NetworkDiagnostic's DNS, ping, port and server checks and its
 * download probes. For DURATION_SECONDS it shows the progress and the download speed it measures
 * from the device's received bytes; then it shows the result and uploads the report.
 */
public class VpnDiagnoseActivity extends BaseActivity {
    private static final int DURATION_SECONDS = 10;

    private NetworkDiagnostic diagnostic;
    private ProgressBar progressBar;
    private TextView statusView;
    private TextView resultView;
    private Handler handler = new Handler();
    private long startRxBytes;
    private long startTime;
    /**
     * Counts the ticks so far; only tickRunnable changes it, and it runs on the main thread
     * through handler.
     */
    private int seconds = 0;
    // Probe callbacks come from the worker threads.
    private AtomicInteger reached = new AtomicInteger();
    private AtomicInteger failed = new AtomicInteger();

    /**
     * Counts the probes; a separate object, since a ProbeListener's onStart is not the activity's.
     */
    private ProbeListener probeListener = new ProbeListener() {
        @Override
        public void onStart() {
            reached.incrementAndGet();
        }

        @Override
        public void onFailure(String url) {
            failed.incrementAndGet();
        }
    };

    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            seconds++;
            // An integer percentage: with DURATION_SECONDS at 10, each tick adds 10, reaching 100
            // on the last tick.
            progressBar.setProgress(seconds * 100 / DURATION_SECONDS);
            statusView.setText(getString(R.string.diagnose_running, AppUtils.formatFileSize(getSpeed())));
            // Posting stops after the last tick, so finishDiagnosis runs once.
            if (seconds < DURATION_SECONDS) {
                handler.postDelayed(this, 1000);
            } else {
                finishDiagnosis();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn_diagnose);
        progressBar = (ProgressBar) findViewById(R.id.progressBarDiagnose);
        statusView = (TextView) findViewById(R.id.textViewDiagnoseStatus);
        resultView = (TextView) findViewById(R.id.textViewDiagnoseResult);

        diagnostic = new NetworkDiagnostic(this);
        try {
            // null means the user has already allowed this app's VPN.
            diagnostic.allowVpnAuth = VpnService.prepare(this) == null;
        } catch (Exception e) {
            // Some systems have no VPN service to prepare.
            diagnostic.vpnServiceAvailable = false;
        }
        // The checks are requested after both VPN flags are set and before start launches the
        // probes.
        diagnostic.resolveSpeedHost();
        diagnostic.collectUmengPing();
        diagnostic.testPorts();
        diagnostic.collectServerStats();

        // The baseline is taken just before start, so traffic from the probes counts toward the
        // speed and earlier traffic does not.
        startRxBytes = TrafficStats.getTotalRxBytes();
        startTime = System.currentTimeMillis();
        diagnostic.start(probeListener);
        handler.postDelayed(tickRunnable, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending tick, so finishDiagnosis cannot upload or update views after the
        // screen is gone.
        handler.removeCallbacks(tickRunnable);
    }

    /**
     * Bytes per second received by the device since the start.
     */
    private long getSpeed() {
        // At least 1 ms, so a call right at the start cannot divide by zero.
        long millis = Math.max(1, System.currentTimeMillis() - startTime);
        // max guards against a count below the baseline, such as TrafficStats' -1 when the
        // statistics are unsupported. For example, 5,000,000 bytes over 10,000 ms gives 500,000
        // bytes per second.
        return Math.max(0, TrafficStats.getTotalRxBytes() - startRxBytes) * 1000 / millis;
    }

    private void finishDiagnosis() {
        // A probe that started counts as reaching the server, even if it failed later. The flag is
        // set before uploadReport runs.
        diagnostic.normalServerAvailable = reached.get() > 0;
        diagnostic.uploadReport();

        statusView.setText(R.string.diagnose_done);
        String result = getString(R.string.diagnose_speed, AppUtils.formatFileSize(getSpeed())) + "\n"
                + getString(R.string.diagnose_probes, reached.get(), failed.get()) + "\n"
                + getString(diagnostic.allowVpnAuth ? R.string.diagnose_vpn_allowed : R.string.diagnose_vpn_not_allowed);
        resultView.setText(result);
    }
}
