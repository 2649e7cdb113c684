package com.velvovia.vpn.diagnose;

public interface ProbeListener {

    /**
     * Connection is open and reading of the response body begins
     */
    void onStart();

    /**
     * Receives the URL string of the probe that failed.
     */
    void onFailure(String url);

}
