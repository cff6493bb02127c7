package com.galvatix.library;

import android.app.Activity;
import android.util.Log;

import com.norrivex.vegas.resort.casino.tycoon.empire.slot.BuildConfig;
import com.zenratra.sdk.dataacqu.YFDataAgent;

import org.json.JSONObject;

/**
 * Starts the EAS data agent and sends it the telemetry and ad events of the other managers. Each
 * call sends one named event whose properties are the call's arguments.
 */
public class Helper {
    private static final String TAG = "GalvaTixHelper";
    private static Helper instance;

    public static Helper Instance() {
        if (instance == null) {
            synchronized (Helper.class) {
                if (instance == null) {
                    instance = new Helper();
                }
            }
        }
        return instance;
    }

    public void init(Activity activity) {
        YFDataAgent.init(activity.getApplicationContext());
    }

    public boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    public void trackCommonTelemetryEvent(String eventName) {
        track(eventName);
    }

    public void trackEASAdLoadEvent(String adPlatform, String placementId, String sourceId, String adType,
                                    String advertiserType, String otherProps) {
        track("ad_load", "ad_platform", adPlatform, "placement_id", placementId, "source_id", sourceId,
                "ad_type", adType, "advertiser_type", advertiserType, "other_props", otherProps);
    }

    public void trackEASAdShowEvent(String adPlatform, String placementId, String sourceId, String adType,
                                    String advertiserType, int ecpm, String currency, String otherProps) {
        track("ad_show", "ad_platform", adPlatform, "placement_id", placementId, "source_id", sourceId,
                "ad_type", adType, "advertiser_type", advertiserType, "ecpm", ecpm, "currency", currency,
                "other_props", otherProps);
    }

    public void trackEASAdPlayStartEvent(String adPlatform, String placementId, String sourceId, String adType,
                                         String advertiserType, int ecpm, String currency, String otherProps) {
        track("ad_play_start", "ad_platform", adPlatform, "placement_id", placementId, "source_id", sourceId,
                "ad_type", adType, "advertiser_type", advertiserType, "ecpm", ecpm, "currency", currency,
                "other_props", otherProps);
    }

    public void trackEASAdClickEvent(String adPlatform, String placementId, String sourceId, String adType,
                                     String advertiserType, int ecpm, String currency, String otherProps) {
        track("ad_click", "ad_platform", adPlatform, "placement_id", placementId, "source_id", sourceId,
                "ad_type", adType, "advertiser_type", advertiserType, "ecpm", ecpm, "currency", currency,
                "other_props", otherProps);
    }

    public void trackEASAdPlayEndEvent(String adPlatform, String placementId, String sourceId, String adType,
                                       String advertiserType, int ecpm, String currency, int durationSeconds,
                                       boolean isComplete, String otherProps) {
        track("ad_play_end", "ad_platform", adPlatform, "placement_id", placementId, "source_id", sourceId,
                "ad_type", adType, "advertiser_type", advertiserType, "ecpm", ecpm, "currency", currency,
                "duration", durationSeconds, "is_complete", isComplete, "other_props", otherProps);
    }

    // Names and values alternate in keyValues.
    private void track(String eventName, Object... keyValues) {
        JSONObject properties = new JSONObject();
        try {
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                properties.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (Exception e) {
            Log.w(TAG, "EAS event properties fallback used: " + eventName, e);
        }
        YFDataAgent.trackEvent(eventName, properties);
    }
}
