/*
 * Gives the inherited AdMob native ad a fixed on-screen size. The stored dp width and height are
 * turned into pixels with the current display metrics each time the layout params are requested.
 */
package co.mellevel.lib.ad.native_ad;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;

/**
 * AdMob native ad of a fixed size in dp (the config's "width" and "height"). It loads and draws
 * like the advanced native ad; only the size of its ad view differs.
 */
public class AdmobNativeAd extends AdmobAdvancedNativeAd {
    private final int adWidth;
    private final int adHeight;

    public AdmobNativeAd(Context context, String adId, int adWidth, int adHeight) {
        super(context, adId);
        this.adWidth = adWidth;
        this.adHeight = adHeight;
    }

    @Override
    public String getPlatform() {
        return "native_admob";
    }

    @Override
    protected ViewGroup.LayoutParams getAdViewLayoutParams() {
        return new ViewGroup.LayoutParams(dp(adWidth), dp(adHeight));
    }

    private int dp(int value) {
        // applyDimension multiplies by the screen density, so 300 dp at a density of 2.0 gives 600
        // px. The cast to int drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    @Override
    protected AdmobAdvancedNativeAd newInstance() {
        // The new instance keeps the same ad id and size, so a reloaded ad is drawn at the same
        // dimensions.
        return new AdmobNativeAd(context, getAdId(), adWidth, adHeight);
    }
}
