/*
 * Static helpers that load images through Glide, either handing a decoded Bitmap to an
 * ImageLoaderListener or binding a centre-cropped bitmap into an ImageView with a placeholder. The
 * public overloads only pick a RequestManager and defaults, then pass everything to two private
 * methods that build the request. Most overloads bind the request to the application context
 * rather than the activity, so the load is not tied to that screen's lifecycle. Only the Fragment
 * overload binds to the fragment itself. Disk caching is off unless a strategy is passed.
 */
package co.mellevel.lib.ad.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import co.mellevel.lib.ad.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

public class ImageAgent {

    public static void loadImage(FragmentActivity activity, String url, ImageLoaderListener listener) {
        loadImage(Glide.with(activity.getApplicationContext()), url, listener);
    }

    public static void loadImage(Activity activity, String url, ImageLoaderListener listener) {
        loadImage(Glide.with(activity.getApplicationContext()), url, listener);
    }

    public static void loadImage(Context context, String url, ImageLoaderListener listener) {
        loadImage(Glide.with(context.getApplicationContext()), url, listener);
    }

    /**
     * asBitmap decodes the result to a Bitmap, and the SimpleTarget receives it without any view.
     * A null listener is allowed and simply drops both success and failure.
     */
    private static void loadImage(RequestManager requestManager, String url, final ImageLoaderListener listener) {
        requestManager
                .load(url)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        if (listener != null) {
                            listener.imageLoaded(resource);
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // The base target's failure hook still runs before the listener is told of
                        // the error.
                        super.onLoadFailed(e, errorDrawable);
                        if (listener != null) {
                            listener.imageLoadError(e);
                        }
                    }
                });
    }


    public static void displayImage(Fragment fragment, String url, ImageView imageView, int holderResId) {
        // Binding to the fragment lets Glide tie the request to that fragment's lifecycle, unlike
        // the context-based overloads.
        displayImage(Glide.with(fragment), url, imageView, holderResId);
    }

    public static void displayImage(FragmentActivity activity, String url, ImageView imageView, int holderResId) {
        displayImage(Glide.with(activity.getApplicationContext()), url, imageView, holderResId);
    }

    public static void displayImage(Activity activity, String url, ImageView imageView, int holderResId) {
        displayImage(Glide.with(activity.getApplicationContext()), url, imageView, holderResId);
    }

    public static void displayImage(Context context, String url, ImageView imageView, int holderResId) {
        displayImage(Glide.with(context.getApplicationContext()), url, imageView, holderResId);
    }

    public static void displayImageResult(Context context, String url, ImageView imageView) {
        // RESULT stores the transformed, centre-cropped output on disk, so a repeat load of the
        // same URL at the same size can skip download and decode. The default ad image is the
        // placeholder.
        displayImage(Glide.with(context.getApplicationContext()), url, imageView, R.drawable.native_ad_default_image, DiskCacheStrategy.RESULT);
    }

    public static void displayImage(Context context, String url, ImageView imageView) {
        // NONE skips the disk cache, so each call fetches the URL again unless Glide's memory
        // cache already holds it.
        displayImage(Glide.with(context.getApplicationContext()), url, imageView, R.drawable.native_ad_default_image, DiskCacheStrategy.NONE);
    }

    public static void displayImage(Context context, String url, ImageView imageView, DiskCacheStrategy strategy) {
        displayImage(Glide.with(context.getApplicationContext()), url, imageView, R.drawable.native_ad_default_image, strategy);
    }

    public static void displayImage(Context context, String url, ImageView imageView, int placeholderResId, DiskCacheStrategy strategy) {
        displayImage(Glide.with(context.getApplicationContext()), url, imageView, placeholderResId, strategy);
    }

    /**
     * Overloads without a strategy default to DiskCacheStrategy.NONE.
     */
    private static void displayImage(RequestManager requestManager, String url, ImageView imageView, int holderResId) {
        displayImage(requestManager, url, imageView, holderResId, DiskCacheStrategy.NONE);
    }

    private static void displayImage(RequestManager requestManager, String url, ImageView imageView, int holderResId, DiskCacheStrategy strategy) {
        // placeholder shows holderResId while loading, and centerCrop scales the bitmap to fill
        // the view, trimming whatever overflows.
        requestManager
                .load(url)
                .asBitmap()
                .diskCacheStrategy(strategy)
                .placeholder(holderResId)
                .centerCrop()
                .into(imageView);
    }

    public static void displayGif(Context context, int gifResId, ImageView imageView) {
        // Loads a bundled animated resource by ID; Integer.valueOf selects Glide's resource-ID
        // load path instead of a string URL. This method uses the given context directly, not its
        // application context.
        Glide.with(context)
                .load(Integer.valueOf(gifResId))
                .asGif()
                .into(imageView);
    }

}
