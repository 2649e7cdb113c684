/*
 * Reuses HomeNativeAd's loading and state but reports its own platform name. It shows the ad by
 * launching HomeAdActivity with the placement name as an extra, instead of drawing the ad itself.
 */
package co.mellevel.lib.ad.interstitial;

import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.ad.native_ad.HomeNativeAd;
import co.mellevel.lib.ad.ui.HomeAdActivity;
import co.mellevel.lib.ad.util.LogUtil;

public class HomeFullAd extends HomeNativeAd {
    private static final String TAG = "HomeFullAd";

    public HomeFullAd(Context context, String adId) {
        super(context, adId);
    }

    @Override
    public String getPlatform() {
        return "full_home";
    }

    @Override
    public boolean show() {
        if (LogUtil.isDebug()) LogUtil.d(TAG, "show()");
        Intent intent = new Intent(context, HomeAdActivity.class);
        intent.putExtra("ad_placement", getPlacementName());
        // NEW_TASK lets a non-Activity context start the activity, and SINGLE_TOP reuses it if it
        // is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
        // Returns true once the start is requested, without checking isLoaded.
        return true;
    }
}
