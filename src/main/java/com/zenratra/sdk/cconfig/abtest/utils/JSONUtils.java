package com.zenratra.sdk.cconfig.abtest.utils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Readable JSON and maps for the logs. */
public class JSONUtils {

    /** Indented JSON; text that is not JSON comes back as it is. */
    public static String formatJson(String json) {
        if (json == null) {
            return "null";
        }
        try {
            String trimmed = json.trim();
            return trimmed.startsWith("[") ? new JSONArray(trimmed).toString(2) : new JSONObject(trimmed).toString(2);
        } catch (JSONException e) {
            return json;
        }
    }

    public static String toLog(Map<String, ?> map) {
        if (map == null) {
            return "null";
        }
        StringBuilder log = new StringBuilder();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            log.append("\n[K] -> ").append(entry.getKey()).append(" [V] -> ").append(entry.getValue());
        }
        return log.toString();
    }
}
