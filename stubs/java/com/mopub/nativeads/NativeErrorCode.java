package com.mopub.nativeads;

/**
 * Stand-in for MoPub's NativeErrorCode (the ad network cannot be reached here).
 */
public enum NativeErrorCode {
    /**
     * Only this code exists here; the SDK's enum has many more.
     */
    NETWORK_NO_FILL
}
