package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AppLovin SDK (an ad service, not rebuilt here). Initialising needs a non-blank
 * SDK key; the listener is called on the main looper.
 */
public class AppLovinSdk {
    private static AppLovinSdk instance;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public void initialize(AppLovinSdkInitializationConfiguration configuration, final SdkInitializationListener listener) {
        String sdkKey = configuration.getSdkKey();
        if (sdkKey == null || sdkKey.trim().length() == 0) {
            throw new IllegalArgumentException("No SDK key given");
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration()));
    }
}
