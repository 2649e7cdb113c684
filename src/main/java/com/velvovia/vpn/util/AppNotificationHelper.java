/*
 * Builds and posts the app's status and reminder notifications and reacts when the user dismisses
 * some of them. A lazily created singleton holds one NotificationManager, a reusable builder for
 * the speed notification, and the trusted Wi-Fi set loaded from trusted_wifi.json. The speed,
 * Wi-Fi and wakeup notifications carry delete intents that come back as broadcasts to
 * deleteReceiver, which either stops the speed notification or adds the current SSID to the
 * trusted set and rewrites the file. Every posting method checks the user's notification setting
 * in VpnSharePref except the VIP welcome and disconnect ones, which always post.
 */
package com.velvovia.vpn.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.utils.VpnSharePref;

import com.velvovia.vpn.activity.MainActivity;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.VipWelcomeActivity;
import com.velvovia.vpn.dialog.VpnDisconnectDialog;

import free.vpn.unblock.proxy.hinduvpn.R;

import org.json.JSONObject;

/**
 * Process-wide singleton that posts the app's notifications. Ids used: -1 speed, 0 disconnect, 1
 * Wi-Fi changed, 2 wakeup, 4 VIP welcome.
 */
public class AppNotificationHelper {
    public static final String TAG = AppNotificationHelper.class.getSimpleName();
    private static AppNotificationHelper instance;

    /**
     * Static and set in initialize(); the cancel methods fetch it again if it is still null.
     */
    private static NotificationManager notificationManager;

    private Context context;

    private NotificationCompat.Builder builder;
    /**
     * Holds the last speed notification built; only showSpeedNotification writes it.
     */
    private Notification notification;

    /**
     * SSIDs are the keys; isTrustedWifi tests only whether a key is present and ignores the
     * values.
     */
    private JSONObject trustedWifi;

    /**
     * Cleared when the speed notification is deleted. Nothing here sets it back, so the speed
     * notification stays off for the life of the instance.
     */
    private boolean speedNotificationEnabled = true;
    /**
     * Deleting the Wi-Fi notification marks the Wi-Fi network the device is on at that moment as
     * trusted.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the speed and Wi-Fi delete actions change any state here.
            if ("notification_delete_action".equals(intent.getAction())) {
                speedNotificationEnabled = false;
            } else if ("notification_delete_wifi_action".equals(intent.getAction())) {
                // Whatever this returns goes through addTrustedWifi, which ignores null and empty
                // values.
                String ssid = AppUtils.getWifiExtraInfo(context);
                addTrustedWifi(ssid);
            }
        }
    };

    private AppNotificationHelper(Context context) {
        // The application context is kept, not the caller's, so the singleton never holds on to an
        // activity.
        this.context = context.getApplicationContext();
        initialize();
    }

    /**
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static AppNotificationHelper getInstance(Context context) {
        // Double-checked: the outer test skips the lock once the instance exists, and the inner
        // one stops two racing first callers from both building it.
        if (instance == null) {
            synchronized (AppNotificationHelper.class) {
                if (instance == null) {
                    instance = new AppNotificationHelper(context);
                }
            }
        }

        return instance;
    }

    /**
     * Answers false until getInstance() has created the instance and loaded the trusted list.
     */
    public static boolean isTrustedWifi(String ssid) {
        if (instance != null) {
            // Reads the in-memory set, so a network trusted by a delete broadcast counts at once
            // without the file being read again. Matching is by exact key, in the same form
            // AppUtils.getWifiExtraInfo returned when the network was stored.
            return instance.trustedWifi.has(ssid);
        }

        return false;
    }

    private static boolean isNotificationEnabled() {
        return VpnSharePref.getInstance().getNotificationStatus(true);
    }

    /**
     * The receiver is registered on the application context, so it stays registered as long as
     * this singleton lives. It takes broadcasts only from senders holding the app's signature
     * permission, so the notifications' own delete intents reach it and other apps' do not.
     */
    private void initialize() {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Used only by showSpeedNotification; every other notification builds its own.
        builder = new NotificationCompat.Builder(this.context);

        try {
            // A missing or unparsable trusted_wifi.json starts an empty trusted set.
            String path = AppContext.getFilePath("trusted_wifi.json");
            String data = FileUtils.readString(path, "UTF-8");
            // Expected to be a JSON object mapping SSIDs to true, the form addTrustedWifi writes.
            trustedWifi = new JSONObject(data);
        } catch (Throwable e) {
            trustedWifi = new JSONObject();
        }

        IntentFilter filter = new IntentFilter("notification_delete_action");
        filter.addAction("notification_delete_wifi_action");
        filter.addAction("notification_delete_wakeup_action");
        context.registerReceiver(deleteReceiver, filter, "free.vpn.unblock.proxy.hinduvpn.permission.NOTIFICATION_DELETE", null);
    }

    /**
     * Trusted SSIDs are JSON keys with value true, so repeats collapse. The whole file is
     * rewritten on each addition, and empty SSIDs are ignored.
     */
    private void addTrustedWifi(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return;
        }

        try {
            // Updated in memory before the write, so if the write fails the SSID is still trusted
            // until the process ends but the file keeps the older set.
            trustedWifi.put(ssid, true);
            String path = AppContext.getFilePath("trusted_wifi.json");
            FileUtils.writeString(path, trustedWifi.toString(), "UTF-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts only while connected; otherwise nothing happens and any earlier speed notification is
     * left as it was. The builder is shared across calls and overwritten each time.
     */
    public void showSpeedNotification(long down, long up) {
        if (speedNotificationEnabled && isNotificationEnabled()) {
            if (VpnAgent.getInstance().isConnected()) {
                builder.setContentTitle(context.getString(R.string.check_status_connected));
                // Ongoing, so the user cannot swipe it away while it is shown.
                builder.setOngoing(true);
                builder.setSmallIcon(R.drawable.icon_vpn_status_connected);
                builder.setContentText(buildSpeedText(down, up));

                Intent deleteIntent = new Intent("notification_delete_action");
                // The same -1 id is cleared by cancelAllNotifications.
                builder.setDeleteIntent(PendingIntent.getBroadcast(context, -1, deleteIntent, 0));

                // Rebuilt and posted under id -1 on every call, so each update replaces the text
                // in place instead of adding another notification.
                notification = builder.build();
                notificationManager.notify(-1, notification);
            }
        }
    }

    /**
     * Layout: download label, down formatted by AppUtils.formatFileSize, "/s", three spaces,
     * upload label, up formatted the same way, "/s". Both values get a per-second suffix, so
     * callers pass per-second amounts.
     */
    private String buildSpeedText(long down, long up) {
        String speedText = context.getString(R.string.notification_download_speed_text) + AppUtils.formatFileSize(down) + "/s";
        speedText += "   " + context.getString(R.string.notification_upload_speed_text);
        speedText += AppUtils.formatFileSize(up) + "/s";

        return speedText;
    }

  public void showVipWelcomeNotification() {
    // NEW_TASK with CLEAR_TASK starts VipWelcomeActivity in a task that is cleared first, removing
    // any screens already in it.
    Intent intent = new Intent(context, VipWelcomeActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.putExtra("free_vip", true);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    builder.setSmallIcon(R.drawable.ic_small_icon);
    builder.setContentTitle(context.getString(R.string.vip_welcome_title1));
    builder.setContentText(context.getString(R.string.vip_welcome_text1));
    builder.setTicker(context.getString(R.string.vip_welcome_text1));
    // Fixed id 4, so a repeat call replaces the welcome notification rather than adding another.
    builder.setContentIntent(PendingIntent.getActivity(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    builder.setAutoCancel(true);

    Notification notification = builder.build();

    // Cancelled first, so the welcome is posted anew instead of updating the one still shown.
    notificationManager.cancel(4);
    notificationManager.notify(4, notification);
  }

    /**
     * Opens VpnDisconnectDialog marked as coming from a notification; fixed id 0.
     */
    public void showDisconnectNotification() {
        Intent intent = new Intent(context, VpnDisconnectDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("intent_is_from_notification", true);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_small_icon);
        builder.setContentTitle(context.getString(R.string.click_du_ad_bonus_notification_title));
        builder.setContentText(context.getString(R.string.click_du_ad_bonus_notification_content));
        builder.setTicker(context.getString(R.string.click_du_ad_bonus_notification_ticker_text));
        // Request code -1 is shared with the VIP welcome intent, but the two target different
        // activities, so they are separate PendingIntents and FLAG_UPDATE_CURRENT does not mix
        // their extras.
        builder.setContentIntent(PendingIntent.getActivity(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setAutoCancel(true);

        Notification notification = builder.build();

        notificationManager.cancel(0);
        notificationManager.notify(0, notification);
    }

    /**
     * Title and text come from online config, with the string resources as fallback. Deleting this
     * notification trusts the current Wi-Fi network.
     */
    public void showWifiChangedNotification() {
        if (isNotificationEnabled()) {
            Intent intent = buildLaunchIntent(1);
            Intent delIntent = new Intent("notification_delete_wifi_action");

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            // A custom layout, so the title and text go into its notifi_title and notifi_conent
            // views rather than through setContentTitle and setContentText.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_wifi_changed_notification_view);
            remoteViews.setTextViewText(R.id.notifi_title, getNotificationText("notify_wifi_changed_title", R.string.wifi_changed_notifi_title_text));
            remoteViews.setTextViewText(R.id.notifi_conent, getNotificationText("notify_wifi_changed_text", R.string.wifi_changed_notifi_content_text));
            builder.setContent(remoteViews);
            builder.setSmallIcon(R.drawable.ic_small_icon);
            builder.setTicker("");
            // The Wi-Fi and wakeup intents both target MainActivity, so each takes its notification
            // id as request code: with one shared PendingIntent, FLAG_UPDATE_CURRENT would make the
            // latest post's "type" extra apply to both.
            builder.setContentIntent(PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setAutoCancel(true);
            // All three delete intents use request code -1, but each has its own action, so they
            // stay separate PendingIntents and the receiver can tell which notification was
            // dismissed.
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, -1, delIntent, 0));

            Notification notification = builder.build();

            notificationManager.cancel(1);
            notificationManager.notify(1, notification);
            // Logged only when the notification is actually posted, that is, while notifications
            // are enabled.
            StatAgent.onEvent(context, "stat_4_0_0_wifi_changed_notification", "action", "send");
        }
    }

    public void showWakeupNotification() {
        if (isNotificationEnabled()) {
            Intent intent = buildLaunchIntent(2);
            Intent delIntent = new Intent("notification_delete_wakeup_action");

            // If no time was stored, the default is now, which gives an interval of 0.
            long lastTime = AppContext.getAppPrefs().getLong("launch_vpn_time_in_millis", System.currentTimeMillis());
            // whole days since the first launch, at least 1
            int intervalUnit = (int) ((System.currentTimeMillis() - lastTime) / (60 * 60 * 1000) + 1) / 24;
            // Example: 47 elapsed hours give (47 + 1) / 24 = 2. Anything under 23 hours, or a
            // clock set backwards, gives 0 or less and is raised to 1 here.
            if (intervalUnit <= 0) {
                intervalUnit = 1;
            }
            // The title, including any online override, must accept the day count as its single
            // format argument.
            String title = String.format(getNotificationText("notify_wakeup_user_title", R.string.wakeup_user_notifi_title_text), intervalUnit);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_wakeup_user_notification_view);
            remoteViews.setTextViewText(R.id.notifi_title, title);
            remoteViews.setTextViewText(R.id.notifi_conent, getNotificationText("notify_wakeup_user_text", R.string.wakeup_user_notifi_content_text));
            builder.setContent(remoteViews);
            builder.setSmallIcon(R.drawable.ic_small_icon);
            builder.setTicker("");
            builder.setContentIntent(PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setAutoCancel(true);
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, -1, delIntent, 0));

            Notification notification = builder.build();

            notificationManager.cancel(2);
            notificationManager.notify(2, notification);
            StatAgent.onEvent(context, "stat_4_0_0_wakeup_user_notification", "send");
        }
    }

    /**
     * Cancels only the Wi-Fi and wakeup reminders; the speed notification stays.
     */
    public void cancelReminderNotifications() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Ids 1 and 2 are the ones showWifiChangedNotification and showWakeupNotification post
        // under.
        notificationManager.cancel(1);
        notificationManager.cancel(2);
    }

    /**
     * Cancels the speed, Wi-Fi and wakeup notifications; the disconnect (0) and welcome (4) ones
     * are left.
     */
    public void cancelAllNotifications() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // -1 is the speed notification's id. This method leaves speedNotificationEnabled as it is,
        // so a later showSpeedNotification can post again if that flag is still set.
        notificationManager.cancel(-1);
        notificationManager.cancel(1);
        notificationManager.cancel(2);
    }

    /**
     * A type outside -1, 1 and 2 still opens MainActivity but sets no "type" entry.
     */
    private Intent buildLaunchIntent(int type) {
        Intent intent = new Intent(context, MainActivity.class);
        Bundle bundle = new Bundle();
        // These values travel inside a nested Bundle under the "bundle" key, not as top-level
        // extras.
        bundle.putBoolean("is_launched_from_notification", true);
        intent.putExtra("bundle", bundle);

        switch (type) {
            case -1:
                bundle.putString("type", "vpn status");
                break;
            case 1:
                bundle.putString("type", "wifi changed");
                break;
            case 2:
                bundle.putString("type", "wake up user");
                break;
        }

        return intent;
    }

    /**
     * Looks up key in the "notify_mesage" online config group, falling back to defaultResId.
     */
    private String getNotificationText(String key, int defaultResId) {
        return AppUtils.getOnlineConfigString(context, "notify_mesage", key, defaultResId);
    }
}
