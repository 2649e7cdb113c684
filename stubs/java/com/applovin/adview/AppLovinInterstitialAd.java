package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

/**
 * Stand-in for AppLovin's AppLovinInterstitialAd (the ad network cannot be reached here). Its
 * dialog's showAndRender reports the ad displayed and then hidden.
 */
public class AppLovinInterstitialAd {

    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAdDialog() {
            private AppLovinAdDisplayListener displayListener;

            @Override
            public void setAdClickListener(AppLovinAdClickListener listener) {
            }

            @Override
            public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
                displayListener = listener;
            }

            @Override
            public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) {
            }

            // adHidden follows adDisplayed at once, and the click and video listeners are dropped;
            // AppLovin shows the ad full screen and calls adHidden only when it is closed.
            @Override
            public void showAndRender(AppLovinAd ad, String placement) {
                if (displayListener != null) {
                    displayListener.adDisplayed(ad);
                    displayListener.adHidden(ad);
                }
            }
        };
    }
}
