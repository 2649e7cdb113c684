/*
 * Activity shown as a dialog to confirm a VPN disconnect, with a native ad below the buttons. The
 * "intent_is_move_task_to_back" extra picks one of two modes. In that mode the disconnect button
 * is relabelled "quit" and a click only reports RESULT_OK or RESULT_CANCELED to the caller.
 * Otherwise the disconnect button disconnects a connected VpnAgent. Either button finishes the
 * activity.
 */
package com.velvovia.vpn.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdLoaderV2;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.BaseActivity;
import com.velvovia.vpn.fragment.NativeAdFragment;
import com.velvovia.vpn.util.AppNotificationHelper;

import free.vpn.unblock.proxy.hinduvpn.R;

public class VpnDisconnectDialog extends BaseActivity {
    public static final String TAG = VpnDisconnectDialog.class.getSimpleName();
    NativeAdFragment nativeAdFragment;
    private TextView cancelButton;
    private TextView disconnectButton;
    private VpnAgent vpnAgent;
    private AppNotificationHelper stateHelper;
    /**
     * Read once in onCreate; it decides both the disconnect button's label and what a click does.
     */
    private boolean moveTaskToBack = false;
    /**
     * Set in onStop and never reset, so onStart can tell the first start from any later one.
     */
    private boolean stopped = false;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (moveTaskToBack) {
                if (v.getId() == R.id.disconnect_button) {
                    setResult(Activity.RESULT_OK);
                } else {
                    setResult(Activity.RESULT_CANCELED);
                }
            } else {
                // Cancel, or disconnect while already disconnected, only closes the dialog.
                if (v.getId() == R.id.disconnect_button && vpnAgent.isConnected()) {
                    VpnAgent.getInstance().disconnect();
                }
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A touch outside finishes the activity without a setResult call, so in move-to-back mode
        // the caller gets the Activity default, RESULT_CANCELED.
        setFinishOnTouchOutside(true);
        moveTaskToBack = getIntent().getBooleanExtra("intent_is_move_task_to_back", false);
        setContentView(R.layout.activity_disconnect_dialog);
        initHelpers();
        initViews();

        nativeAdFragment = new NativeAdFragment();
        // Hands the fragment the ad cached under the "vpn_disconnect" key, looked up with the
        // application context, then places the fragment in layout_native_ad.
        nativeAdFragment.setAdData("vpn_disconnect", (BaseNativeAd) AdLoaderV2.getCachedAd(AppContext.getInstance(), "vpn_disconnect"));
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.layout_native_ad, nativeAdFragment)
            .commit();
    }

    private void initHelpers() {
        vpnAgent = VpnAgent.getInstance();
        stateHelper = AppNotificationHelper.getInstance(this);
    }

    private void initViews() {
        cancelButton = (TextView) findViewById(R.id.cancel_button);
        disconnectButton = (TextView) findViewById(R.id.disconnect_button);
        if (moveTaskToBack) {
            // Only the label changes here; the click listener checks the same flag to decide the
            // behaviour.
            disconnectButton.setText(getString(R.string.quit));
        }
        cancelButton.setOnClickListener(clickListener);
        disconnectButton.setOnClickListener(clickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // In move-to-back mode a start after onStop (a return from the background) finishes the
        // activity with CANCELED; on the first start the buttons decide.
        if (moveTaskToBack && stopped) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }
}
