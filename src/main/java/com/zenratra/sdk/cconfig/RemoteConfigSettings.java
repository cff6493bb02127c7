package com.zenratra.sdk.cconfig;

/** With auto update on, a fetched config becomes active at once; off, it waits for activeFetchConfig. */
public class RemoteConfigSettings {
    private final boolean autoUpdateModeEnabled;

    public RemoteConfigSettings(boolean autoUpdateModeEnabled) {
        this.autoUpdateModeEnabled = autoUpdateModeEnabled;
    }

    public boolean isAutoUpdateModeEnabled() {
        return autoUpdateModeEnabled;
    }
}
