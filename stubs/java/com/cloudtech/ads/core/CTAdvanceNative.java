package com.cloudtech.ads.core;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for CloudTech's advanced native ad view (the ad network cannot be reached here): one
 * plain ad made from the slot id, its images pointing at this machine. A registered click area
 * reports its clicks.
 */
public class CTAdvanceNative extends FrameLayout {
    private final String slotId;
    private final CTAdEventListener listener;

    public CTAdvanceNative(Context context, String slotId, CTAdEventListener listener) {
        super(context);
        this.slotId = slotId;
        this.listener = listener;
    }

    public String getTitle() {
        return "Ad " + slotId;
    }

    public String getDesc() {
        return "Sponsored content of " + slotId;
    }

    public String getButtonStr() {
        return "Open";
    }

    public String getIconUrl() {
        return "http://127.0.0.1/ads/" + Uri.encode(slotId) + "/icon.png";
    }

    public String getImageUrl() {
        return "http://127.0.0.1/ads/" + Uri.encode(slotId) + "/image.png";
    }

    public String getErrorsMsg() {
        return "no ad for slot '" + slotId + "'";
    }

    public void registeADClickArea(View view) {
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdviewClicked(CTAdvanceNative.this);
            }
        });
    }
}
