/*
 * Callback handing over a native ad together with its large image bitmap.
 */
package co.mellevel.lib.ad.native_ad;

import android.graphics.Bitmap;

public interface ImageBitmapReadyListener {
    void imageBitmapReady(BaseNativeAd baseAd, Bitmap bitmap);
}
