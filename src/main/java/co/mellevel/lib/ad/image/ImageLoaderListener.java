/*
 * Callback for ImageAgent bitmap loads: one success, one failure.
 */
package co.mellevel.lib.ad.image;

import android.graphics.Bitmap;

public interface ImageLoaderListener {

    void imageLoaded(Bitmap bitmap);

    void imageLoadError(java.lang.Exception e);
}
