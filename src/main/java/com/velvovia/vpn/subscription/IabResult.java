/*
 * Pairs a billing response code with a readable message; only code 0 is success, so every negative
 * helper code and every nonzero store code is a failure.
 */
package com.velvovia.vpn.subscription;

/**
 * The outcome of a billing operation: a Play billing response code (0 is success) or one of
 * IabHelper's own negative codes, with a message that ends in the code.
 */
public class IabResult {
    private int response;
    private String message;

    public IabResult(int response, String message) {
        this.response = response;
        // Example: (7, "Unable to buy item.") gives the message "Unable to buy item. (response:
        // 7)".
        this.message = message + " (response: " + response + ")";
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
