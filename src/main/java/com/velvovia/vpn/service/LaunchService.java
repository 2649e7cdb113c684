/*
 * Decides on each start between posting the day-old wake-up reminder and opening the main screen,
 * then stops itself. A start carrying the boolean extra "user_wakeup" goes through isWakeupDue,
 * which reads the app preferences, BaseActivity's resumed flag and the VPN connection state. Any
 * other start opens MainActivity in a new task, and so does a null intent.
 */
package com.velvovia.vpn.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import co.mellevel.lib.VpnAgent;

import com.velvovia.vpn.activity.MainActivity;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.BaseActivity;
import com.velvovia.vpn.util.AppNotificationHelper;

/**
 * Short-lived service with two starts. The alarm AppContext sets (every 15 minutes, extra
 * "user_wakeup") decides on the wake-up notification for a user who has left the app for a day.
 * AuthorityActivity starts it without extras once VPN consent is given; it then opens the main
 * screen, whose automatic connect follows.
 */
public class LaunchService extends Service {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; both day checks in isWakeupDue compare against it.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("user_wakeup", false)) {
            if (isWakeupDue()) {
                // Stamped before the notification is posted; isWakeupDue reads this time in its
                // second day check, so alarms in the next 24 hours post nothing.
                AppContext.getAppPrefs().edit().putLong("wakeup_notification_time", System.currentTimeMillis()).apply();
                AppNotificationHelper.getInstance(this).showWakeupNotification();
            }
        } else {
            Intent main = new Intent(this, MainActivity.class);
            // A Service context has no activity task of its own, so an activity started from it
            // needs a new task.
            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(main);
        }
        // Each start does its work at once; the next alarm starts the service again.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Due once the app has been launched (MainActivity stores launch_vpn_time_in_millis), the last
     * launch is a day old, the last wake-up notification is a day old, and the user is neither in
     * the app nor connected.
     */
    private boolean isWakeupDue() {
        SharedPreferences prefs = AppContext.getAppPrefs();
        long now = System.currentTimeMillis();
        // Example: a launch 30 hours ago and a notification 25 hours ago give 108,000,000 and
        // 90,000,000 ms, both at least DAY_MILLIS, so the answer rests on the last two checks. A
        // user never notified reads 0 for the last notification, so that check passes at once.
        return prefs.contains("launch_vpn_time_in_millis")
                && now - prefs.getLong("launch_vpn_time_in_millis", now) >= DAY_MILLIS
                && now - prefs.getLong("wakeup_notification_time", 0) >= DAY_MILLIS
                && !BaseActivity.isResumed && !VpnAgent.getInstance().isConnected();
    }
}
