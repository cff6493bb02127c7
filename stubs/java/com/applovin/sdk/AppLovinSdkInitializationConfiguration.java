package com.applovin.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the AppLovin SDK (an ad service, not rebuilt here): what init is given. */
public class AppLovinSdkInitializationConfiguration {
    private final String sdkKey;
    /**
     * Only the SDK key has a getter in this stub; the mediation provider, ad unit ids and test
     * device ids are stored but cannot be read back, unlike AppLovin's class.
     */
    private final String mediationProvider;
    private final List<String> adUnitIds;
    private final List<String> testDeviceAdvertisingIds;

    private AppLovinSdkInitializationConfiguration(Builder builder) {
        sdkKey = builder.sdkKey;
        mediationProvider = builder.mediationProvider;
        adUnitIds = builder.adUnitIds;
        testDeviceAdvertisingIds = builder.testDeviceAdvertisingIds;
    }

    public static Builder builder(String sdkKey, Context context) {
        return new Builder(sdkKey);
    }

    public String getSdkKey() {
        return sdkKey;
    }

    public static class Builder {
        private final String sdkKey;
        private String mediationProvider;
        private List<String> adUnitIds = new ArrayList<>();
        private List<String> testDeviceAdvertisingIds = new ArrayList<>();

        Builder(String sdkKey) {
            this.sdkKey = sdkKey;
        }

        public Builder setMediationProvider(String mediationProvider) {
            this.mediationProvider = mediationProvider;
            return this;
        }

        public Builder setAdUnitIds(List<String> adUnitIds) {
            this.adUnitIds = new ArrayList<>(adUnitIds);
            return this;
        }

        public Builder setTestDeviceAdvertisingIds(List<String> testDeviceAdvertisingIds) {
            this.testDeviceAdvertisingIds = new ArrayList<>(testDeviceAdvertisingIds);
            return this;
        }

        public AppLovinSdkInitializationConfiguration build() {
            return new AppLovinSdkInitializationConfiguration(this);
        }
    }
}
