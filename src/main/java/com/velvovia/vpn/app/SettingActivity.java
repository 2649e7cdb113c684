/*
 * Builds the settings view from a layout. Its three switches are bound to stored settings, and the
 * about entry opens AboutActivity. createView is static and takes the hosting activity, so another
 * activity can build the same view. SettingActivity passes false for setToolbar because
 * BaseActivity.setContentView already wires a toolbar with that id. Switch changes write
 * preferences at once, and then either send a stat event or cancel notifications.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.utils.VpnSharePref;

import com.velvovia.vpn.util.AppNotificationHelper;

import free.vpn.unblock.proxy.hinduvpn.R;

public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = createView(this, false);
        setContentView(view);
    }

    public static View createView(final AppCompatActivity activity, boolean setToolbar) {
        // Inflated with no parent; the caller attaches it, here through setContentView.
        View view = LayoutInflater.from(activity).inflate(R.layout.activity_setting, null);

        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the about-us entry is given this listener.
                switch (v.getId()) {
                    case R.id.textview_about_us:
                        activity.startActivity(new Intent(activity, AboutActivity.class));
                        break;
                }
            }
        };

        view.findViewById(R.id.textview_about_us).setOnClickListener(onClickListener);

        // One listener serves all three switches and branches on the view id. The ids differ, so
        // at most one branch acts per change.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.getId() == R.id.connect_android_starts_btn) {
                    AppContext.getAppPrefs().edit().putBoolean("connect_when_mobile_starts", isChecked).commit();
                    // The event value reports the new state as "on" or "off".
                    StatAgent.onEvent(activity, "stat_2_8_0_auto_connect_device_start", isChecked ? "on" : "off");
                } else if (buttonView.getId() == R.id.connect_vpn_starts_btn) {
                    AppContext.getAppPrefs().edit().putBoolean("connect_when_vpn_starts", isChecked).commit();
                    StatAgent.onEvent(activity, "stat_2_8_0_auto_connect_vpn_start", isChecked ? "on" : "off");
                }
                if (buttonView.getId() == R.id.switchNotification) {
                    VpnSharePref.getInstance().setNotificationStatus(isChecked);
                    // Turning notifications off cancels those showing; turning them on posts
                    // nothing here.
                    if (!isChecked) {
                        AppNotificationHelper.getInstance(activity).cancelAllNotifications();
                    }
                }
            }
        };

        SwitchCompat connect_mobile_starts = (SwitchCompat) view.findViewById(R.id.connect_android_starts_btn);
        SwitchCompat connect_vpn_starts = (SwitchCompat) view.findViewById(R.id.connect_vpn_starts_btn);
        SwitchCompat switchNotification = (SwitchCompat) view.findViewById(R.id.switchNotification);
        boolean isAutoReconnect = AppContext.getAppPrefs().getBoolean("auto_reconnect", true);
        // Defaults when never set: connect on device start off, connect on app start on,
        // notifications on.
        boolean isConnectAndroidStarts = AppContext.getAppPrefs().getBoolean("connect_when_mobile_starts", false);
        boolean isConnectVpnStarts = AppContext.getAppPrefs().getBoolean("connect_when_vpn_starts", true);
        boolean isFloatingWindow = AppContext.getAppPrefs().getBoolean("floating_window_status", false);
        boolean notificationStatus = VpnSharePref.getInstance().getNotificationStatus(true);
        // States are applied before the listeners are attached, so loading them writes no
        // preference and sends no event.
        connect_mobile_starts.setChecked(isConnectAndroidStarts);
        connect_vpn_starts.setChecked(isConnectVpnStarts);
        switchNotification.setChecked(notificationStatus);
        connect_mobile_starts.setOnCheckedChangeListener(onCheckedChangeListener);
        connect_vpn_starts.setOnCheckedChangeListener(onCheckedChangeListener);
        switchNotification.setOnCheckedChangeListener(onCheckedChangeListener);

        if (setToolbar) {
            // The id comes from the ad library's resources, the same one BaseActivity.setupToolbar
            // looks up.
            Toolbar toolbar = (Toolbar) view.findViewById(co.mellevel.lib.ad.R.id.toolbar);
            if (toolbar != null) {
                activity.setSupportActionBar(toolbar);
                if (activity.getSupportActionBar() != null) {
                    activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Sends a back key event through the shell; falls back to onBackPressed() if that fails.
                            try {
                                Runtime.getRuntime().exec("input keyevent 4");
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                                activity.onBackPressed();
                            }
                        }
                    });
                }
            }
        }
        return view;
    }
}
