/*
 * Gson fills the private fields by their SerializedName keys, and the getters only read them. With
 * no setters, a VipInfo changes only when a new answer is parsed into a new object.
 */
package co.mellevel.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * The VIP state the API server returns, read with Gson from the buy answer and from the
 * "vip_info" object of the activation answer. Fields: user_id (long), service_type (int: 1 one
 * month, 3 twelve months, 100003/100007 trials, 2 other), expire_time (epoch ms), auto_renewing.
 */
public class VipInfo {
    @SerializedName("user_id")
    private long userId;
    @SerializedName("service_type")
    private int serviceType;
    /**
     * VpnUser compares this with System.currentTimeMillis() to decide whether the subscription is
     * still current.
     */
    @SerializedName("expire_time")
    private long expireTime;
    @SerializedName("auto_renewing")
    private boolean autoRenewing;

    public long getUserId() {
        return userId;
    }

    public int getServiceType() {
        return serviceType;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    /**
     * Lists every field under its JSON name, for logging.
     */
    @Override
    public String toString() {
        return "VipInfo{user_id=" + userId + ", service_type=" + serviceType + ", expire_time=" + expireTime
                + ", auto_renewing=" + autoRenewing + "}";
    }
}
