package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google's User Messaging Platform (not rebuilt here): the app's one consent
 * information, and forms loaded for it. Listeners are called on the main looper.
 */
public class UserMessagingPlatform {
    private static ConsentInformation consentInformation;

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null) {
            consentInformation = new ConsentInformation();
        }
        return consentInformation;
    }

    /**
     * The form is built at once from the stored availability flag, with no network fetch, whereas
     * Google's SDK downloads the form's content before it reports success.
     */
    public static void loadConsentForm(Context context, final OnConsentFormLoadSuccessListener successListener,
                                       final OnConsentFormLoadFailureListener failureListener) {
        final ConsentInformation information = getConsentInformation(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (information.isConsentFormAvailable()) {
                successListener.onConsentFormLoadSuccess(new ConsentForm(information));
            } else {
                failureListener.onConsentFormLoadFailure(new FormError(FormError.ErrorCode.INVALID_OPERATION,
                        "No available form can be built."));
            }
        });
    }
}
