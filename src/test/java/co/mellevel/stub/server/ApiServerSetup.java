/*
 * Helpers that the screen tests share to run an ApiServer with a test's own server list and point
 * the app at it. start writes the list to servers.json in the test's temporary folder, starts the
 * server on a system-chosen port, and stores the resulting URL as the api_server metadata of the
 * app's package info. Call it before anything reads that setting. freePort supplies ports for the
 * server entries.
 */
package co.mellevel.stub.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.rules.TemporaryFolder;

/**
 * Test set-up shared by the screens' tests: the API server stand-in with a server list of the
 * test's own, and the app's api_server setting pointed at it.
 */
public final class ApiServerSetup {

    /**
     * Private, so the class is used only through its static methods.
     */
    private ApiServerSetup() {
    }

    /** Starts the stand-in on a free port with serverList as its servers.json. */
    public static ApiServer start(Application app, TemporaryFolder tmp, String serverList) throws Exception {
        // newFile throws if servers.json already exists, so start works once per TemporaryFolder.
        File servers = tmp.newFile("servers.json");
        FileOutputStream out = new FileOutputStream(servers);
        out.write(serverList.getBytes("UTF-8"));
        out.close();
        // apps.json is read from the stubs/data path relative to the working directory.
        ApiServer api = new ApiServer(servers, new File("stubs/data/apps.json"));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("api_server", "http://127.0.0.1:" + api.start(0));
        return api;
    }

    /** A port on 127.0.0.1 that nothing listens on at the moment. */
    public static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // The port is read while the socket still holds it; after close it is free but no longer
        // reserved.
        int port = s.getLocalPort();
        s.close();
        return port;
    }
}
