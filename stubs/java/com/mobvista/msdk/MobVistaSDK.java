package com.mobvista.msdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Mobvista SDK (the ad network cannot be reached here): it keeps its app id and
 * key and the app-wall preload asked of it; nothing is fetched.
 */
public class MobVistaSDK {
    private Map<String, String> config;
    private Map<String, Object> preloadRequest;

    public Map<String, String> getMVConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    public void init(Map<String, String> config, Context context) {
        this.config = config;
    }

    public void preload(Map<String, Object> request) {
        preloadRequest = request;
    }
}
