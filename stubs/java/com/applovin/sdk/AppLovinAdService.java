package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for AppLovin's AppLovinAdService (the ad network cannot be reached here). Each load
 * answers adReceived on the main thread with one plain ad of the asked size.
 */
public class AppLovinAdService {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void loadNextAd(final AppLovinAdSize size, final AppLovinAdLoadListener listener) {
        // Every load succeeds here; AppLovin fetches the ad over the network and may call
        // failedToReceiveAd instead.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.adReceived(new AppLovinAd() {
                    @Override
                    public AppLovinAdSize getSize() {
                        return size;
                    }
                });
            }
        });
    }
}
