package com.zenratra.sdk.dataacqu;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the maker's EAS data agent, which is not served anywhere. {@link #init} fills
 * {@link SystemProps} from the app's meta-data; each tracked event is kept in order in
 * {@link #trackedEvents} instead of being sent.
 */
public class YFDataAgent {
    public static final String SDK_VERSION = "1.0.0";
    public static final List<Pair<String, JSONObject>> trackedEvents = new ArrayList<>();

    public static void init(Context context) {
        SystemProps props = SystemProps.getInstance();
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                props.mainAppId = metaData.getString("EAS_APP_ID");
                props.__store = metaData.getString("APP_STORE");
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        props.__sdk_version = SDK_VERSION;
    }

    public static synchronized void trackEvent(String eventName, JSONObject properties) {
        trackedEvents.add(Pair.create(eventName, properties == null ? new JSONObject() : properties));
    }
}
