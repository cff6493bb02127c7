package com.zenratra.sdk.cconfig.listener;

public interface ConfigStatusChangedListener {
    /** A new config was fetched and stored; it is not active yet. */
    void onFetchComplete();

    /** The stored config is now the active one. */
    void onActiveComplete();
}
