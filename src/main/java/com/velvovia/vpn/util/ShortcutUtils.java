/*
 * Manages home-screen shortcuts through the launcher's INSTALL_SHORTCUT and UNINSTALL_SHORTCUT
 * broadcasts, identifying each shortcut by its title plus the launch intent from
 * createLaunchIntent. shortcutExists checks the launcher's favorites table through the content
 * provider whose URI getFavoritesUri builds. updateShortcut ties these together: it removes a
 * matching shortcut, pauses, then adds a shortcut only if no match remains.
 */
package com.velvovia.vpn.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.velvovia.vpn.app.AppContext;

import com.velvovia.vpn.apps.VpnConfig;

public class ShortcutUtils {
    // 添加快捷方式
    public static void addShortcut(Context context, Bitmap bitmap, String shortcutName,
                                   Class<?> homeCls, boolean duplicate) {
        // The "duplicate" extra tells the launcher whether a second shortcut with the same title
        // may be created. The broadcast returns no result, and exceptions are only printed.
        try {
            //创建添加快捷方式的广播intent
            Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

            //快捷方式是否允许重复创建
            intent.putExtra("duplicate", duplicate);
            //设置快捷方式的标题
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
            // 快捷方式的图标
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);

            //快捷方式的启动intent
            Intent shortCutIntent = createLaunchIntent(context, homeCls);

            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortCutIntent);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The title and launch intent must equal those used when adding, which is why both methods
     * build the intent with createLaunchIntent.
     */
    public static void removeShortcut(Context context, String shortcutName, Class<?> homeCls) {
        try {
            Intent intent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");

            //快捷方式的标题
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
            intent.putExtra("duplicate", false);

            //快捷方式的启动intent
            Intent shortCutIntent = createLaunchIntent(context, homeCls);
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortCutIntent);

            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新快捷方式
     */
    public static void updateShortcut(Context context, Bitmap bitmap, String shortcutName,
                                      Class<?> homeCls, boolean duplicate) {
        // 如果快捷方式存在，则删除
        if (shortcutExists(context, shortcutName, createLaunchIntent(context, homeCls))) {
            removeShortcut(context, shortcutName, homeCls);
        }

        try {
            // sendBroadcast returns before the launcher acts, so the 100 ms pause gives the
            // removal time to land. If it has not landed, the second check still finds the
            // shortcut and no new one is added.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        //查询是否已经存在
        if (!shortcutExists(context, shortcutName, createLaunchIntent(context, homeCls))) {
            addShortcut(context, bitmap, shortcutName, homeCls, duplicate);
        }
    }

    //快捷方式的启动intent
    public static Intent createLaunchIntent(Context context, Class<?> cls) {
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launchIntent.addCategory(Intent.ACTION_CREATE_SHORTCUT);
        launchIntent.setClass(context, cls);
        return launchIntent;
    }

    //查询是否有指定快捷方式
    public static boolean shortcutExists(Context context, String shortcutName, Intent intent) {
        boolean isInstallShortcut = false;
        final ContentResolver cr = context.getContentResolver();
        Cursor c = null;
        try {
            // Matches the title and the intent's toUri(0) text against the launcher's stored
            // "intent" column. A missing provider or a denied permission throws, which is caught
            // and gives false.
            c = cr.query(getFavoritesUri(context),
                    new String[]{"title", "intent"}, "title=?  and intent=?",
                    new String[]{shortcutName, intent.toUri(0)}, null);
            if (c != null && c.getCount() > 0) {
                isInstallShortcut = true;
            }
            if (c != null && !c.isClosed()) {
                c.close();
                c = null;
            }
            return isInstallShortcut;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return false;
    }

    //获取桌面快捷方式表(favorites)的Uri
    private static Uri getFavoritesUri(Context context) {
        StringBuilder uriStrBuilder = new StringBuilder();
        String authority = LauncherUtils.getLauncherPackage(context);
        if (TextUtils.isEmpty(authority)) {
            String permission = LauncherUtils.getDefaultHomePackage(context) + ".permission.READ_SETTINGS";
            authority = LauncherUtils.findProviderAuthority(context, permission);
            if (TextUtils.isEmpty(authority)) {
                authority = AppContext.getAppPrefs().getString(VpnConfig.authorityKey, "");
            }
        } else {
            AppContext.getAppPrefs().edit().putString(VpnConfig.authorityKey, authority).apply();
        }

        uriStrBuilder.append("content://");
        if (TextUtils.isEmpty(authority)) {
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion < Build.VERSION_CODES.FROYO) {
                uriStrBuilder.append("com.android.launcher.settings");
            } else if (sdkVersion < Build.VERSION_CODES.KITKAT) {
                uriStrBuilder.append("com.android.launcher2.settings");
            } else {
                uriStrBuilder.append("com.android.launcher3.settings");
            }
        } else {
            uriStrBuilder.append(authority);
        }
        uriStrBuilder.append("/favorites?notify=true");
        return Uri.parse(uriStrBuilder.toString());
    }
}
