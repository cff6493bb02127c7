package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for AppLovin MAX (an ad service, not rebuilt here): a rewarded ad unit, one per id. */
public class MaxRewardedAd extends MaxFullscreenAd {
    public static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId, MaxAdFormat.REWARDED);
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd ad = instances.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId);
            instances.put(adUnitId, ad);
        }
        return ad;
    }
}
