/*
 * Gives every Robolectric test in the project a common starting point: before each test it clears
 * the statics of the game's singletons and of the SDK classes they call, so state from an earlier
 * test in the same sandbox cannot leak. Tests then call launch to build the activity, idle to run
 * what was posted to the main looper, and messages to read what reached the game. setMetaData
 * changes manifest meta-data in place, so it must run before the code that reads it.
 */
package com.galvatix.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.applovin.mediation.ads.MaxFullscreenAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;
import com.yifants.sdk.purchase.GoogleBillingUtil;
import com.zenratra.sdk.dataacqu.YFDataAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric keeps one sandbox, and so every static, across tests: each test starts from a fresh
 * app and fresh stand-ins, then launches the activity as Android does.
 */
public abstract class GameTestSupport {
    /**
     * Stays null until launch is called.
     */
    protected UnityPlayerActivity activity;

    @Before
    public void resetState() throws Exception {
        // Clearing instance makes the next Instance() call build a new manager.
        resetStatics(AdsManager.class, "instance");
        resetStatics(AppBillingManager.class, "instance");
        // Clearing currentActivity and sentMessages means each test sees only its own messages.
        resetStatics(UnityPlayer.class, "currentActivity", "sentMessages");
        resetStatics(MaxFullscreenAd.class, "noFillAdUnits", "revenues", "networkNames", "closeBeforeReward",
                "userClicks", "displayMillis");
        MaxRewardedAd.instances.clear();
        AppLovinPrivacySettings.setHasUserConsent(false, null);
        FirebaseAnalytics.loggedEvents.clear();
        Adjust.trackedAdRevenues.clear();
        YFDataAgent.trackedEvents.clear();
        // Resets the billing catalogue, owned purchases, consumed tokens, order statuses and the
        // paid flag, so every test must add its own products.
        resetStatics(GoogleBillingUtil.class, "catalogue", "owned", "consumedTokens", "orderStatuses",
                "nextPurchasePaid", "instance");
    }

    /** Sets each named static field to null, false or 0, or empties it. */
    protected static void resetStatics(Class<?> owner, String... names) throws Exception {
        // getDeclaredField throws for an unknown name, so a renamed field fails the test run.
        for (String name : names) {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(null);
            // Collections and maps are tested by value, so a null collection field falls through
            // to the type checks and is set to null.
            if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else if (field.getType() == boolean.class) {
                field.setBoolean(null, false);
            } else if (field.getType() == long.class) {
                field.setLong(null, 0L);
            } else {
                // Any other field is set to null, so only reference, boolean or long fields can be
                // listed; an int field would throw here.
                field.set(null, null);
            }
        }
    }

    /** Changes the app's manifest meta-data; a null value removes the key. */
    protected static void setMetaData(String key, String value) {
        Application app = RuntimeEnvironment.getApplication();
        // Edits the package info the package manager hands out, so later reads of the app's
        // meta-data see the change.
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        if (value == null) {
            metaData.remove(key);
        } else {
            metaData.putString(key, value);
        }
    }

    protected UnityPlayerActivity launch() {
        // setup() drives the activity through create, start and resume, then idle runs whatever
        // those steps posted.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs only tasks that are already due; it does not move the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages sent to the game through the given method, in order, as JSON. */
    protected static List<JSONObject> messages(String method) throws Exception {
        // Parses each payload raw, without URL decoding, so it suits every method except the
        // product query answer.
        List<JSONObject> found = new ArrayList<>();
        for (String[] message : UnityPlayer.sentMessages) {
            if (message[1].equals(method)) {
                found.add(new JSONObject(message[2]));
            }
        }
        return found;
    }
}
