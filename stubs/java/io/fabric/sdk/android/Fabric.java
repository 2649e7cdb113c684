package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric (Crashlytics' service cannot be reached here): with() keeps the kits it is
 * given; nothing is reported.
 */
public class Fabric {
    private static Kit[] sKits;

    public static void with(Context context, Kit... kits) {
        sKits = kits;
    }
}
