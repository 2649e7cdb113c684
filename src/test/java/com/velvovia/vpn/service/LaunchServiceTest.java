/*
 * Finds the alarm that application start-up scheduled for LaunchService and starts that service
 * three times with the alarm's own intent. Each start follows a different last-launch time written
 * to the "launch_vpn_time_in_millis" preference, and the test checks notification id 2 on the
 * shadow notification manager after each one. A launch one hour back posts nothing, while a launch
 * two days back posts the notification. After that notification is cancelled, a further start with
 * the same two-day time posts nothing, so the service must keep a record of having posted it
 * somewhere other than the service object.
 */
package com.velvovia.vpn.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The alarm the app start sets wakes LaunchService, which posts the wake-up notification only when it is due. */
@RunWith(RobolectricTestRunner.class)
public class LaunchServiceTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, so DAY / 24 is one hour and 2 *
     * DAY is two days.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void wakeupNotificationOnlyAfterADayAway() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent wakeup = null;
        // The alarms were scheduled during application start-up, before this method runs. The last
        // alarm whose saved intent targets LaunchService is kept; if none does, wakeup stays null
        // and the assertion below fails with a NullPointerException.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (new ComponentName(app, LaunchService.class).equals(intent.getComponent())) {
                wakeup = intent;
            }
        }
        assertTrue(wakeup.getBooleanExtra("user_wakeup", false));
        // The user is not in the app (an activity test before this one may have left the flag set).
        BaseActivity.isResumed = false;
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // launched an hour ago: not due
        AppContext.getAppPrefs().edit().putLong("launch_vpn_time_in_millis", System.currentTimeMillis() - DAY / 24).apply();
        // Each buildService call makes a fresh service instance, and startCommand's second
        // argument is the start id.
        Robolectric.buildService(LaunchService.class, wakeup).create().startCommand(0, 1);
        assertNull(shadowOf(notifications).getNotification(2));

        // launched two days ago: due, once
        AppContext.getAppPrefs().edit().putLong("launch_vpn_time_in_millis", System.currentTimeMillis() - 2 * DAY).apply();
        Robolectric.buildService(LaunchService.class, wakeup).create().startCommand(0, 2);
        assertNotNull(shadowOf(notifications).getNotification(2));
        // Cancelling removes the notification from the shadow, so any notification found after the
        // third start could only be a new post.
        notifications.cancel(2);
        Robolectric.buildService(LaunchService.class, wakeup).create().startCommand(0, 3);
        assertNull(shadowOf(notifications).getNotification(2));
    }
}
