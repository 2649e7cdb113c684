/*
 * Runs background tasks on one shared thread pool, created lazily on the first getInstance call.
 */
package com.velvovia.vpn.serverlist;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
    private static TaskExecutor instance;
    private final ExecutorService executor;

    private TaskExecutor() {
        // Ten fixed threads share an unbounded queue, so extra tasks wait instead of being
        // rejected; because core and maximum size are equal and core threads don't time out, the
        // keep-alive never applies.
        executor = new ThreadPoolExecutor(10, 10, 30000, TimeUnit.MICROSECONDS, new LinkedBlockingQueue());
    }

    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
