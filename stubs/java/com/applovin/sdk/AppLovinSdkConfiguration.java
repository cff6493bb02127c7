package com.applovin.sdk;

/** Stand-in for the AppLovin SDK (an ad service, not rebuilt here): the configuration after init. */
public class AppLovinSdkConfiguration {
    public enum ConsentDialogState { UNKNOWN, APPLIES, DOES_NOT_APPLY }

    /** The stand-in knows no user's region, so whether a consent dialog applies stays unknown. */
    public ConsentDialogState getConsentDialogState() {
        return ConsentDialogState.UNKNOWN;
    }
}
