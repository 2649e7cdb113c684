/*
 * Reports which product this build belongs to; getAppType always returns Snap, the only constant.
 */
package co.mellevel.lib.stat;

/**
 * Tells which product of the library's family this build is; this app is the Snap VPN.
 */
public class ProductTypeManager {

    public enum AppType {
        Snap
    }

    public static AppType getAppType() {
        return AppType.Snap;
    }
}
