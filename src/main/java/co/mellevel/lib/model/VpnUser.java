/*
 * isVip joins two sources. isSubUser checks the VipInfo expiry against the clock. getRemainSeconds
 * subtracts the seconds since updateRemain from the stored count. Either one being positive makes
 * the user VIP, so the answer can change over time without any new data.
 */
package co.mellevel.lib.model;

/**
 * The user as the API server describes it. Its VIP state is computed only from what the server
 * sent: a paid period (VipInfo) that has not expired, or remaining VIP time from the remains or
 * bonus answer, counted down since it arrived.
 */
public class VpnUser {
    // "uid" and "token" of the activation answer, sent back with every request
    public String mVpnId;
    public String userToken;
    // "user_id", 0 until the server assigns one
    public long mRealId;
    private long remainBytes;
    private long remainSeconds;
    // local time (ms) when remainSeconds arrived
    private long remainUpdateTime;
    private VipInfo vipInfo;

    public boolean isVip() {
        return isSubUser() || getRemainSeconds() > 0;
    }

    /**
     * True while a paid or trial subscription the server reported has not expired.
     */
    public boolean isSubUser() {
        return vipInfo != null && vipInfo.getExpireTime() > System.currentTimeMillis();
    }

    public void setVipInfo(VipInfo vipInfo) {
        this.vipInfo = vipInfo;
    }

    public VipInfo getVipInfo() {
        return vipInfo;
    }

    public void updateRemain(long remainBytes, long remainSeconds) {
        this.remainBytes = remainBytes;
        this.remainSeconds = remainSeconds;
        // Taken from the device clock, so changing the device time shifts the countdown.
        this.remainUpdateTime = System.currentTimeMillis();
    }

    public long getRemainSeconds() {
        // E.g. 600 s received 250.7 s ago gives 600 - 250 = 350; the integer division drops the
        // part second.
        long left = remainSeconds - (System.currentTimeMillis() - remainUpdateTime) / 1000;
        // Clamped at 0, so an old value never counts as negative time.
        return left > 0 ? left : 0;
    }
}
