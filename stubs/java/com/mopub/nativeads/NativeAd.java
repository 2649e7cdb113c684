package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for MoPub's NativeAd (the ad network cannot be reached here): one plain ad made from
 * the ad unit id, drawn into the ViewBinder's layout. Preparing a view logs the impression and
 * reports its clicks.
 */
public class NativeAd {
    private final String adUnitId;
    private final ViewBinder viewBinder;
    private MoPubNativeEventListener eventListener;

    NativeAd(String adUnitId, ViewBinder viewBinder) {
        this.adUnitId = adUnitId;
        this.viewBinder = viewBinder;
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
        eventListener = listener;
    }

    public boolean isDestroyed() {
        // Always false, since there is no destroy here; the SDK's ad reports true once it has been
        // destroyed.
        return false;
    }

    public View createAdView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(viewBinder.layoutId, parent, false);
    }

    public void renderAdView(View view) {
        setText(view, viewBinder.titleId, "Ad " + adUnitId);
        setText(view, viewBinder.textId, "Sponsored content of " + adUnitId);
        setText(view, viewBinder.callToActionId, "Learn more");
    }

    private static void setText(View view, int id, String text) {
        View textView = view.findViewById(id);
        if (textView instanceof TextView) {
            ((TextView) textView).setText(text);
        }
    }

    public void prepare(final View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onClick(v);
                }
            }
        });
        if (eventListener != null) {
            // The impression is reported at once here; the SDK waits until the view has been
            // visible long enough.
            eventListener.onImpression(view);
        }
    }

    public interface MoPubNativeEventListener {
        void onImpression(View view);

        void onClick(View view);
    }
}
