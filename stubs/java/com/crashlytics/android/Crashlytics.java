package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics (its service cannot be reached here): the crash-report kit Fabric
 * starts; it reports nothing.
 */
public class Crashlytics extends Kit {
}
