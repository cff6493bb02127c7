package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player. The engine is not rebuilt here: each message the Android
 * side sends to a game object is kept in order in {@link #sentMessages}, where the game's part (a
 * test or the README's example) reads it.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /** Each entry is {gameObject, method, message}. */
    public static final List<String[]> sentMessages = new ArrayList<>();

    public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
        sentMessages.add(new String[]{gameObject, method, message});
    }
}
