package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google's User Messaging Platform (not rebuilt here): a loaded consent form. Showing
 * it stands for the user giving consent, which the status then keeps.
 */
public class ConsentForm {
    private final ConsentInformation consentInformation;

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    ConsentForm(ConsentInformation consentInformation) {
        this.consentInformation = consentInformation;
    }

    public void show(Activity activity, final OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            consentInformation.consentStatus = ConsentInformation.ConsentStatus.OBTAINED;
            listener.onConsentFormDismissed(null);
        });
    }
}
