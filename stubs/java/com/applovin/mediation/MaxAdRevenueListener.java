package com.applovin.mediation;

/** Stand-in for AppLovin MAX (an ad service, not rebuilt here): revenue of a shown ad. */
public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
