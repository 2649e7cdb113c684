// Stand-in for Google Play services' Task (play-services-tasks): a finished result, successful or
// not, whose completion listeners run on the main thread as the real ones do.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * This class can be built directly and holds no result or exception; the Play services Task is
 * abstract.
 */
public class Task<TResult> {
    private final boolean mSuccessful;

    /**
     * A task that has already ended, with the given outcome.
     */
    public Task(boolean successful) {
        mSuccessful = successful;
    }

    public boolean isSuccessful() {
        return mSuccessful;
    }

    /**
     * The task has ended already, so the listener is posted to the main thread straight away.
     */
    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
