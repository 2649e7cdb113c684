package co.mellevel.lib.openvpn;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import co.mellevel.lib.helper.NotificationHelper;
import co.mellevel.lib.utils.VpnConstants;
import co.mellevel.lib.utils.VpnHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Stand-in for the OpenVPN tunnel engine, which is native code running a device-level tunnel that
 * no served package provides here. A TCP connection to the host and port of the config's "remote"
 * line stands for the tunnel: status connected (8) when it opens, idle (2) with a message when it
 * is refused, times out or closes. It builds the VpnService.Builder session from the given name and
 * configure intent as far as the platform allows, but routes no traffic; the traffic it reports is
 * the bytes read from that connection.
 *
 * Start intent: EXTRA_CONFIG (config text), EXTRA_SESSION (echoed in every broadcast so stale ones
 * can be told apart), EXTRA_VPN_NAME, EXTRA_CONFIG_INTENT. Broadcasts: the VPN status action
 * (extras "status", EXTRA_SESSION, EXTRA_MESSAGE) and ACTION_TRAFFIC ("tx", "rx" bytes of the
 * session, about once a second while connected).
 */
public class OpenVpnService extends VpnService {
    private static final String TAG = "OpenVpnService";
    public static final String EXTRA_CONFIG = "config";
    public static final String EXTRA_SESSION = "session";
    public static final String EXTRA_VPN_NAME = "vpn_name";
    public static final String EXTRA_CONFIG_INTENT = "config_intent";
    public static final String EXTRA_MESSAGE = "message";
    public static final String ACTION_TRAFFIC = "co.mellevel.lib.action.VPN_TRAFFIC";
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static boolean sDebug;
    private static OpenVpnService sInstance;
    private Tunnel tunnel;

    public static void enableDebug(boolean debug) {
        sDebug = debug;
    }

    /**
     * Closes the tunnel, announces idle when one was running, and ends the service.
     */
    public static void stopVpnService() {
        OpenVpnService service = sInstance;
        if (service != null) {
            service.stopTunnel(true);
            service.stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getStringExtra(EXTRA_CONFIG) == null) {
            return START_NOT_STICKY;
        }
        // A new session replaces the running one without announcing idle in between.
        stopTunnel(false);
        tunnel = new Tunnel(intent);
        tunnel.start();
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        stopVpnService();
    }

    @Override
    public void onDestroy() {
        stopTunnel(true);
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    private synchronized void stopTunnel(boolean announce) {
        if (tunnel != null) {
            tunnel.close();
            if (announce) {
                sendStatus(tunnel.session, VpnConstants.STATUS_IDLE, null);
            }
            tunnel = null;
            stopForeground(true);
        }
    }

    private void sendStatus(int session, int status, String message) {
        log("session " + session + " status " + status + (message == null ? "" : ": " + message));
        sendBroadcast(new Intent(VpnHelper.getVpnStatusBroadcastAction()).setPackage(getPackageName())
                .putExtra(VpnHelper.EXTRA_STATUS, status).putExtra(EXTRA_SESSION, session)
                .putExtra(EXTRA_MESSAGE, message));
    }

    private static void log(String text) {
        if (sDebug) {
            Log.d(TAG, text);
        }
    }

    /**
     * One session: connect, build the VPN session, then count the bytes that arrive until the
     * connection ends or the session is closed.
     */
    private class Tunnel extends Thread {
        final int session;
        private final String config;
        private final String name;
        private final PendingIntent configIntent;
        private final Socket socket = new Socket();
        private ParcelFileDescriptor tun;
        private volatile boolean closed;

        Tunnel(Intent intent) {
            session = intent.getIntExtra(EXTRA_SESSION, 0);
            config = intent.getStringExtra(EXTRA_CONFIG);
            name = intent.getStringExtra(EXTRA_VPN_NAME);
            configIntent = intent.getParcelableExtra(EXTRA_CONFIG_INTENT);
        }

        @Override
        public void run() {
            String[] remote = null;
            for (String line : config.split("\n")) {
                if (line.trim().startsWith("remote ")) {
                    remote = line.trim().split("\\s+");
                    break;
                }
            }
            try {
                if (remote == null || remote.length < 3) {
                    throw new IOException("no remote line in the config");
                }
                socket.connect(new InetSocketAddress(remote[1], Integer.parseInt(remote[2])), CONNECT_TIMEOUT_MS);
            } catch (Exception e) {
                end(e.toString());
                return;
            }
            establish();
            synchronized (OpenVpnService.this) {
                if (closed) {
                    return;
                }
                startForeground(NotificationHelper.VPN_NOTIFICATION_ID,
                        NotificationHelper.buildVpnNotification(OpenVpnService.this, name, remote[1]));
            }
            sendStatus(session, VpnConstants.STATUS_CONNECTED, null);
            long rx = 0;
            long lastReport = System.currentTimeMillis();
            byte[] buf = new byte[8192];
            try {
                socket.setSoTimeout(1000);
                InputStream in = socket.getInputStream();
                while (!closed) {
                    try {
                        int n = in.read(buf);
                        if (n < 0) {
                            break;
                        }
                        rx += n;
                    } catch (SocketTimeoutException e) {
                        // a quiet second: report what there is
                    }
                    if (System.currentTimeMillis() - lastReport >= 1000) {
                        lastReport = System.currentTimeMillis();
                        // rebuilt with each report, so that it opens the activity the app names
                        // once connected (none is named before the first connection)
                        synchronized (OpenVpnService.this) {
                            if (!closed) {
                                startForeground(NotificationHelper.VPN_NOTIFICATION_ID,
                                        NotificationHelper.buildVpnNotification(OpenVpnService.this, name, remote[1]));
                            }
                        }
                        // nothing is sent through the stand-in, so tx stays 0
                        sendBroadcast(new Intent(ACTION_TRAFFIC).setPackage(getPackageName())
                                .putExtra(EXTRA_SESSION, session).putExtra("tx", 0L).putExtra("rx", rx));
                    }
                }
                end("connection closed by the server");
            } catch (IOException e) {
                end(e.toString());
            }
        }

        /**
         * The VPN session of the platform, with no address or route, so nothing is routed.
         */
        private void establish() {
            try {
                Builder builder = new Builder().setSession(name == null ? "VPN" : name);
                if (configIntent != null) {
                    builder.setConfigureIntent(configIntent);
                }
                tun = builder.establish();
            } catch (RuntimeException e) {
                log("no VPN interface: " + e);
            }
        }

        /**
         * The connection failed or ended by itself: announce idle, unless the session was closed.
         */
        private void end(String message) {
            synchronized (OpenVpnService.this) {
                if (closed) {
                    return;
                }
                close();
                if (tunnel == this) {
                    tunnel = null;
                    stopForeground(true);
                }
            }
            sendStatus(session, VpnConstants.STATUS_IDLE, message);
        }

        void close() {
            closed = true;
            try {
                socket.close();
                if (tun != null) {
                    tun.close();
                }
            } catch (IOException e) {
                log("close: " + e);
            }
        }
    }
}
