/*
 * Logs under one tag at debug, info or error level; String.valueOf turns a null message into the
 * text null.
 */
package com.zenratra.sdk.cconfig.abtest.utils;

import android.util.Log;

public class ABLog {
    private static final String TAG = "YFABTest";

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void i(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
