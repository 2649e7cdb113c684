/*
 * Looks up launcher-related details through the PackageManager. It finds the package that handles
 * the HOME intent, and the authority of the first content provider whose permissions contain a
 * given string. The launcher lookup is cached in a static field.
 */
package com.velvovia.vpn.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.List;

public final class LauncherUtils {

  /**
   * Holds a provider authority, not a package name. An empty result is not cached, so each later
   * call rescans all installed packages until a match is found.
   */
  private static String launcherPackage = null;

  public static String getDefaultHomePackage(Context context) {
    String packageName = "";
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_HOME);
    ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
    if (resolveInfo != null && resolveInfo.activityInfo != null) {
      // With no default home set, the resolver returns the system chooser, whose package is
      // "android"; that case is reported as "".
      packageName = resolveInfo.activityInfo.packageName.equals("android") ? "" : resolveInfo.activityInfo.packageName;
    }

    return packageName;
  }

  public static String getLauncherPackage(Context context) {
    if (TextUtils.isEmpty(launcherPackage)) {
      launcherPackage = findProviderAuthority(context, "android.launcher");
    }

    return launcherPackage;
  }

  public static String findProviderAuthority(Context context, String permission) {
    if (TextUtils.isEmpty(permission)) {
      return "";
    }

    String authority = "";

    try {
      final PackageManager packageManager = context.getPackageManager();
      final List<PackageInfo> packageList = packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS);
      if (packageList == null) {
        return authority;
      }

      for (PackageInfo packageInfo : packageList) {
        final ProviderInfo[] providers = packageInfo.providers;
        if (providers == null) {
          continue;
        }

        for (ProviderInfo provider : providers) {
          // A provider lacking either permission is skipped, even if the other permission would
          // match.
          if (provider.readPermission == null || provider.writePermission == null) {
            continue;
          }
          // This is a substring match, so "android.launcher" matches
          // "com.android.launcher.permission.READ_SETTINGS". The first match in package-list order
          // wins.
          if (provider.readPermission.contains(permission) || provider.writePermission.contains(permission)) {
            authority = provider.authority;
            return authority;
          }
        }
      }
    } catch (Exception e) {
      // Any exception ends the scan, and the method returns "".
      e.printStackTrace();
    }

    return authority;
  }
}
