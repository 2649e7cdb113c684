/*
 * Base for the app's screens. Whenever content is set, it sets up the toolbar and the status bar
 * colour, and it reports each resume and pause to StatAgent. Its static state is shared by all
 * subclasses: lastPauseTime lets isComingBack tell a return after more than 30 seconds away, and
 * isResumed follows a started-activity count kept by onStart and onStop. Each resume may hand off
 * to the VIP welcome screen, and it cancels reminder notifications.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import co.mellevel.lib.ad.R;
import co.mellevel.lib.stat.StatAgent;

import com.velvovia.vpn.util.LogUtils;
import com.velvovia.vpn.util.AppNotificationHelper;
import com.velvovia.vpn.util.StatusBarUtils;

public class BaseActivity extends AppCompatActivity {

    /**
     * Stays zero until the first onPause, which keeps isComingBack false on a fresh start.
     */
    public static long lastPauseTime;
    private static long comeBackTimeoutMillis = 30 * 1000;
    public static boolean isResumed = false;
    /** Activities started and not yet stopped, so that isResumed falls only with the last one. */
    private static int startedCount = 0;
    Toolbar toolbar;

    /**
     * Example: paused at 100000 ms and checked at 131000 ms gives 31000 > 30000, so true; checked
     * at 120000 ms it is false.
     */
    public static boolean isComingBack() {
        LogUtils.logError("TAG", "isComeBacking(): currentMillis=" + System.currentTimeMillis() + " / lastPauseTime=" + lastPauseTime);
        return System.currentTimeMillis() - lastPauseTime > comeBackTimeoutMillis && lastPauseTime > 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this runs before
        // super.onCreate and any setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

    /**
     * Needs the content already in place to find the toolbar, so it is called from the
     * setContentView overrides. A layout without that id gets no action bar here.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }
    }

    protected void applyStatusBarColor() {
        StatusBarUtils.setColor(this, getResources().getColor(co.mellevel.lib.vip.R.color.colorPrimary), 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Makes the toolbar's up arrow act like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setupToolbar();
        applyStatusBarColor();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setupToolbar();
        applyStatusBarColor();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        setupToolbar();
        applyStatusBarColor();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset when the last started activity stops, not in onPause, so it stays true while a
        // paused activity is still visible.
        isResumed = true;
        StatAgent.onResume(this);
        showVipWelcomeIfNeeded();
        refreshNotification();
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatAgent.onPause(this);
        // The same pause time is also handed to AppContext as the launch time.
        lastPauseTime = System.currentTimeMillis();
        AppContext.getInstance().setLaunchTime(lastPauseTime);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Static, so the count spans every subclass instance.
        startedCount++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The screen left for another one stops after the new one has resumed.
        if (--startedCount == 0) {
            isResumed = false;
        }
    }

    /**
     * The flag is cleared before the screen starts, so it shows once. CLEAR_TASK makes the welcome
     * screen the only activity in its task. VipWelcomeActivity overrides this method so that it
     * doesn't relaunch itself.
     */
    protected void showVipWelcomeIfNeeded() {
        if (AppContext.getAppPrefs().getBoolean("show_vip_welcome", false)) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.cancel(4);
            AppContext.getAppPrefs().edit().putBoolean("show_vip_welcome", false).commit();
            Intent intent = new Intent(this, VipWelcomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("free_vip", true);
            startActivity(intent);
        }
    }

    /**
     * Runs on every resume, so reminders are removed whenever one of these screens comes to the
     * front.
     */
    protected void refreshNotification() {
        AppNotificationHelper.getInstance(this).cancelReminderNotifications();
    }
}
