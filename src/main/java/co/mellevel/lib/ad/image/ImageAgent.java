package co.mellevel.lib.ad.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import co.mellevel.lib.ad.R;

import com.bumptech.glide.d.b.b_2;
import com.bumptech.glide.g.a.c;
import com.bumptech.glide.g.b.g;
import com.bumptech.glide.i_2;
import com.bumptech.glide.l;

/**
 * Static helpers around Glide. Every public overload funnels into one of the two private methods
 * below.
 */
public class ImageAgent {

    /**
     * Delivers the bitmap to the listener instead of a view. A null listener is allowed: the load
     * still runs and the result is dropped.
     */
    public static void loadImage(FragmentActivity activity, String url, ImageLoaderListener listener) {
        loadImage(i_2.b(activity.getApplicationContext()), url, listener);
    }

    public static void loadImage(Activity activity, String url, ImageLoaderListener listener) {
        loadImage(i_2.b(activity.getApplicationContext()), url, listener);
    }

    public static void loadImage(Context context, String url, ImageLoaderListener listener) {
        loadImage(i_2.b(context.getApplicationContext()), url, listener);
    }

    private static void loadImage(l requestManager, String url, final ImageLoaderListener listener) {
        requestManager
                .a(url)
                .j()
                .a(new g<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, c<? super Bitmap> glideAnimation) {
                        if (listener != null) {
                            listener.imageLoaded(resource);
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        if (listener != null) {
                            listener.imageLoadError(e);
                        }
                    }
                });
    }


    /**
     * Only this overload passes the fragment itself. Every other overload passes the application
     * context.
     */
    public static void displayImage(Fragment fragment, String url, ImageView imageView, int holderResId) {
        displayImage(i_2.a(fragment), url, imageView, holderResId);
    }

    public static void displayImage(FragmentActivity activity, String url, ImageView imageView, int holderResId) {
        displayImage(i_2.b(activity.getApplicationContext()), url, imageView, holderResId);
    }

    public static void displayImage(Activity activity, String url, ImageView imageView, int holderResId) {
        displayImage(i_2.b(activity.getApplicationContext()), url, imageView, holderResId);
    }

    public static void displayImage(Context context, String url, ImageView imageView, int holderResId) {
        displayImage(i_2.b(context.getApplicationContext()), url, imageView, holderResId);
    }

    /**
     * Differs from displayImage(Context, String, ImageView) only in strategy: RESULT here, NONE
     * there. Both use native_ad_default_image as the placeholder.
     */
    public static void displayImageResult(Context context, String url, ImageView imageView) {
        displayImage(i_2.b(context.getApplicationContext()), url, imageView, R.drawable.native_ad_default_image, b_2.RESULT);
    }

    public static void displayImage(Context context, String url, ImageView imageView) {
        displayImage(i_2.b(context.getApplicationContext()), url, imageView, R.drawable.native_ad_default_image, b_2.NONE);
    }

    public static void displayImage(Context context, String url, ImageView imageView, b_2 strategy) {
        displayImage(i_2.b(context.getApplicationContext()), url, imageView, R.drawable.native_ad_default_image, strategy);
    }

    public static void displayImage(Context context, String url, ImageView imageView, int placeholderResId, b_2 strategy) {
        displayImage(i_2.b(context.getApplicationContext()), url, imageView, placeholderResId, strategy);
    }

    /**
     * Overloads without a strategy default to b_2.NONE.
     */
    private static void displayImage(l requestManager, String url, ImageView imageView, int holderResId) {
        displayImage(requestManager, url, imageView, holderResId, b_2.NONE);
    }

    private static void displayImage(l requestManager, String url, ImageView imageView, int holderResId, b_2 strategy) {
        requestManager
                .a(url)
                .j()
                .a(strategy)
                .a(holderResId)
                .c()
                .a(imageView);
    }

    /**
     * Passes the context as given, not its application context. The resource id is boxed to
     * Integer.
     */
    public static void displayGif(Context context, int gifResId, ImageView imageView) {
        i_2.b(context)
                .a(Integer.valueOf(gifResId))
                .k()
                .a(imageView);
    }

}
