package com.zenratra.sdk.cconfig.listener;

public interface ABTestConfigChangedListener {
    /** New experiments were fetched and cached. */
    void onActiveComplete();
}
