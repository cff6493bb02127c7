package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics (the real one needs Google Play services and a Firebase
 * project): each logged event is kept in order in {@link #loggedEvents} instead of being sent.
 */
public class FirebaseAnalytics {
    public static final List<Pair<String, Bundle>> loggedEvents = new ArrayList<>();
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        loggedEvents.add(Pair.create(name, params == null ? new Bundle() : new Bundle(params)));
    }
}
