package com.duapps.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the DU ad SDK's DuNativeAd (the ad network cannot be reached here). A load with a
 * positive placement id answers onAdLoaded on the main thread with one plain ad made from that id
 * (its images point at this machine), otherwise onError. Registered views report their clicks.
 */
public class DuNativeAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int pid;
    private DuAdListener listener;
    private boolean loaded;
    private final List<View> clickViews = new ArrayList<>();

    public DuNativeAd(Context context, int pid, int cacheSize) {
        this.pid = pid;
    }

    public void setMobulaAdListener(DuAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Whether the ad fills depends only on a positive pid here, with no network
                // request, unlike the real SDK, which fetches its ads from its servers.
                loaded = pid > 0;
                if (listener == null) {
                    return;
                }
                if (loaded) {
                    listener.onAdLoaded(DuNativeAd.this);
                } else {
                    listener.onError(DuNativeAd.this, AdError.NO_FILL_ERROR);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void registerViewForInteraction(View view) {
        registerViewForInteraction(view, Collections.singletonList(view));
    }

    public void registerViewForInteraction(View view, List<View> views) {
        unregisterView();
        for (View clickView : views) {
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(DuNativeAd.this);
                    }
                }
            });
            clickViews.add(clickView);
        }
    }

    public void unregisterView() {
        for (View clickView : clickViews) {
            clickView.setOnClickListener(null);
        }
        clickViews.clear();
    }

    public String getTitle() {
        return "Ad " + pid;
    }

    public String getShortDesc() {
        return "Sponsored app of placement " + pid;
    }

    public String getCallToAction() {
        return "Install";
    }

    public String getIconUrl() {
        return "http://127.0.0.1/ads/" + pid + "/icon.png";
    }

    public String getImageUrl() {
        return "http://127.0.0.1/ads/" + pid + "/image.png";
    }

    public float getRatings() {
        // A fixed rating here, where the real SDK gives the loaded ad's own rating.
        return 4.0f;
    }

    public int getInctRank() {
        return 0;
    }
}
