/*
 * Callback that receives a native ad at the moment it is shown.
 */
package co.mellevel.lib.ad.base;

import co.mellevel.lib.ad.native_ad.BaseNativeAd;

public interface NativeAdShowListener {
    void nativeAdShow(BaseNativeAd baseNativeAd);
}
