package com.zenratra.utils;

import android.util.Log;

/** Logs of the maker's SDK parts; a null message is logged as "null". */
public class LogUtils {
    private static final String TAG = "Zenratra";

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
