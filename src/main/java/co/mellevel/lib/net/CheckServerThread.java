/*
 * Callers chain enablePingServer before start, and the static RUNNING flag turns away a second
 * start while a check runs. check() merges the old delays into the fetched JSON, saves it, and
 * reloads it as VpnServer objects. It can then ping them in a pool and save again, together with a
 * speed history. The VpnData fields are assigned only at the end, so a failure midway leaves them
 * as they were.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import co.mellevel.lib.VpnNode;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.utils.UrlGenerator;
import co.mellevel.lib.utils.VpnConstants;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.lib.utils.VpnSharePref;
import co.mellevel.lib.utils.VpnUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the server list from the API server, drops the unavailable servers, stores the list in
 * the server cache, optionally pings every server, and builds VpnData.visibleServers and
 * visibleNodes. It ends with the activation broadcast, step 104, whether the check succeeded or
 * not. Only one check runs at a time.
 */
public class CheckServerThread extends Thread {
    private static final String TAG = "CheckServerThread";
    private static final AtomicBoolean RUNNING = new AtomicBoolean();
    private final Context context;
    /**
     * False unless enablePingServer(true) is called before start.
     */
    private boolean pingServer;

    public CheckServerThread(Context context) {
        this.context = context.getApplicationContext();
    }

    public CheckServerThread enablePingServer(boolean enable) {
        pingServer = enable;
        return this;
    }

    public static boolean isRunning() {
        return RUNNING.get();
    }

    /**
     * Starts only when no other check runs. The flag is taken here, so isRunning() is true as
     * soon as start returns.
     */
    @Override
    public synchronized void start() {
        // A start that loses the race does nothing: this thread never runs, and no step broadcast
        // is sent for it.
        if (RUNNING.compareAndSet(false, true)) {
            super.start();
        }
    }

    @Override
    public void run() {
        try {
            check();
        } catch (Exception e) {
            // Any failure, whether HTTP, JSON or ping, is only logged; the step below is still
            // sent.
            Log.w(TAG, "server check failed", e);
        } finally {
            // cleared before the broadcast, so a receiver may start the next check
            RUNNING.set(false);
            VpnHelper.sendActivateStep(context, VpnConstants.STEP_SERVERS_CHECKED);
        }
    }

    private void check() throws Exception {
        // A blocking GET with no extra headers; a non-2xx answer throws from HttpsClient.
        JSONObject answer = new JSONObject(HttpsClient.getInstance()
                .get(UrlGenerator.getVipUrl(UrlGenerator.Method.SERVER_LIST), null));
        // servers of the last list keep their delay until they are pinged again
        Map<String, Integer> lastDelays = new HashMap<>();
        // Keyed by host, so when two shown servers share a host, the later one's delay wins.
        for (VpnServer server : VpnData.visibleServers) {
            lastDelays.put(server.host, server.delay);
        }
        List<String> unavailable = Arrays.asList(VpnConstants.DEFAULT_UNAVAILABLE_SERVERS);
        // A missing or non-array servers entry throws here, before anything is saved.
        JSONArray list = answer.getJSONArray("servers");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject server = list.getJSONObject(i);
            String host = server.optString("host");
            if (unavailable.contains(host)) {
                continue;
            }
            // A delay sent by the API server is kept. Only a server without one takes the old
            // value, e.g. a host measured at 80 ms last time is saved with delay 80.
            if (!server.has("delay") && lastDelays.containsKey(host)) {
                server.put("delay", lastDelays.get(host));
            }
            kept.put(server);
        }
        answer.put("servers", kept);
        // Saved before pinging, so the cache holds the filtered list even if pinging later throws.
        VpnUtils.saveServers(context, answer.toString());
        // the same order as kept, since both leave out the same servers
        List<VpnServer> servers = VpnUtils.loadValidServers(context);

        if (pingServer) {
            ping(servers);
            for (int i = 0; i < servers.size(); i++) {
                // Index i pairs kept with servers only because of the order rule above; the cache
                // is then rewritten with the measured delays.
                kept.getJSONObject(i).put("delay", servers.get(i).delay);
            }
            VpnUtils.saveServers(context, answer.toString());
            saveSpeedHistory(servers);
            VpnSharePref.getInstance().setPingServerTime(System.currentTimeMillis());
        }

        List<VpnNode> nodes = new ArrayList<>();
        for (VpnServer server : servers) {
            VpnNode node = new VpnNode(server);
            node.setSignal(signal(server.delay));
            nodes.add(node);
        }
        // New lists are assigned rather than the old ones filled in place, so a caller still
        // holding the old list sees it unchanged.
        VpnData.visibleServers = servers;
        VpnData.visibleNodes = nodes;
        VpnData.vipAtLastCheck = VpnData.isVipUser();
    }

    /**
     * Pings the servers side by side, a few at a time; TestPing sets each server's delay.
     */
    private static void ping(List<VpnServer> servers) throws InterruptedException {
        // From one to eight threads: 3 servers get 3 threads and 20 get 8; an empty list still
        // gets 1, since a pool of 0 threads is rejected.
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(8, servers.size())));
        for (final VpnServer server : servers) {
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    TestPing ping = new TestPing();
                    ping.setServer(server);
                    ping.startTest();
                }
            });
        }
        pool.shutdown();
        // Waits at most two minutes; a server still being probed after that keeps its loaded delay
        // until its probe finishes.
        pool.awaitTermination(2, TimeUnit.MINUTES);
    }

    /**
     * The rule of VpnData.visibleNodes: failed 0, untested 2, reachable 4..1 from fast to slow.
     */
    private static int signal(int delay) {
        if (delay < 0) {
            return 0;
        }
        if (delay == 0) {
            return 2;
        }
        // E.g. 120 ms gives 4, 299 gives 3, 450 gives 2 and 800 gives 1.
        if (delay < 150) {
            return 4;
        }
        if (delay < 300) {
            return 3;
        }
        return delay < 600 ? 2 : 1;
    }

    /**
     * Records the ping results in the app prefs, as the server list shows them:
     * node_speed_history {ip: "45ms"} (a failed server is taken out) and country_speed_history
     * {"vip": {country: "45ms"}, "free": {...}} with the fastest server of each country.
     */
    private void saveSpeedHistory(List<VpnServer> servers) throws JSONException {
        SharedPreferences prefs = context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE);
        JSONObject nodes = new JSONObject(prefs.getString("node_speed_history", "{}"));
        JSONObject countries = new JSONObject(prefs.getString("country_speed_history", "{}"));
        Map<String, Integer> fastest = new HashMap<>();
        for (VpnServer server : servers) {
            // A server whose ping failed or never ran is dropped from the node history.
            if (server.delay <= 0) {
                nodes.remove(server.host);
                continue;
            }
            nodes.put(server.host, server.delay + "ms");
            // VIP flag and country share one key; the split below uses limit 2, so a country name
            // containing "/" stays whole.
            String key = (server.isVipServer ? "vip" : "free") + "/" + server.country;
            Integer best = fastest.get(key);
            // Keeps the lowest delay, e.g. free servers of one country at 90 and 60 ms leave 60
            // for that country.
            if (best == null || server.delay < best) {
                fastest.put(key, server.delay);
            }
        }
        for (Map.Entry<String, Integer> e : fastest.entrySet()) {
            String[] key = e.getKey().split("/", 2);
            // Groups are updated in place, so countries missing from this check keep their old
            // entries.
            JSONObject group = countries.optJSONObject(key[0]);
            if (group == null) {
                group = new JSONObject();
                countries.put(key[0], group);
            }
            group.put(key[1], e.getValue() + "ms");
        }
        prefs.edit().putString("node_speed_history", nodes.toString())
                .putString("country_speed_history", countries.toString()).apply();
    }
}
