package com.zenratra.sdk.cconfig.listener;

public interface OptConfigChangedListener {
    /** A new version of the operation parameters was downloaded and stored. */
    void onActiveComplete();
}
