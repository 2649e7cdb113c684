/*
 * Shows the app version and handles taps on the about screen. The version row runs a delayed
 * update check, the privacy row opens the policy page, and every fifth logo tap flips a debug flag
 * that is saved to preferences. The debug-setting row, shown in debug mode, opens a dialog that
 * writes host, port and protocol into static VpnConfig fields. The debugMode field is read from
 * the DEBUG_MODE preference in onCreate. onLogoClicked keeps it in step with that preference,
 * AppContext.setDebugMode and the row's visibility. initViews must run after setContentView,
 * because it assigns debugSettingView before any logo tap can use it.
 */
package com.velvovia.vpn.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovia.vpn.apps.VpnConfig;
import com.velvovia.vpn.update.UpdateManager;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.ToastUtils;

import free.vpn.unblock.proxy.hinduvpn.R;

public class AboutActivity extends BaseActivity {
    /**
     * Mirrors the DEBUG_MODE preference: it is loaded in onCreate, and onLogoClicked flips it and
     * saves it back.
     */
    private boolean debugMode;

    /**
     * Logo taps since the last toggle. It goes back to 0 when it reaches 5, so every fifth tap
     * toggles debug mode. It is not saved, so each new activity instance starts counting from 0.
     */
    private int logoClickCount;

    /**
     * One listener is shared by the four clickable views and dispatches on the view id; a view
     * whose id is not listed is ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.textViewVersion) {
                checkUpdate();
            } else if (id == R.id.textViewPrivacyPolicy) {
                openPrivacyPolicy();
            } else if (id == R.id.iv_logo) {
                onLogoClicked();
            } else if (id == R.id.tv_debug_setting) {
                showDebugDialog();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Read before initViews, because initViews uses it to choose the debug row's visibility.
        debugMode = AppContext.getAppPrefs().getBoolean("DEBUG_MODE", false);
        initViews();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.textViewCurrentVersion)).setText("V " + AppUtils.getAppVersionName(this));

        findViewById(R.id.iv_logo).setOnClickListener(clickListener);
        findViewById(R.id.textViewVersion).setOnClickListener(clickListener);
        findViewById(R.id.textViewPrivacyPolicy).setOnClickListener(clickListener);

        // Kept in a field because onLogoClicked changes its visibility later.
        debugSettingView = findViewById(R.id.tv_debug_setting);
        debugSettingView.setOnClickListener(clickListener);
        if (debugMode) {
            debugSettingView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the row's layout space, so the screen does not
            // shift when debug mode toggles.
            debugSettingView.setVisibility(View.INVISIBLE);
        }
    }

    private void checkUpdate() {
        ToastUtils.showMessage(this, R.string.settings_version_checking);
        // 2000 ms after the checking message, the online update config is read again: a newer
        // version opens the update dialog, else the no-update message follows.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread, because new Handler() binds to the looper of the thread
                // that created it, here the UI thread inside onClick.
                UpdateManager updateManager = UpdateManager.getInstance(AboutActivity.this);
                updateManager.checkOnlineConfig();
                if (updateManager.isUpdateAvailable()) {
                    updateManager.showUpdateDialog(AboutActivity.this);
                } else {
                    ToastUtils.showResult(AboutActivity.this, R.string.settings_version_no_update);
                }
            }
        }, 2000);
    }

    private void openPrivacyPolicy() {
        startActivity(new Intent(this, PrivacyPolicyActivity.class));
    }

    private void onLogoClicked() {
        // Taps 1 to 4 only raise the count. On tap 5 the count resets, debugMode flips (for
        // example from false to true), the value is saved and applied app-wide, and the row is
        // shown or hidden.
        logoClickCount++;
        if (logoClickCount == 5) {
            logoClickCount = 0;
            debugMode = !debugMode;
            // apply() writes in the background. AppContext.onCreate reads this key on the next
            // start to restore debug output.
            AppContext.getAppPrefs().edit()
                    .putBoolean("DEBUG_MODE", debugMode)
                    .apply();
            AppContext.setDebugMode(debugMode);
            Toast.makeText(this, "你已经" + (debugMode ? "开启" : "关闭") + "调试模式!", Toast.LENGTH_SHORT).show();
            if (debugMode) {
                debugSettingView.setVisibility(View.VISIBLE);
                Toast.makeText(this, "当前连接-->" + AppUtils.getRemoteServerInfo(), Toast.LENGTH_SHORT).show();
            } else {
                debugSettingView.setVisibility(View.INVISIBLE);
                // Turning debug off also clears the endpoint, setting host to empty and port to 0,
                // which are the values showDebugDialog treats as unset.
                VpnConfig.debugHost = "";
                VpnConfig.debugPort = 0;
            }
        }
    }

    /**
     * Dialog inputs, reassigned each time showDebugDialog inflates a new dialog; the
     * positive-button handler reads the current pair.
     */
    EditText hostInput;
    EditText portInput;
    TextView debugSettingView;
    /**
     * Protocol picked in the dialog. The radio listener sets it, and it is copied to
     * VpnConfig.debugProtocol only after host and port pass their checks.
     */
    String protocol = "";

    private void showDebugDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("调试模式设置");

        // Inflated with a null parent because the AlertDialog becomes its container through
        // setView.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_debug_setting, null);
        hostInput = dialogView.findViewById(R.id.et_host);
        portInput = dialogView.findViewById(R.id.et_port);
        // Prefills only when both values are set; a port of 0 counts as unset.
        if (!TextUtils.isEmpty(VpnConfig.debugHost) && VpnConfig.debugPort != 0) {
            hostInput.setText(VpnConfig.debugHost);
            portInput.setText(String.valueOf(VpnConfig.debugPort));
        }

        RadioGroup radioGroup = dialogView.findViewById(R.id.rg_protocol);
        // The listener is registered before the TCP button is checked below, so opening the dialog
        // fires it and resets protocol to "tcp" each time.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == R.id.rb_tcp) {
                    protocol = "tcp";
                } else if (checkedId == R.id.rb_udp) {
                    protocol = "udp";
                }
            }
        });

        builder.setView(dialogView);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The host is stored before it is checked, so submitting an empty field still sets
                // VpnConfig.debugHost to empty text.
                VpnConfig.debugHost = hostInput.getText().toString();
                if (TextUtils.isEmpty(VpnConfig.debugHost)) {
                    Toast.makeText(AboutActivity.this, "IP 地址不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    String portText = portInput.getText().toString();
                    try {
                        // Integer.valueOf parses decimal text, so "8080" gives 8080. Empty or
                        // non-numeric text throws and is handled by the catch.
                        VpnConfig.debugPort = Integer.valueOf(portText);
                    } catch (NumberFormatException e) {
                        // 端口无法解析时按 0 处理
                        VpnConfig.debugPort = 0;
                    }
                    // A port of 0 covers both an entered 0 and text that failed to parse.
                    if (VpnConfig.debugPort == 0) {
                        Toast.makeText(AboutActivity.this, "端口不能为 0", Toast.LENGTH_SHORT).show();
                    } else {
                        VpnConfig.debugProtocol = protocol;
                        Toast.makeText(AboutActivity.this, "设置为-->" + VpnConfig.debugHost + ":" + VpnConfig.debugPort + "[" + VpnConfig.debugProtocol + "]", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        ((RadioButton) dialogView.findViewById(R.id.rb_tcp)).setChecked(true);
        builder.show();
    }
}
