package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit (Crashlytics' service cannot be reached here): a part Fabric starts.
 */
public abstract class Kit {
}
