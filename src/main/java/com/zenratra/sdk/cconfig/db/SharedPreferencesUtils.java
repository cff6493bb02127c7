/*
 * Opens the config's private preferences file by a fixed name, so every caller reads and writes
 * the same file.
 */
package com.zenratra.sdk.cconfig.db;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
    private static final String PREFS_NAME = "cconfig_sp";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
