/*
 * Holds the fields a native ad shows on screen, plus the image loading that subclasses share. Each
 * download goes through ImageAgent and is tagged with the load round that was current when it
 * started. On success the bitmap is saved to a file, stored in the icon or image field and passed
 * to its ready listener. adListener.onLoaded then fires once every named image is in. The required
 * order is resetImageState, then setting iconUrl and imageUrl, then loadIconBitmap or
 * loadImageBitmap, because loadBitmap reads the URL at call time.
 */
package co.mellevel.lib.ad.native_ad;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.StatName;
import co.mellevel.lib.ad.image.ImageAgent;
import co.mellevel.lib.ad.image.ImageLoaderListener;
import co.mellevel.lib.stat.StatAgent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * A native ad: the texts, image URLs and bitmaps the screens draw themselves, and the view the
 * user taps registered with the ad's network.
 */
public abstract class BaseNativeAd extends BaseAd {
    public String adTitle;
    public String adDescription;
    public String callAction;
    public String iconUrl;
    public String imageUrl;
    public float rating;
    public Bitmap iconBitmap;
    public Bitmap imageBitmap;
    protected IconBitmapReadyListener iconBitmapReadyListener;
    protected ImageBitmapReadyListener imageBitmapReadyListener;
    /**
     * These flags are set only by a successful download in the current round and are cleared by
     * resetImageState. Together with the URLs, they decide when the ad counts as loaded.
     */
    protected boolean iconImageLoaded;
    protected boolean bigImageLoaded;
    /**
     * Grows with every reset, so an image that arrives for an earlier load is dropped.
     */
    private int mImageLoadRound;

    public abstract void registerViewForInteraction(View view);

    public abstract void registerViewForInteraction(View view, List<View> clickViews);

    public abstract void unregisterView();

    /**
     * Runs before every new load: no image is loaded, and a download still running is ignored.
     */
    protected void resetImageState() {
        iconImageLoaded = false;
        bigImageLoaded = false;
        // The counter is compared, not stored per request, so one increment voids every download
        // still pending.
        mImageLoadRound++;
    }

    /**
     * Downloads iconUrl, keeps the bitmap and saves it to filePath for the next load.
     */
    protected void loadIconBitmap(String filePath) {
        loadBitmap(iconUrl, filePath, true);
    }

    /**
     * Downloads imageUrl, keeps the bitmap and saves it to filePath for the next load.
     */
    protected void loadImageBitmap(String filePath) {
        loadBitmap(imageUrl, filePath, false);
    }

    private void loadBitmap(final String url, final String filePath, final boolean icon) {
        // The round is captured now and checked in both callbacks. If a reset happens between
        // request and reply, the reply is a no-op.
        final int round = mImageLoadRound;
        ImageAgent.loadImage(context, url, new ImageLoaderListener() {
            @Override
            public void imageLoaded(Bitmap bitmap) {
                if (round != mImageLoadRound) {
                    return;
                }
                // The file is written on the callback's thread before any field or listener
                // changes, so it exists by the time anyone hears of the bitmap.
                saveBitmap(bitmap, filePath);
                StatAgent.onEvent(context, StatName.SDK101_HOME_APP_PIC_LOAD_SUCCESS);
                if (icon) {
                    iconBitmap = bitmap;
                    iconImageLoaded = true;
                    if (iconBitmapReadyListener != null) {
                        iconBitmapReadyListener.iconBitmapReady(BaseNativeAd.this, bitmap);
                    }
                } else {
                    imageBitmap = bitmap;
                    bigImageLoaded = true;
                    if (imageBitmapReadyListener != null) {
                        imageBitmapReadyListener.imageBitmapReady(BaseNativeAd.this, bitmap);
                    }
                }
                // The ad counts as loaded once every image it names is in.
                boolean allLoaded = (TextUtils.isEmpty(iconUrl) || iconImageLoaded)
                        && (TextUtils.isEmpty(imageUrl) || bigImageLoaded);
                // Example: with an icon URL and an empty image URL, the icon's arrival alone fires
                // onLoaded. With both URLs set, onLoaded fires on whichever image arrives second.
                if (allLoaded && adListener != null) {
                    adListener.onLoaded(BaseNativeAd.this);
                }
            }

            @Override
            public void imageLoadError(Exception e) {
                if (round != mImageLoadRound) {
                    return;
                }
                // e may be null, in which case the message is only the prefix and the URL.
                String message = "image load failed: " + url + (e == null ? "" : " " + e.getMessage());
                StatAgent.onEvent(context, StatName.SDK101_HOME_APP_PIC_LOAD_ERROR, url);
                if (adListener != null) {
                    adListener.onImageLoadError(url, message);
                    // One failed image reports a failure of the whole ad load, even when the other
                    // image already arrived.
                    adListener.onAdLoadError(message);
                }
            }
        });
    }

    /**
     * A failed save only costs a download next time.
     */
    private static void saveBitmap(Bitmap bitmap, String filePath) {
        FileOutputStream out = null;
        try {
            // Any earlier file at filePath is overwritten. A missing folder makes this throw
            // FileNotFoundException, which the catch below swallows.
            out = new FileOutputStream(filePath);
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException ignored) {
        } finally {
            // close runs even when compress fails, and a failure of close is dropped as well.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
