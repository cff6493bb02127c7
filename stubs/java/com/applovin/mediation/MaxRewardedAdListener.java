package com.applovin.mediation;

/** Stand-in for AppLovin MAX (an ad service, not rebuilt here): what a rewarded ad reports. */
public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
