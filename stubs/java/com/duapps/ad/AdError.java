package com.duapps.ad;

/**
 * Stand-in for the DU ad SDK's AdError (the ad network cannot be reached here).
 */
public class AdError {
    public static final AdError NO_FILL_ERROR = new AdError(1001, "no fill");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
