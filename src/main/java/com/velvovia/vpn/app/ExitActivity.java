/*
 * Exit screen that may show an ad before the user leaves. Tapping the exit text or pressing Back
 * returns RESULT_OK, while having no cached ad, or the native ad view turning GONE, returns result
 * code 12. The placement gains a "_connected" suffix while the VPN is connected, so connected and
 * disconnected exits use separate ad slots. VIP users get the screen without any ad lookup.
 */
package com.velvovia.vpn.app;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdLoaderV2;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.utils.VpnData;

import com.velvovia.vpn.fragment.NativeAdFragment;

import free.vpn.unblock.proxy.hinduvpn.R;

public class ExitActivity extends BaseActivity {
    String exitPlacement = "exit_app";

    FrameLayout nativeAdContainer;
    NativeAdFragment nativeAdFragment;

    View.OnClickListener exitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.textViewExit) {
                setResult(RESULT_OK);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touching outside the window closes it without setting a result, so the caller receives
        // RESULT_CANCELED.
        setFinishOnTouchOutside(true);
        setContentView(R.layout.activity_exit);

        nativeAdContainer = (FrameLayout) findViewById(R.id.layout_native_ad);
        findViewById(R.id.textViewExit).setOnClickListener(exitClickListener);
        if (VpnAgent.getInstance().isConnected()) {
            exitPlacement += "_connected";
        }
        if (!VpnData.isVipUser()) {
            BaseAd ad = AdLoaderV2.getCachedAd(this, exitPlacement);
            if (ad == null) {
                // With no cached ad, a load is started for the next exit and this screen closes
                // immediately.
                AdLoaderV2.preLoadAdReturnFirst(this, exitPlacement);
                setResult(12);
                finish();
            } else if (ad instanceof BaseNativeAd) {
                showNativeAd((BaseNativeAd) ad);
            } else {
                ad.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    void showNativeAd(BaseNativeAd nativeAd) {
        nativeAdFragment = new NativeAdFragment();
        // The fragment is still added when nativeAd is null, just without ad data.
        if (nativeAd != null) {
            nativeAdFragment.setAdData(exitPlacement, nativeAd);
        }

        nativeAdFragment.setVisibilityListener(new NativeAdFragment.VisibilityListener() {
            @Override
            public void onVisibilityChanged(int visible) {
                if (visible == View.GONE) {
                    setResult(12);
                    finish();
                }
            }
        });

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_native_ad, nativeAdFragment, "native_ad")
                .commit();
    }
}
