package com.applovin.sdk;

import android.content.Context;

/** Stand-in for the AppLovin SDK (an ad service, not rebuilt here): the user's consent, kept. */
public class AppLovinPrivacySettings {
    private static boolean hasUserConsent;

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }

    public static boolean hasUserConsent(Context context) {
        return hasUserConsent;
    }
}
