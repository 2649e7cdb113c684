/*
 * A lazily created process-wide singleton holding a list of worker threads. execute starts a
 * thread and then records it; register first drops threads that have finished, so the list holds
 * only threads that were alive at the last call plus the new one. Nothing here joins, interrupts
 * or waits for them.
 */
package com.velvovia.vpn.subscription.c;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Starts and keeps track of the billing screens' worker threads (charging purchases, checking
 * accounts).
 */
public class AccountListenerRegistry {
    private static AccountListenerRegistry instance;

    private final List<Thread> threads = new ArrayList<Thread>();

    /**
     * Synchronized so that racing first calls share one instance.
     */
    public static synchronized AccountListenerRegistry getInstance() {
        if (instance == null) {
            instance = new AccountListenerRegistry();
        }
        return instance;
    }

    /**
     * Calls the thread's own start() on the calling thread: the charge thread's start() decides
     * whether it runs at all and shows its progress dialog, which an executor would skip.
     */
    public void execute(Thread thread) {
        thread.start();
        register(thread);
    }

    /**
     * Keeps a thread that has already been started; finished ones are dropped.
     */
    public synchronized void register(Thread thread) {
        for (Iterator<Thread> it = threads.iterator(); it.hasNext(); ) {
            if (!it.next().isAlive()) {
                it.remove();
            }
        }
        threads.add(thread);
    }
}
