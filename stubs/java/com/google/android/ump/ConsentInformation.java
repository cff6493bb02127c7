package com.google.android.ump;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google's User Messaging Platform (not rebuilt here): the user's consent status. A
 * request works the status out from itself: with the debug geography EEA consent is required and a
 * form is available (until the user has given consent); anywhere else, or for a user under the age
 * of consent, it is not required and there is no form. As with the real SDK, a request fails when
 * the app's manifest names no AdMob application id. Listeners are called on the main looper.
 */
public class ConsentInformation {
    static final String APPLICATION_ID = "com.google.android.gms.ads.APPLICATION_ID";

    public static class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    int consentStatus = ConsentStatus.UNKNOWN;
    boolean formAvailable;

    public void requestConsentInfoUpdate(final Activity activity, final ConsentRequestParameters params,
                                         final OnConsentInfoUpdateSuccessListener successListener,
                                         final OnConsentInfoUpdateFailureListener failureListener) {
        mainHandler.post(() -> {
            if (!hasApplicationId(activity)) {
                failureListener.onConsentInfoUpdateFailure(new FormError(FormError.ErrorCode.INTERNAL_ERROR,
                        "Publisher misconfiguration: no " + APPLICATION_ID + " in the manifest"));
                return;
            }
            boolean inEea = params.debugSettings != null
                    && params.debugSettings.debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
            formAvailable = inEea && !params.tagForUnderAgeOfConsent;
            if (!formAvailable) {
                consentStatus = ConsentStatus.NOT_REQUIRED;
            } else if (consentStatus != ConsentStatus.OBTAINED) {
                consentStatus = ConsentStatus.REQUIRED;
            }
            successListener.onConsentInfoUpdateSuccess();
        });
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    public boolean isConsentFormAvailable() {
        return formAvailable;
    }

    private static boolean hasApplicationId(Activity activity) {
        try {
            Bundle metaData = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null && metaData.getString(APPLICATION_ID) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
