package com.zenratra.sdk.dataacqu;

/**
 * Stand-in for the maker's EAS data agent, which is not served anywhere: the app and SDK
 * identifiers that {@link YFDataAgent#init} fills in.
 */
public class SystemProps {
    private static final SystemProps instance = new SystemProps();

    String mainAppId;
    String __store;
    public String __sdk_version;

    public static SystemProps getInstance() {
        return instance;
    }
}
