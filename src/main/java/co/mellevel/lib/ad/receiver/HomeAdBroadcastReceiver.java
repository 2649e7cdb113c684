/*
 * Listens for package-install broadcasts and checks shared preferences for timestamps stored under
 * the installed package's name. If a stored timestamp is less than 30 minutes old, it reports an
 * install stat event. Two independent keys can each produce their own event for the same install.
 */
package co.mellevel.lib.ad.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.Map;

public class HomeAdBroadcastReceiver extends BroadcastReceiver {
    /**
     * Thirty minutes in milliseconds: 1000 × 60 × 30 = 1,800,000. The L suffix makes the whole
     * product a long.
     */
    private final static long MAX_EFFECTIVE_TIME = 1000 * 60 * 30L;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_ADDED)) {
            Uri data = intent.getData();
            if (data == null) return;

            //在这个广播中，返回的data是这样的：package:com.packagename
            String pkgName = data.getSchemeSpecificPart();
            if (TextUtils.isEmpty(pkgName)) return;

            SharedPreferences pres = Util.getPres(context);
            // A missing key reads as 0, so the difference equals the current epoch time, far
            // beyond the window, and no event is sent.
            long timestamp = pres.getLong(pkgName, 0);
            if (System.currentTimeMillis() - timestamp < MAX_EFFECTIVE_TIME) {
                Map<String, String> map = new HashMap<>();
                map.put("pkg_name", pkgName);
                // The content id is stored under the package name plus "_id". It is reported as
                // null when absent.
                map.put("content_id", Util.getPres(context).getString(pkgName + "_id", null));
                StatAgent.onEvent(context, "sdk1002_home_app_install_success", map);
            }

            // A separately stored timestamp drives a second, independent event.
            timestamp = pres.getLong(pkgName + "_custom_scene", 0);
            if (System.currentTimeMillis() - timestamp < MAX_EFFECTIVE_TIME) {
                Map<String, String> map = new HashMap<>();
                map.put("pkg_name", pkgName);
                StatAgent.onEvent(context, "sdk1012_home_app_install_success_other", map);
            }
        }
    }
}
