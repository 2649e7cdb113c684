/*
 * A lazily created singleton holding two values in memory only, so both reset when the process
 * ends. Both setters are synchronized on the instance, so writes from different threads do not
 * overlap.
 */
package com.velvovia.vpn.subscription.c;

/**
 * Remembers, for this process, whether charging purchases to the user has to be retried and when
 * the servers were last checked after a VIP change.
 */
public class LastCheckStore {
    private static LastCheckStore instance;

    private boolean needRetry;
    private long lastCheckTime;

    public static synchronized LastCheckStore getInstance() {
        if (instance == null) {
            instance = new LastCheckStore();
        }
        return instance;
    }

    public synchronized void setNeedRetry(boolean needRetry) {
        this.needRetry = needRetry;
    }

    public synchronized void setLastCheckTime(long lastCheckTime) {
        this.lastCheckTime = lastCheckTime;
    }
}
