/*
 * Results depend only on the static fields and on when the main looper runs, not on any ad network
 * as with the live SDK.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for AppLovin MAX (an ad service, not rebuilt here): the part that rewarded and
 * interstitial ads share. Every callback comes on the main looper, as with the real SDK. A load
 * fills unless its unit is in {@link #noFillAdUnits}; a show reports displayed, revenue paid, the
 * reward (rewarded ads, unless {@link #closeBeforeReward}) and hidden after {@link #displayMillis},
 * or fails when the ad is not ready or the activity is finishing.
 * The public static fields are what a test or the example sets.
 */
public abstract class MaxFullscreenAd {
    public static final Set<String> noFillAdUnits = new HashSet<>();
    public static final Map<String, Double> revenues = new HashMap<>();
    public static final Map<String, String> networkNames = new HashMap<>();
    public static boolean closeBeforeReward;
    public static boolean userClicks;
    public static long displayMillis;

    private final String adUnitId;
    private final MaxAdFormat format;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;
    private boolean loading;

    MaxFullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAd() {
        loading = true;
        mainHandler.post(() -> {
            loading = false;
            if (noFillAdUnits.contains(adUnitId)) {
                listener.onAdLoadFailed(adUnitId, new MaxError(204, "No Fill"));
                return;
            }
            String network = networkNames.get(adUnitId);
            Double revenue = revenues.get(adUnitId);
            // A unit with no entry reports network AppLovin and revenue 0, fixed values that a
            // live SDK takes from the served ad.
            loadedAd = new LoadedAd(adUnitId, format, network == null ? "AppLovin" : network, revenue == null ? 0 : revenue);
            listener.onAdLoaded(loadedAd);
        });
    }

    public void showAd(Activity activity) {
        final MaxAd ad = loadedAd;
        loadedAd = null;
        if (ad == null || activity == null || activity.isFinishing()) {
            mainHandler.post(() -> listener.onAdDisplayFailed(ad, new MaxError(-23, "Cannot show ad")));
            return;
        }
        mainHandler.post(() -> {
            listener.onAdDisplayed(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
            if (userClicks) listener.onAdClicked(ad);
        });
        mainHandler.postDelayed(() -> {
            if (listener instanceof MaxRewardedAdListener && format == MaxAdFormat.REWARDED && !closeBeforeReward) {
                ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward() {
                });
            }
            listener.onAdHidden(ad);
        }, displayMillis);
    }

    private static final class LoadedAd implements MaxAd {
        private final String adUnitId;
        private final MaxAdFormat format;
        private final String networkName;
        private final double revenue;

        LoadedAd(String adUnitId, MaxAdFormat format, String networkName, double revenue) {
            this.adUnitId = adUnitId;
            this.format = format;
            this.networkName = networkName;
            this.revenue = revenue;
        }

        @Override
        public String getAdUnitId() {
            return adUnitId;
        }

        @Override
        public MaxAdFormat getFormat() {
            return format;
        }

        @Override
        public String getNetworkName() {
            return networkName;
        }

        @Override
        public String getPlacement() {
            // Placement is always null here, while the SDK reports the placement an ad was shown
            // with.
            return null;
        }

        @Override
        public double getRevenue() {
            return revenue;
        }
    }
}
