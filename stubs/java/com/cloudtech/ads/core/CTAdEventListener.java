package com.cloudtech.ads.core;

/**
 * Stand-in for CloudTech's ad event listener (the ad network cannot be reached here).
 */
public interface CTAdEventListener {
    void onAdviewGotAdSucceed(CTAdvanceNative ad);

    void onAdviewGotAdFail(CTAdvanceNative ad);

    void onAdviewClicked(CTAdvanceNative ad);
}
