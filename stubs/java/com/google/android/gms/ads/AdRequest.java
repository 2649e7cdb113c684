package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdRequest (the ad network cannot be reached here): a request
 * carries nothing.
 */
public class AdRequest {
    /**
     * The error code Google Mobile Ads reports when it has no ad for the unit.
     */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
