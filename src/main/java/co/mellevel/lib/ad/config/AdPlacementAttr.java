/*
 * Holds one placement's parsed settings as the config manager fills them: its name, enable flag,
 * return delay and ad list.
 */
package co.mellevel.lib.ad.config;

import co.mellevel.lib.ad.base.BaseAd;

import java.util.ArrayList;

public class AdPlacementAttr {

    /**
     * Stored by reference and null until setAds; the manager calls setAds before putting an attr
     * in its map.
     */
    private ArrayList<BaseAd> ads;
    /**
     * Starts false; the manager sets it to true when the JSON omits enable.
     */
    private boolean enable;
    private String placementName;
    private int mReturnDelayMills;

    public ArrayList<BaseAd> getAds() {
        return ads;
    }

    public void setAds(ArrayList<BaseAd> ads) {
        this.ads = ads;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getPlacementName() {
        return placementName;
    }

    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    public void setReturnDelayMills(int mills) {
        mReturnDelayMills = mills;
    }

    public int getReturnDelayMills() {
        return mReturnDelayMills;
    }

    @Override
    public String toString() {
        return "placementName:" + placementName + " / enable:" + enable + " / mReturnDelayMills: " + mReturnDelayMills + " / ads=" + ads;
    }
}
