package com.applovin.mediation;

/** Stand-in for AppLovin MAX (an ad service, not rebuilt here): what a full-screen ad reports. */
public interface MaxAdListener {
    void onAdLoaded(MaxAd ad);

    void onAdLoadFailed(String adUnitId, MaxError error);

    void onAdDisplayed(MaxAd ad);

    void onAdDisplayFailed(MaxAd ad, MaxError error);

    void onAdHidden(MaxAd ad);

    void onAdClicked(MaxAd ad);
}
