/*
 * Holds one static CacheUtils. getStoreManager returns null until initStoreManager has run, and
 * each later init replaces the instance.
 */
package com.zenratra.sdk.cconfig.abtest.store;

import android.content.Context;

import com.zenratra.utils.CacheUtils;

/** The A/B tests' persistent store. */
public class IStoreManagerFactory {
    private static CacheUtils storeManager;

    public static void initStoreManager(Context context) {
        storeManager = CacheUtils.get(context);
    }

    public static CacheUtils getStoreManager() {
        return storeManager;
    }
}
