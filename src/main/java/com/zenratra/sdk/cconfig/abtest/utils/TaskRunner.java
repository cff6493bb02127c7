/*
 * Starts one background HandlerThread on first call and returns a Handler on its looper; the lock
 * stops concurrent first calls from starting two.
 */
package com.zenratra.sdk.cconfig.abtest.utils;

import android.os.Handler;
import android.os.HandlerThread;

/** The A/B tests' background thread. */
public class TaskRunner {
    private static Handler backHandler;

    public static synchronized Handler getBackHandler() {
        if (backHandler == null) {
            HandlerThread thread = new HandlerThread("YFABTestTask");
            thread.start();
            backHandler = new Handler(thread.getLooper());
        }
        return backHandler;
    }
}
