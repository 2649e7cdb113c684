/*
 * Welcome screen started from BaseActivity when the show_vip_welcome flag is set. The free_vip
 * extra picks one layout, and its absence picks the other. Tapping the enjoy text opens
 * MainActivity on its vip tab if a loaded VIP server has a positive delay. Otherwise it schedules
 * MainActivity and ends the process.
 */
package com.velvovia.vpn.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;

import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.utils.VpnUtils;

import com.velvovia.vpn.activity.MainActivity;
import com.velvovia.vpn.apps.VpnConfig;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.util.List;

public class VipWelcomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("free_vip", false)) {
            setContentView(R.layout.activity_welcome1);
        } else {
            setContentView(R.layout.activity_welcome2);
        }
        findViewById(R.id.textViewEnjoy).setOnClickListener(enjoyClickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clears the welcome flag again each time this screen starts.
        AppContext.getAppPrefs().edit().putBoolean("show_vip_welcome", false).commit();
        if (getIntent().getBooleanExtra("free_vip", false)) {
            ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setInterpolator(new OvershootInterpolator());
            animation.setDuration(1000);
        } else {
            AlphaAnimation animAlpha = new AlphaAnimation(0.0f, 1.0f);
            animAlpha.setDuration(2000);
        }

    }

    /**
     * Left empty so that BaseActivity.onResume never starts this screen from itself.
     */
    @Override
    protected void showVipWelcomeIfNeeded() {
    }

    private View.OnClickListener enjoyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openVipTabOrRestart();
        }
    };

    /**
     * Picks the next step. If any loaded server is VIP with a positive
     * delay, it opens MainActivity on the vip tab. Otherwise it restarts the app.
     */
    private void openVipTabOrRestart() {
        // An empty list, or one with no VIP server whose delay is above 0, leads to the restart.
        List<VpnServer> list = VpnConfig.loadServers(this);
        for (VpnServer server : list) {
            if (server.isVipServer && server.delay > 0) {
                Intent intent = new Intent(this, MainActivity.class);
                // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task is reused
                // and the activities above it are removed.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("tab", "vip");
                startActivity(intent);
                finish();
                return;
            }
        }
        restartAppLater();
    }

    // Schedules MainActivity to start two seconds from now, then kills this process.
    private void restartAppLater() {
        // Written before the process ends, so the value is already in preferences when the app
        // starts again.
        VpnUtils.setPrefs(this, "restart_scan", 1L);
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Measured with elapsedRealtime to match the ELAPSED_REALTIME_WAKEUP alarm type.
        long time = SystemClock.elapsedRealtime() + 2000;
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pi);
        // The system holds the alarm, so it still fires after this process is gone; it must be set
        // before the kill for the restart to happen.
        Process.killProcess(Process.myPid());
    }

}
