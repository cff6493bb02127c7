/*
 * Wraps YFDataAgent behind a lazily created singleton. init passes the agent a context, and every
 * track method ends in the private track, which turns alternating names and values into one
 * JSONObject and sends it under a single event name. The four priced ad events go through
 * trackPricedAdEvent. It lays down eight shared pairs and appends each event's own pairs, so those
 * events keep the same keys in the same order.
 */
package com.galvatix.library;

import android.app.Activity;
import android.util.Log;

import com.norrivex.vegas.resort.casino.tycoon.empire.slot.BuildConfig;
import com.zenratra.sdk.dataacqu.YFDataAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Starts the EAS data agent and sends it the telemetry and ad events of the other managers. Each
 * call sends one named event whose properties are the call's arguments.
 */
public class Helper {
    private static final String TAG = "GalvaTixHelper";
    private static Helper instance;

    /**
     * Creates the helper on first call; the second null check inside the lock stops two racing
     * threads from each constructing one.
     */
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
        // Passes the application context rather than the activity, so the agent gets a context
        // that outlives the activity.
        YFDataAgent.init(activity.getApplicationContext());
    }

    public boolean isDebug() {
        // Reads the BuildConfig of the game's app module, so the result follows that module's
        // build type.
        return BuildConfig.DEBUG;
    }

    public void trackCommonTelemetryEvent(String eventName) {
        // No pairs are given, so the agent receives this event with an empty JSON object.
        track(eventName);
    }

    public void trackEASAdLoadEvent(String adPlatform, String placementId, String sourceId, String adType,
                                    String advertiserType, String otherProps) {
        // Load events carry no price, so they skip trackPricedAdEvent and list their six pairs
        // here.
        track("ad_load", "ad_platform", adPlatform, "placement_id", placementId, "source_id", sourceId,
                "ad_type", adType, "advertiser_type", advertiserType, "other_props", otherProps);
    }

    public void trackEASAdShowEvent(String adPlatform, String placementId, String sourceId, String adType,
                                    String advertiserType, int ecpm, String currency, String otherProps) {
        trackPricedAdEvent("ad_show", adPlatform, placementId, sourceId, adType, advertiserType, ecpm, currency,
                otherProps);
    }

    public void trackEASAdPlayStartEvent(String adPlatform, String placementId, String sourceId, String adType,
                                         String advertiserType, int ecpm, String currency, String otherProps) {
        trackPricedAdEvent("ad_play_start", adPlatform, placementId, sourceId, adType, advertiserType, ecpm, currency,
                otherProps);
    }

    public void trackEASAdClickEvent(String adPlatform, String placementId, String sourceId, String adType,
                                     String advertiserType, int ecpm, String currency, String otherProps) {
        trackPricedAdEvent("ad_click", adPlatform, placementId, sourceId, adType, advertiserType, ecpm, currency,
                otherProps);
    }

    public void trackEASAdPlayEndEvent(String adPlatform, String placementId, String sourceId, String adType,
                                       String advertiserType, int ecpm, String currency, int durationSeconds,
                                       boolean isComplete, String otherProps) {
        // Duration and completion follow the eight shared pairs; a finished 30-second ad adds
        // duration 30 and is_complete true.
        trackPricedAdEvent("ad_play_end", adPlatform, placementId, sourceId, adType, advertiserType, ecpm, currency,
                otherProps, "duration", durationSeconds, "is_complete", isComplete);
    }

    // An ad event with its ecpm and currency; moreKeyValues adds the event's own properties.
    private void trackPricedAdEvent(String eventName, String adPlatform, String placementId, String sourceId,
                                    String adType, String advertiserType, int ecpm, String currency,
                                    String otherProps, Object... moreKeyValues) {
        // Copied into an ArrayList because the fixed-size list from Arrays.asList would reject
        // addAll.
        List<Object> keyValues = new ArrayList<>(Arrays.asList("ad_platform", adPlatform, "placement_id", placementId,
                "source_id", sourceId, "ad_type", adType, "advertiser_type", advertiserType, "ecpm", ecpm,
                "currency", currency, "other_props", otherProps));
        // Empty varargs add nothing, so show, start and click events end with other_props.
        keyValues.addAll(Arrays.asList(moreKeyValues));
        track(eventName, keyValues.toArray());
    }

    // Names and values alternate in keyValues.
    private void track(String eventName, Object... keyValues) {
        JSONObject properties = new JSONObject();
        try {
            // Stopping at i + 1 < length drops a trailing name with no value; with five items only
            // the first two pairs are stored.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                // A null value leaves its key out. A non-String name throws and ends the loop,
                // keeping the pairs already stored.
                properties.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (Exception e) {
            Log.w(TAG, "EAS event properties fallback used: " + eventName, e);
        }
        // Sent even after a failure, with whatever pairs were stored before it.
        YFDataAgent.trackEvent(eventName, properties);
    }
}
