/*
 * Debug logging under the remote config tag; a null message logs as null.
 */
package com.zenratra.sdk.cconfig.utils;

import android.util.Log;

public class YLog {
    private static final String TAG = "YFRemoteConfig";

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
