/*
 * onStartCommand hands the probe to a new thread, since TestPing blocks on the network. That
 * thread calls stopSelf with this start's id when it is done.
 */
package co.mellevel.lib.net;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.utils.VpnUtils;

/**
 * The keep-alive ping, started by a repeating alarm: probes the server stored by
 * VpnUtils.setKeepAliveServer on a worker thread, logs the result, then stops itself.
 */
public class PingService extends Service {
    private static final String TAG = "PingService";

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                VpnServer server = VpnUtils.getKeepAliveServer(PingService.this);
                if (server != null) {
                    TestPing ping = new TestPing();
                    ping.setServer(server);
                    ping.startTest();
                    Log.i(TAG, "keep-alive " + server.host + ": " + server.delay + " ms");
                }
                // stopSelf(startId) stops the service only if no later start has arrived, so an
                // overlapping alarm's probe is not cut short.
                stopSelf(startId);
            }
        }).start();
        // Not restarted if killed; the next alarm starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
