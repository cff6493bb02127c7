package com.zenratra.core.plugin;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

/**
 * What UmpSdkAgent reports of the consent flow; the game hands in its own through
 * UmpSdkAgent.setUmpListener. onFormCallback codes are described on UmpSdkAgent.
 */
public interface UmpListener {
    void onConsentInfoUpdateSuccess();

    void onConsentInfoUpdateFailure(FormError formError);

    void onFormCallback(int code, String message);

    void onConsentFormLoadSuccess(ConsentForm consentForm);

    void onConsentFormLoadFailure(FormError formError);

    void onConsentFormDismissed(FormError formError);
}
