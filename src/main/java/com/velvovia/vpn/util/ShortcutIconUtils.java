/*
 * Composes a launcher-sized shortcut bitmap from the icons of up to four installed apps, laid out
 * in a 2x2 grid over a background with an overlay on top. When none of the apps yields an icon, it
 * draws a centred add icon instead. Drawables become bitmaps at their intrinsic size and are then
 * rescaled. scaleBitmap recycles its input, so a bitmap passed to it must not be used afterwards.
 */
package com.velvovia.vpn.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import free.vpn.unblock.proxy.hinduvpn.R;

import com.velvovia.vpn.apps.AppItem;

import java.util.ArrayList;
import java.util.List;

public class ShortcutIconUtils {
    static DiskCacheStrategy diskCacheStrategy = DiskCacheStrategy.SOURCE;

    public static Bitmap drawableToBitmap(Drawable drawable) {//drawable 转换成bitmap
        int width = drawable.getIntrinsicWidth();   // 取drawable的长宽
        int height = drawable.getIntrinsicHeight();
        // Non-opaque drawables get ARGB_8888 to keep their alpha; opaque ones use RGB_565, which
        // takes half the memory per pixel.
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);  // 取drawable的颜色格式
        Canvas canvas = new Canvas(bitmap);     // 建立对应bitmap的画布
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);      // 把drawable内容画到画布中
        return bitmap;
    }

    public static Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        if (origin == null) {
            return null;
        }

        int height = origin.getHeight();
        int width = origin.getWidth();
        // The x and y factors are separate, so aspect ratio is not kept: 100x50 scaled to 48x48
        // uses 0.48 and 0.96.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);// 使用后乘
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
        // The source is recycled once it is scaled, so callers must continue with the returned
        // bitmap only.
        if (origin != null && !origin.isRecycled()) {
            origin.recycle();
        }
        return newBM;
    }

    public static List<Bitmap> getShortcutIcons(Context context, List<AppItem> appItems) {
        List<Bitmap> bitmaps = new ArrayList<>();

        // Looks at the first five items only. It skips empty package names, the "VPN_APP_ADD"
        // placeholder, uninstalled packages and icons that cannot be loaded, so the list may hold
        // fewer than five bitmaps and may be empty.
        for (int i = 0; i < 5 && i < appItems.size(); i++) {
            AppItem item = appItems.get(i);
            String packageName = item.packageName;
            if (TextUtils.isEmpty(packageName) || "VPN_APP_ADD".equals(packageName)) {
                continue;
            }

            if (AppUtils.isPackageInstalled(context, packageName)) {
                PackageManager manager = context.getPackageManager();
                try {
                    Drawable drawable = manager.getApplicationIcon(packageName);
                    Bitmap bitmap = ShortcutIconUtils.drawableToBitmap(drawable);
                    bitmaps.add(bitmap);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmaps;
    }

    public static Bitmap createShortcutBitmap(Context context, List<AppItem> appItems) {
        // Only the input list is checked here; a non-empty list whose apps give no icons takes the
        // add-icon branch below.
        int needAppIconCount = appItems.size();
        if (needAppIconCount == 0) {
            return null;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int size = am.getLauncherLargeIconSize();
        int exterSpace = 16;
        int gapSpace = 2;
        // Example: for a 192 px launcher icon, (192-16-2)/2 = 87 px per small icon, leaving 8 px
        // outer margins and a 2 px gap (8+87+2+87+8 = 192).
        int smallIconSize = (size - exterSpace - gapSpace) / 2;

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        List<Bitmap> shortcutIcons = getShortcutIcons(context, appItems);

        if (shortcutIcons.size() == 0) {
            Bitmap addBitmap = drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_add));
            addBitmap = scaleBitmap(addBitmap, smallIconSize, smallIconSize);
            // Centres the add icon with integer division, e.g. (192-87)/2 = 52, and then draws the
            // overlay over it.
            canvas.drawBitmap(addBitmap, (size - smallIconSize) / 2, (size - smallIconSize) / 2, null);

            Bitmap shortcutBitmap = drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_shortcut));
            shortcutBitmap = scaleBitmap(shortcutBitmap, size, size);
            canvas.drawBitmap(shortcutBitmap, 0, 0, null);
        } else {
            // Caps the grid at four cells, although getShortcutIcons can return five icons.
            int drawableIconCount = 4;
            if (shortcutIcons.size() > drawableIconCount) {
                drawableIconCount = 4;
            } else {
                drawableIconCount = shortcutIcons.size();
            }
            // Offset of the right column and the bottom row: 87 + 8 + 2 = 97 for size 192, that is
            // the left margin plus one small icon plus the gap.
            int rightPadding = smallIconSize + exterSpace / 2 + gapSpace;

            Bitmap bgBitmap = drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_bg_shortcut));
            bgBitmap = scaleBitmap(bgBitmap, size, size);
            // The background is drawn first so the icons paint over it; ic_shortcut is drawn last
            // so it overlays everything.
            canvas.drawBitmap(bgBitmap, 0, 0, null);

            // Slots fill row by row: top-left, top-right, bottom-left, bottom-right. With two
            // icons only the top row is drawn. Scaling recycles each bitmap that came from
            // getShortcutIcons.
            if (shortcutIcons.get(0) != null)
                canvas.drawBitmap(scaleBitmap(shortcutIcons.get(0), smallIconSize, smallIconSize), exterSpace / 2, exterSpace / 2, null);
            if (drawableIconCount > 1 && shortcutIcons.get(1) != null)
                canvas.drawBitmap(scaleBitmap(shortcutIcons.get(1), smallIconSize, smallIconSize), rightPadding, exterSpace / 2, null);
            if (drawableIconCount > 2 && shortcutIcons.get(2) != null)
                canvas.drawBitmap(scaleBitmap(shortcutIcons.get(2), smallIconSize, smallIconSize), exterSpace / 2, rightPadding, null);
            if (drawableIconCount > 3 && shortcutIcons.get(3) != null)
                canvas.drawBitmap(scaleBitmap(shortcutIcons.get(3), smallIconSize, smallIconSize), rightPadding, rightPadding, null);

            Bitmap shortcutBitmap = drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_shortcut));
            shortcutBitmap = scaleBitmap(shortcutBitmap, size, size);
            canvas.drawBitmap(shortcutBitmap, 0, 0, null);
        }

        return bitmap;
    }
}
