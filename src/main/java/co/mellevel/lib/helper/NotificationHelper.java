/*
 * The app calls setNotificationActivityClass to store an activity's class name in VpnSharePref.
 * buildVpnNotification later reads that name back and builds an ongoing notification on the
 * vpn_service channel, whose tap opens the activity in a new task. Storing a name rather than a
 * Class lets any caller with a Context build the tap action without being handed the class.
 */
package co.mellevel.lib.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import co.mellevel.lib.utils.VpnSharePref;

/**
 * The ongoing notification of the VPN service. The activity it opens is named by the app and kept
 * in the library's preferences, so the service reads it wherever it runs.
 */
public class NotificationHelper {
    // clear of the ids the app's own notifications use (-1, 0, 1, 2, 4)
    public static final int VPN_NOTIFICATION_ID = 10;
    private static final String CHANNEL_ID = "vpn_service";

    public static void setNotificationActivityClass(Class<?> activityClass) {
        VpnSharePref.getInstance().setNotificationActivity(activityClass.getName());
    }

    /**
     * The service's notification: the session name and text, opening the named activity when
     * tapped (no tap action while none is named).
     */
    public static Notification buildVpnNotification(Context context, String title, String text) {
        // From Android 8.0 on, a notification needs an existing channel; creating one that exists
        // again only updates its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification's title also becomes the channel name shown in the system settings.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
        }
        // Falls back to a system lock icon when the app declares no icon (0).
        int icon = context.getApplicationInfo().icon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_lock_lock)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true);
        String activity = VpnSharePref.getInstance().getNotificationActivity();
        if (activity != null) {
            // FLAG_ACTIVITY_NEW_TASK is needed because the Context passed in need not be an
            // activity.
            Intent intent = new Intent().setClassName(context, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The notification id doubles as the request code. FLAG_UPDATE_CURRENT keeps one
            // PendingIntent whose intent is refreshed on each build, and FLAG_IMMUTABLE is added
            // from API 23 on.
            builder.setContentIntent(PendingIntent.getActivity(context, VPN_NOTIFICATION_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        return builder.build();
    }
}
