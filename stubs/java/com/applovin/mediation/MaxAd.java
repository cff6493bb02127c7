package com.applovin.mediation;

/** Stand-in for AppLovin MAX (an ad service, not rebuilt here): one loaded ad. */
public interface MaxAd {
    String getAdUnitId();

    MaxAdFormat getFormat();

    String getNetworkName();

    String getPlacement();

    double getRevenue();
}
