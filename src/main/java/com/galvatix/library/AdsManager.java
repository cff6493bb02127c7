/*
 * Connects a Unity game to AppLovin MAX mediation for one rewarded and one interstitial ad unit,
 * both read from the app's manifest meta-data. Unity calls the public methods. initAds waits for
 * the Unity activity, initializes the SDK on the main thread, and then creates and loads both ads;
 * the show methods display an ad only once it is ready. The SDK listener callbacks then drive
 * reloads with exponential backoff, send events back to a Unity object as JSON, pass tracking
 * events to Helper, and forward paid revenue to Firebase Analytics and Adjust. Firebase and Adjust
 * are reached by reflection, so either may be absent at runtime. The flags, retry counters, status
 * string and display start times are shared by all these paths.
 */
package com.galvatix.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * A single instance is registered as the listener on both ad objects, so each callback tells
 * rewarded from interstitial by comparing the ad's unit id with the two stored ids.
 */
public class AdsManager implements MaxRewardedAdListener, MaxAdRevenueListener {
    private static final String TAG = "GalvaTixAds";
    /**
     * Created lazily by Instance() and shared by all Unity calls.
     */
    private static AdsManager instance;

    /**
     * Name of the SharedPreferences file that holds the running ad revenue total used by the
     * Total_Ads_Revenue_001 event.
     */
    private static final String ARO_PREFS = "CDPlatformKitAroCache";
    private static final String TOTAL_ADS_REVENUE_KEY = "total_ads_revenue_usd";
    /**
     * With the limit below, initAds keeps polling for the Unity activity every 500 ms for up to 20
     * attempts, which is about 10 seconds.
     */
    private static final long ACTIVITY_RETRY_DELAY_MS = 500;
    private static final int MAX_ACTIVITY_RETRY_COUNT = 20;
    /**
     * Caps the load retry delay at 2^6 = 64 seconds.
     */
    private static final int MAX_RETRY_EXPONENT = 6;
    /**
     * If the SDK has not reported success after 30 seconds, the in-flight flag is cleared so that
     * a later initAds can try again.
     */
    private static final long INIT_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(30);

    /**
     * initialized becomes true only in the SDK success callback; initializing is true only while a
     * start is in flight.
     */
    private boolean initialized;
    private boolean initializing;
    private boolean privacyAgreed;
    /**
     * Set by onUserRewarded and cleared just before each rewarded show; onAdHidden reads it to
     * choose between a completed and a collapsed result.
     */
    private boolean rewardCompleted;
    /**
     * Counts consecutive initAds attempts that found no activity; reset as soon as an activity is
     * found.
     */
    private int activityRetryCount;
    /**
     * Consecutive load failures for each format; they set the backoff exponent and are reset in
     * onAdLoaded.
     */
    private int rewardedRetryAttempt;
    private int interstitialRetryAttempt;
    /**
     * Name of the Unity GameObject that receives _OnHandleAdsResult; while it is null or empty,
     * Unity callbacks are skipped.
     */
    private String unityObjectName;
    /**
     * Status label exposed through getCurrentPlatform: either a state such as Initializing or
     * LoadFailed, or the network name of the last loaded ad.
     */
    private String currentPlatform = "NotInitialized";
    /**
     * Only the first configured id of each list is used; the interstitial id is blanked if it
     * equals the rewarded id.
     */
    private String rewardedAdUnitId;
    private String interstitialAdUnitId;
    private MaxRewardedAd rewardedAd;
    private MaxInterstitialAd interstitialAd;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread
     * posts it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by ad unit id; written when an ad is displayed and removed when its play duration is
     * computed.
     */
    private final Map<String, Long> adDisplayStartMillis = new HashMap<>();

    /**
     * Double-checked locking, so only the first caller builds the instance.
     */
    public static AdsManager Instance() {
        if (instance == null) {
            synchronized (AdsManager.class) {
                if (instance == null) {
                    instance = new AdsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Consumes the start time stored for this unit, so a second call for the same display returns
     * 0. Example: shown at 1,000,000 ms and ended at 1,015,400 ms gives 15,400 ms, which truncates
     * to 15 s. A clock that moved backwards is clamped to 0.
     */
    private int adDurationSeconds(MaxAd ad) {
        if (ad == null || isBlank(ad.getAdUnitId())) return 0;
        Long startTimeMillis = adDisplayStartMillis.remove(ad.getAdUnitId());
        if (startTimeMillis == null) return 0;
        long durationMillis = Math.max(0L, System.currentTimeMillis() - startTimeMillis);
        return (int) Math.max(0L, TimeUnit.MILLISECONDS.toSeconds(durationMillis));
    }

    /**
     * A null ad or null format falls back to "REWARDED", so unclassified ads are reported as
     * rewarded.
     */
    private static String adFormat(MaxAd ad) {
        return ad == null || ad.getFormat() == null ? "REWARDED" : ad.getFormat().getLabel();
    }

    private static String adNetwork(MaxAd ad, String fallback) {
        return ad == null || isBlank(ad.getNetworkName()) ? fallback : ad.getNetworkName();
    }

    private String adPlacementId(MaxAd ad) {
        return ad == null ? "" : ad.getAdUnitId();
    }

    private static double adRevenue(MaxAd ad) {
        return ad == null ? 0 : ad.getRevenue();
    }

    private String adSourceId(MaxAd ad) {
        return adNetwork(ad, "");
    }

    /**
     * A LinkedHashSet removes duplicates and keeps the order rewarded, interstitial, banner,
     * native. Example: "a,b" and "b,c" give [a, b, c].
     */
    private static List<String> allConfiguredAdUnitIds(Context context) {
        Set<String> adUnitIds = new LinkedHashSet<>();
        adUnitIds.addAll(splitConfiguredValues(getStringMetaData(context, "CDPLATFORMKIT_APPLOVIN_REWARDED_AD_UNITS", "")));
        adUnitIds.addAll(splitConfiguredValues(getStringMetaData(context, "CDPLATFORMKIT_APPLOVIN_INTERSTITIAL_AD_UNITS", "")));
        adUnitIds.addAll(splitConfiguredValues(getStringMetaData(context, "CDPLATFORMKIT_APPLOVIN_BANNER_AD_UNITS", "")));
        adUnitIds.addAll(splitConfiguredValues(getStringMetaData(context, "CDPLATFORMKIT_APPLOVIN_NATIVE_AD_UNITS", "")));
        return new ArrayList<>(adUnitIds);
    }

    /**
     * Returns the JSON text of the ad's network, format, unit, placement and revenue. If a put
     * throws, the keys added so far are still returned.
     */
    private String buildZenratraAdOtherProps(MaxAd ad) {
        JSONObject props = new JSONObject();
        try {
            props.put("ad_network", adNetwork(ad, ""));
            props.put("ad_format", ad == null || ad.getFormat() == null ? "" : ad.getFormat().getDisplayName());
            props.put("ad_unit_id", ad == null ? "" : ad.getAdUnitId());
            props.put("placement", ad == null ? "" : ad.getPlacement());
            props.put("revenue_usd", adRevenue(ad));
        } catch (Exception e) {
            Log.w(TAG, "Zenratra ad props fallback used.", e);
        }
        return props.toString();
    }

    private Bundle buildPurchaseRevenueBundle(double value) {
        Bundle bundle = new Bundle();
        bundle.putString("revenue_source", "google_purchase");
        bundle.putString("currency", "USD");
        bundle.putDouble("value", value);
        return bundle;
    }

    /**
     * Null strings become empty, so the Firebase event always carries every key.
     */
    private Bundle buildRevenueBundle(String networkName, String format, String adUnitId, double value) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_platform", "appLovin");
        bundle.putString("ad_source", networkName == null ? "" : networkName);
        bundle.putString("ad_format", format == null ? "" : format);
        bundle.putString("ad_unit_name", adUnitId == null ? "" : adUnitId);
        bundle.putDouble("value", value);
        bundle.putString("currency", "USD");
        return bundle;
    }

    /**
     * Wraps the event in {"type":"json","data":{...}}. Revenue is formatted with Locale.US, so
     * 0.0123 becomes "0.012300" with a dot whatever the device locale. Failures are only printed,
     * so a callback error never reaches the caller.
     */
    private void callUnityAdsCallback(String adType, String adEvent, String adPlatform, double adRevenue) {
        if (unityObjectName == null || unityObjectName.length() == 0) return;
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("adType", adType);
            jsonData.put("adEvent", adEvent);
            jsonData.put("adPlatform", adPlatform);
            jsonData.put("adRevenue", String.format(Locale.US, "%f", adRevenue));

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("type", "json");
            jsonObj.put("data", jsonData);

            UnityPlayer.UnitySendMessage(unityObjectName, "_OnHandleAdsResult", jsonObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unity's static current activity, which can be null before the Unity activity exists.
     */
    private Activity currentActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * Creates the interstitial once and registers both listeners before the first load so no
     * callback is missed. Later calls, a blank id or a null activity do nothing.
     */
    private void ensureInterstitialAd(Activity activity) {
        if (interstitialAd != null || activity == null || isBlank(interstitialAdUnitId)) return;

        interstitialAd = new MaxInterstitialAd(interstitialAdUnitId, activity);
        interstitialAd.setListener(AdsManager.this);
        interstitialAd.setRevenueListener(AdsManager.this);
        currentPlatform = "Loading";
        loadInterstitialAd();
    }

    /**
     * Same pattern as ensureInterstitialAd, except that the rewarded ad comes from
     * MaxRewardedAd.getInstance rather than a constructor.
     */
    private void ensureRewardedAd(Activity activity) {
        if (rewardedAd != null || activity == null || isBlank(rewardedAdUnitId)) return;

        rewardedAd = MaxRewardedAd.getInstance(rewardedAdUnitId, activity);
        rewardedAd.setListener(AdsManager.this);
        rewardedAd.setRevenueListener(AdsManager.this);
        currentPlatform = "Loading";
        loadRewardedAd();
    }

    /**
     * Maps the format label by substring, checked in order, and defaults to "reward". Example:
     * "INTER" lowercases to "inter" and gives interstitial; a null ad yields "REWARDED", which
     * gives reward.
     */
    private String zenratraAdType(MaxAd ad) {
        String format = adFormat(ad).toLowerCase(Locale.US);
        if (format.contains("inter")) return "interstitial";
        if (format.contains("banner")) return "banner";
        if (format.contains("native")) return "native";
        if (format.contains("splash")) return "splash";
        return "reward";
    }

    /**
     * Maps the network name by substring; the first match in this order wins. Example: "Google
     * AdMob" gives "admob". Names that match nothing are lowercased with spaces turned into
     * underscores, so "My Net" gives "my_net". A null ad counts as applovin.
     */
    private String zenratraAdvertiserType(MaxAd ad) {
        String networkName = adNetwork(ad, "applovin").toLowerCase(Locale.US);
        if (networkName.contains("admob") || networkName.contains("google")) return "admob";
        if (networkName.contains("facebook") || networkName.contains("meta")) return "facebook";
        if (networkName.contains("unity")) return "unity_ad";
        if (networkName.contains("vungle") || networkName.contains("liftoff")) return "vungle";
        if (networkName.contains("iron")) return "ironsource";
        if (networkName.contains("pangle") || networkName.contains("bytedance")) return "pangle";
        if (networkName.contains("mintegral") || networkName.contains("mobvista")) return "minregral";
        if (networkName.contains("inmobi")) return "inmobi";
        if (networkName.contains("chartboost")) return "charboost";
        if (networkName.contains("applovin") || networkName.contains("max")) return "applovin";
        return networkName.replace(" ", "_");
    }

    /**
     * Scales per-impression revenue by 1000 and rounds. Example: 0.0025 becomes 2.5, which rounds
     * to 3. Zero or negative revenue gives 0.
     */
    private int zenratraEcpm(MaxAd ad) {
        double revenue = adRevenue(ad);
        if (revenue <= 0) return 0;
        return (int) Math.round(revenue * 1000.0);
    }

    private static String firstConfiguredValue(String configuredValues) {
        List<String> values = splitConfiguredValues(configuredValues);
        return values.isEmpty() ? "" : values.get(0);
    }

    /**
     * Only "true" in any case, or "1", counts as true. Example: "yes" gives false. When the key is
     * missing, the default is turned into its string form and read back.
     */
    private static boolean getBooleanMetaData(Context context, String key, boolean defaultValue) {
        String value = getStringMetaData(context, key, String.valueOf(defaultValue));
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * A missing, blank or unparseable value returns the default instead of throwing.
     */
    private static double getDoubleMetaData(Context context, String key, double defaultValue) {
        try {
            String value = getStringMetaData(context, key, "");
            if (value.length() == 0) return defaultValue;
            return Double.parseDouble(value);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * Reads the application meta-data on every call. Empty values and unresolved "${...}"
     * placeholders are treated as missing, and any lookup exception returns the default.
     */
    private static String getStringMetaData(Context context, String key, String defaultValue) {
        if (context == null) return defaultValue;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            if (metaData == null || !metaData.containsKey(key)) return defaultValue;
            Object value = metaData.get(key);
            if (value == null) return defaultValue;
            String stringValue = value.toString().trim();
            return stringValue.length() == 0 || stringValue.startsWith("${") ? defaultValue : stringValue;
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * Must run on the main thread. It applies consent, reuses an SDK that is already initialized,
     * ignores a start that is already in flight, and otherwise reads and validates the config and
     * starts initialization.
     */
    private void initAdsOnUiThread(final Activity activity) {
        if (activity == null) {
            currentPlatform = "NoActivity";
            return;
        }

        // Consent is applied only when true; withdrawal is handled by setHasUserConsent.
        if (privacyAgreed) {
            AppLovinPrivacySettings.setHasUserConsent(true, activity);
        }

        // After a successful init this only creates ads that are still missing, for example when
        // the first attempt had a blank id or no activity.
        if (initialized) {
            ensureRewardedAd(activity);
            ensureInterstitialAd(activity);
            return;
        }

        // Blocks a second concurrent initialize; the timeout or a failure clears the flag.
        if (initializing) {
            return;
        }

        String sdkKey = getStringMetaData(activity, "applovin.sdk.key", "");
        rewardedAdUnitId = firstConfiguredValue(getStringMetaData(activity, "CDPLATFORMKIT_APPLOVIN_REWARDED_AD_UNITS", ""));
        interstitialAdUnitId = firstConfiguredValue(getStringMetaData(activity, "CDPLATFORMKIT_APPLOVIN_INTERSTITIAL_AD_UNITS", ""));
        // With identical ids, callbacks for the two formats could not be told apart, so the
        // interstitial is dropped and rewarded wins.
        if (!isBlank(rewardedAdUnitId) && rewardedAdUnitId.equals(interstitialAdUnitId)) {
            Log.w(TAG, "Rewarded and interstitial ad unit ids are identical; interstitial ads will be disabled.");
            interstitialAdUnitId = "";
        }

        // Needs the SDK key and at least one of the two ad unit ids; otherwise the status becomes
        // ConfigMissing and nothing is retried automatically.
        if (isBlank(sdkKey) || (isBlank(rewardedAdUnitId) && isBlank(interstitialAdUnitId))) {
            Log.w(TAG, "AppLovin MAX init skipped because sdk key or ad unit is missing.");
            currentPlatform = "ConfigMissing";
            return;
        }

        initializing = true;
        currentPlatform = "Initializing";
        // The timeout is armed before initialize is called, so it also covers an SDK that never
        // calls back.
        scheduleInitTimeout();

        try {
            AppLovinSdkInitializationConfiguration.Builder builder = AppLovinSdkInitializationConfiguration.builder(sdkKey, activity)
                    .setMediationProvider("max");
            // Passes every configured unit, including banner and native, to the SDK, even though
            // only two are managed here.
            List<String> adUnitIds = allConfiguredAdUnitIds(activity);
            if (!adUnitIds.isEmpty()) {
                builder.setAdUnitIds(adUnitIds);
            }
            List<String> testDeviceIds = splitConfiguredValues(
                    getStringMetaData(activity, "CDPLATFORMKIT_APPLOVIN_TEST_DEVICE_IDS", ""));
            if (!testDeviceIds.isEmpty()) {
                builder.setTestDeviceAdvertisingIds(testDeviceIds);
            }
            // The success callback posts to the main handler, so the state changes and ad creation
            // happen on the UI thread.
            AppLovinSdk.getInstance(activity).initialize(builder.build(), new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration sdkConfig) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            initializing = false;
                            initialized = true;
                            currentPlatform = "AppLovin";
                            Log.d(TAG, "AppLovin MAX initialized. consentDialogState=" + sdkConfig.getConsentDialogState());
                            ensureRewardedAd(activity);
                            ensureInterstitialAd(activity);
                        }
                    });
                }
            });
        } catch (Throwable throwable) {
            initializing = false;
            initialized = false;
            currentPlatform = "InitFailed";
            Log.e(TAG, "AppLovin MAX init failed.", throwable);
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * An ad counts as interstitial only if its unit is not the rewarded one.
     */
    private boolean isInterstitialAd(MaxAd ad) {
        if (ad == null) return false;
        String adUnitId = ad.getAdUnitId();
        return !isRewardedAdUnit(adUnitId) && isInterstitialAdUnit(adUnitId);
    }

    private boolean isInterstitialAdUnit(String adUnitId) {
        return !isBlank(adUnitId) && adUnitId.equals(interstitialAdUnitId) && !adUnitId.equals(rewardedAdUnitId);
    }

    /**
     * Managed means the ad's unit id is one of the two stored ids; banner and native units are
     * not.
     */
    private boolean isManagedAd(MaxAd ad) {
        if (ad == null) return false;
        String adUnitId = ad.getAdUnitId();
        return isRewardedAdUnit(adUnitId) || isInterstitialAdUnit(adUnitId);
    }

    private boolean isManagedRewardedAd(MaxAd ad) {
        return ad != null && isRewardedAdUnit(ad.getAdUnitId());
    }

    private boolean isRewardedAdUnit(String adUnitId) {
        return !isBlank(adUnitId) && adUnitId.equals(rewardedAdUnitId);
    }

    /**
     * Skips the load when the ad does not exist or is already ready or loading, which keeps the
     * retry and reload paths from overlapping.
     */
    private void loadInterstitialAd() {
        if (interstitialAd == null || interstitialAd.isReady() || interstitialAd.isLoading()) return;
        interstitialAd.loadAd();
    }

    private void loadRewardedAd() {
        if (rewardedAd == null || rewardedAd.isReady() || rewardedAd.isLoading()) return;
        rewardedAd.loadAd();
    }

    /**
     * Called by reflection, so the app runs without Firebase; any failure, including an absent
     * class, is logged and dropped.
     */
    private void logFirebaseEvent(Context context, String eventName, Bundle bundle) {
        try {
            Class<?> analyticsClass = Class.forName("com.google.firebase.analytics.FirebaseAnalytics");
            Object analytics = analyticsClass.getMethod("getInstance", Context.class)
                    .invoke(null, context.getApplicationContext());
            analyticsClass.getMethod("logEvent", String.class, Bundle.class)
                    .invoke(analytics, eventName, bundle);
        } catch (Throwable throwable) {
            Log.w(TAG, "Firebase revenue event skipped: " + eventName, throwable);
        }
    }

    /**
     * A new display of the same unit overwrites any earlier start time.
     */
    private void rememberAdDisplayStart(MaxAd ad) {
        if (ad == null || isBlank(ad.getAdUnitId())) return;
        adDisplayStartMillis.put(ad.getAdUnitId(), System.currentTimeMillis());
    }

    /**
     * Runs inline when already on the main thread; otherwise posts through the activity, or
     * through the main handler when there is no activity.
     */
    private void runOnUiThread(Activity activity, Runnable runnable) {
        if (runnable == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else if (activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * After 20 attempts it stops until the next external initAds call, whose own no-activity path
     * can retry again only once an activity resets the counter.
     */
    private void scheduleInitRetry() {
        currentPlatform = "NoActivity";
        if (activityRetryCount >= MAX_ACTIVITY_RETRY_COUNT) {
            Log.w(TAG, "initAds skipped because Unity activity is still not ready.");
            return;
        }
        activityRetryCount++;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initAds();
            }
        }, ACTIVITY_RETRY_DELAY_MS);
    }

    /**
     * The posted task is never cancelled. After a successful init its check makes it do nothing;
     * after a timeout, a late success callback still sets initialized.
     */
    private void scheduleInitTimeout() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!initialized && initializing) {
                    initializing = false;
                    currentPlatform = "InitTimeout";
                    Log.w(TAG, "AppLovin MAX init timed out; future initAds calls may retry.");
                }
            }
        }, INIT_TIMEOUT_MS);
    }

    /**
     * When the ad is not ready, a load starts and Unity hears AdsFailed at once; it is not told
     * when the ad later becomes ready.
     */
    private void showInterstitialAdsOnUiThread(Activity activity) {
        if (interstitialAd != null && interstitialAd.isReady()) {
            interstitialAd.showAd(activity);
        } else {
            Log.i(TAG, "Interstitial ad not ready, loading again.");
            loadInterstitialAd();
            callUnityAdsCallback("INTER", "AdsFailed", "LoadFailed", 0);
        }
    }

    /**
     * rewardCompleted is cleared just before showing, so a reward from the previous show cannot
     * mark this one complete.
     */
    private void showVideoAdsOnUiThread(Activity activity) {
        if (rewardedAd != null && rewardedAd.isReady()) {
            rewardCompleted = false;
            rewardedAd.showAd(activity);
        } else {
            Log.i(TAG, "Rewarded ad not ready, loading again.");
            loadRewardedAd();
            callUnityAdsCallback("REWARDED", "AdsCollapsed", "LoadFailed", 0);
        }
    }

    /**
     * Splits on commas, trims, and drops empty entries and "${" placeholders. Example: " a ,
     * ,${X}, b" gives [a, b].
     */
    private static List<String> splitConfiguredValues(String configuredValues) {
        List<String> values = new ArrayList<>();
        if (isBlank(configuredValues)) return values;
        for (String value : configuredValues.split(",")) {
            if (value == null) continue;
            String trimmedValue = value.trim();
            if (trimmedValue.length() > 0 && !trimmedValue.startsWith("${")) {
                values.add(trimmedValue);
            }
        }
        return values;
    }

    /**
     * Sends only positive revenue and only when ADJUST_SWITCH and
     * CDPLATFORMKIT_ADJUST_SEND_AD_REVENUE are both true. The Adjust classes are called by
     * reflection with source "applovin_max_sdk" and currency USD, and any failure is logged and
     * dropped.
     */
    private void trackAdjustAdRevenue(Context context, MaxAd ad, double revenue) {
        if (context == null || revenue <= 0 || !getBooleanMetaData(context, "ADJUST_SWITCH", false)
                || !getBooleanMetaData(context, "CDPLATFORMKIT_ADJUST_SEND_AD_REVENUE", false)) {
            return;
        }
        try {
            Class<?> adjustAdRevenueClass = Class.forName("com.adjust.sdk.AdjustAdRevenue");
            Object adjustAdRevenue = adjustAdRevenueClass.getConstructor(String.class)
                    .newInstance("applovin_max_sdk");
            adjustAdRevenueClass.getMethod("setRevenue", Double.class, String.class)
                    .invoke(adjustAdRevenue, revenue, "USD");
            adjustAdRevenueClass.getMethod("setAdRevenueNetwork", String.class)
                    .invoke(adjustAdRevenue, adNetwork(ad, ""));
            adjustAdRevenueClass.getMethod("setAdRevenueUnit", String.class)
                    .invoke(adjustAdRevenue, ad == null ? "" : ad.getAdUnitId());
            adjustAdRevenueClass.getMethod("setAdRevenuePlacement", String.class)
                    .invoke(adjustAdRevenue, ad == null ? "" : ad.getPlacement());

            Class<?> adjustClass = Class.forName("com.adjust.sdk.Adjust");
            adjustClass.getMethod("trackAdRevenue", adjustAdRevenueClass).invoke(null, adjustAdRevenue);
        } catch (Throwable throwable) {
            Log.w(TAG, "Adjust ad revenue skipped.", throwable);
        }
    }

    /**
     * Every Zenratra tracker returns early for unmanaged ads and passes "max" as the platform,
     * with USD where a currency is taken.
     */
    private void trackZenratraAdClick(MaxAd ad) {
        if (!isManagedAd(ad)) return;

        Helper.Instance().trackEASAdClickEvent(
                "max",
                adPlacementId(ad),
                adSourceId(ad),
                zenratraAdType(ad),
                zenratraAdvertiserType(ad),
                zenratraEcpm(ad),
                "USD",
                buildZenratraAdOtherProps(ad));
    }

    private void trackZenratraAdLoad(MaxAd ad) {
        if (!isManagedAd(ad)) return;

        Helper.Instance().trackEASAdLoadEvent(
                "max",
                adPlacementId(ad),
                adSourceId(ad),
                zenratraAdType(ad),
                zenratraAdvertiserType(ad),
                buildZenratraAdOtherProps(ad));
    }

    /**
     * Computes the duration from the stored display start and removes that start; if nothing was
     * stored, the duration is 0.
     */
    private void trackZenratraAdPlayEnd(MaxAd ad, boolean isComplete) {
        if (!isManagedAd(ad)) return;

        Helper.Instance().trackEASAdPlayEndEvent(
                "max",
                adPlacementId(ad),
                adSourceId(ad),
                zenratraAdType(ad),
                zenratraAdvertiserType(ad),
                zenratraEcpm(ad),
                "USD",
                adDurationSeconds(ad),
                isComplete,
                buildZenratraAdOtherProps(ad));
    }

    private void trackZenratraAdPlayStart(MaxAd ad) {
        if (!isManagedAd(ad)) return;

        Helper.Instance().trackEASAdPlayStartEvent(
                "max",
                adPlacementId(ad),
                adSourceId(ad),
                zenratraAdType(ad),
                zenratraAdvertiserType(ad),
                zenratraEcpm(ad),
                "USD",
                buildZenratraAdOtherProps(ad));
    }

    private void trackZenratraAdShow(MaxAd ad) {
        if (!isManagedAd(ad)) return;

        Helper.Instance().trackEASAdShowEvent(
                "max",
                adPlacementId(ad),
                adSourceId(ad),
                zenratraAdType(ad),
                zenratraAdvertiserType(ad),
                zenratraEcpm(ad),
                "USD",
                buildZenratraAdOtherProps(ad));
    }

    /**
     * Needs the ARO master switch. The two per-impression events are each switched on separately.
     * The running total is added to only when includeTotalAdRevenue is true and its own switch is
     * on.
     */
    private void trackFirebaseRevenue(Context context, Bundle revenueBundle, boolean includeTotalAdRevenue) {
        if (context == null || revenueBundle == null) return;
        if (!getBooleanMetaData(context, "CDPLATFORMKIT_FIREBASE_ARO_ENABLED", false)) return;

        if (getBooleanMetaData(context, "CDPLATFORMKIT_FIREBASE_ARO_EMIT_FIREBASE_AD_IMPRESSION", false)) {
            logFirebaseEvent(context, "ad_impression", revenueBundle);
        }
        if (getBooleanMetaData(context, "CDPLATFORMKIT_FIREBASE_ARO_EMIT_AD_IMPRESSION_REVENUE", false)) {
            logFirebaseEvent(context, "Ad_Impression_Revenue", revenueBundle);
        }
        if (!includeTotalAdRevenue || !getBooleanMetaData(context, "CDPLATFORMKIT_FIREBASE_ARO_EMIT_TOTAL_ADS_REVENUE", false)) {
            return;
        }

        // Example with the 0.01 default: stored 0.006 plus a new 0.005 gives 0.011, so the event
        // is sent with value 0.011 and the store resets to 0. A new 0.003 instead would store
        // 0.009.
        double thresholdUsd = getDoubleMetaData(context, "CDPLATFORMKIT_FIREBASE_ARO_TOTAL_ADS_REVENUE_THRESHOLD_USD", 0.01);
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(ARO_PREFS, Context.MODE_PRIVATE);
        // The total is stored as a float, so each save rounds it to float precision.
        double total = prefs.getFloat(TOTAL_ADS_REVENUE_KEY, 0.0f) + revenueBundle.getDouble("value", 0.0);
        if (total >= thresholdUsd) {
            Bundle totalBundle = new Bundle();
            totalBundle.putDouble("value", total);
            totalBundle.putString("currency", "USD");
            logFirebaseEvent(context, "Total_Ads_Revenue_001", totalBundle);
            prefs.edit().putFloat(TOTAL_ADS_REVENUE_KEY, 0.0f).apply();
        } else {
            prefs.edit().putFloat(TOTAL_ADS_REVENUE_KEY, (float) total).apply();
        }
    }

    /**
     * Revenue is forwarded only when an activity exists to serve as context and the amount is
     * positive.
     */
    private void trackRevenue(MaxAd ad) {
        Activity activity = currentActivity();
        double revenue = adRevenue(ad);
        if (activity == null || revenue <= 0) return;

        trackFirebaseRevenue(activity, buildRevenueBundle(
                adNetwork(ad, "appLovin"),
                ad == null || ad.getFormat() == null ? "" : ad.getFormat().getDisplayName(),
                ad == null ? "" : ad.getAdUnitId(),
                revenue), true);
        trackAdjustAdRevenue(activity, ad, revenue);
    }

    // 同意隐私政策
    public void AgreePrivacy() {
        privacyAgreed = true;
        final Activity activity = currentActivity();
        if (activity != null) {
            runOnUiThread(activity, new Runnable() {
                @Override
                public void run() {
                    AppLovinPrivacySettings.setHasUserConsent(true, activity);
                }
            });
        }
    }

    /**
     * Returns the status label or last-loaded network kept in currentPlatform.
     */
    public String getCurrentPlatform() {
        return currentPlatform;
    }

    // 是否同意隐私政策
    // return 是否同意隐私政策
    public boolean hasAgreedPrivacy() {
        return privacyAgreed;
    }

    // 是否有插屏广告
    // return 是否有插屏广告
    public boolean hasInterstitialAds() {
        return initialized && interstitialAd != null && interstitialAd.isReady();
    }

    // 是否有激励广告
    // return 是否有激励广告
    public boolean hasVideoAds() {
        return initialized && rewardedAd != null && rewardedAd.isReady();
    }

    // 初始化广告
    public void initAds() {
        final Activity activity = currentActivity();
        if (activity == null) {
            scheduleInitRetry();
            return;
        }
        activityRetryCount = 0;

        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                initAdsOnUiThread(activity);
            }
        });
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        if (isManagedAd(ad)) {
            trackZenratraAdClick(ad);
        }
        callUnityAdsCallback(adFormat(ad), "AdsClicked", adNetwork(ad, currentPlatform), adRevenue(ad));
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        boolean isInterstitial = isInterstitialAd(ad);
        boolean isRewardedAd = isManagedRewardedAd(ad);
        if (!isInterstitial && !isRewardedAd) {
            Log.w(TAG, "Ad display failed for unmanaged ad unit. adUnitId=" + (ad == null ? "" : ad.getAdUnitId()));
            return;
        }

        Log.w(TAG, (isInterstitial ? "Interstitial" : "Rewarded") + " ad display failed. code="
                + (error == null ? "unknown" : error.getCode())
                + ", message=" + (error == null ? "" : error.getMessage()));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isInterstitial) {
                    loadInterstitialAd();
                } else {
                    loadRewardedAd();
                }
            }
        });
        // Uses DisplayFailed as the platform when the ad has no network name.
        callUnityAdsCallback(isInterstitial ? "INTER" : adFormat(ad), isInterstitial ? "AdsFailed" : "AdsCollapsed",
                adNetwork(ad, "DisplayFailed"), adRevenue(ad));
        trackZenratraAdPlayEnd(ad, false);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        rememberAdDisplayStart(ad);
        if (isManagedAd(ad)) {
            trackZenratraAdShow(ad);
            trackZenratraAdPlayStart(ad);
        }
        callUnityAdsCallback(adFormat(ad), "AdsShow", adNetwork(ad, currentPlatform), adRevenue(ad));
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        boolean isInterstitial = isInterstitialAd(ad);
        boolean isRewardedAd = isManagedRewardedAd(ad);
        if (!isInterstitial && !isRewardedAd) {
            Log.w(TAG, "Ad hidden for unmanaged ad unit. adUnitId=" + (ad == null ? "" : ad.getAdUnitId()));
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isInterstitial) {
                    loadInterstitialAd();
                } else {
                    loadRewardedAd();
                }
            }
        });
        if (isInterstitial) {
            trackZenratraAdPlayEnd(ad, true);
            callUnityAdsCallback("INTER", "AdsClosed", adNetwork(ad, currentPlatform), adRevenue(ad));
        } else if (!rewardCompleted) {
            trackZenratraAdPlayEnd(ad, false);
            callUnityAdsCallback(adFormat(ad), "AdsCollapsed", adNetwork(ad, currentPlatform), adRevenue(ad));
        } else {
            trackZenratraAdPlayEnd(ad, true);
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        boolean isInterstitial = isInterstitialAdUnit(adUnitId);
        boolean isRewardedAd = isRewardedAdUnit(adUnitId);
        if (!isInterstitial && !isRewardedAd) {
            Log.w(TAG, "Ad load failed for unmanaged ad unit. adUnitId=" + adUnitId);
            return;
        }

        int retryAttempt;
        if (isInterstitial) {
            retryAttempt = ++interstitialRetryAttempt;
        } else {
            retryAttempt = ++rewardedRetryAttempt;
        }
        long retryDelayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(MAX_RETRY_EXPONENT, retryAttempt)));
        currentPlatform = "LoadFailed";
        Log.w(TAG, (isInterstitial ? "Interstitial" : "Rewarded") + " ad load failed. code="
                + (error == null ? "unknown" : error.getCode()) + ", message="
                + (error == null ? "" : error.getMessage()) + ", retryMs=" + retryDelayMillis);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isInterstitial) {
                    loadInterstitialAd();
                } else {
                    loadRewardedAd();
                }
            }
        }, retryDelayMillis);
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        if (isInterstitialAd(ad)) {
            interstitialRetryAttempt = 0;
        } else {
            rewardedRetryAttempt = 0;
        }
        currentPlatform = ad == null ? "AppLovin" : ad.getNetworkName();
        Log.d(TAG, adFormat(ad) + " ad loaded. network=" + currentPlatform);
        trackZenratraAdLoad(ad);
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        callUnityAdsCallback(adFormat(ad), "AdRevenuePaid", adNetwork(ad, currentPlatform), adRevenue(ad));
        trackRevenue(ad);
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        rewardCompleted = true;
        Helper.Instance().trackCommonTelemetryEvent("ad_complete");
        callUnityAdsCallback(adFormat(ad), "AdsRewarded", adNetwork(ad, currentPlatform), adRevenue(ad));
    }

    // 记录内购收益
    // 适用于内购的广告价值报表-ARO
    public void purchaseARO(double value) {
        Activity activity = currentActivity();
        if (activity == null || value <= 0) return;
        if (!getBooleanMetaData(activity, "CDPLATFORMKIT_FIREBASE_ARO_ENABLED", false)) return;

        logFirebaseEvent(activity, "Purchase_ARO_Revenue", buildPurchaseRevenueBundle(value));
    }

    // 设置广告回调
    // @param unityObjectName Unity的广告回调实例
    public void setAdsHandler(String unityObjectName) {
        this.unityObjectName = unityObjectName;
    }

    // 设置个性化广告开关
    public void setHasUserConsent(boolean hasUserConsent) {
        privacyAgreed = hasUserConsent;
        final Activity activity = currentActivity();
        if (activity != null) {
            runOnUiThread(activity, new Runnable() {
                @Override
                public void run() {
                    AppLovinPrivacySettings.setHasUserConsent(privacyAgreed, activity);
                }
            });
        }
    }

    // 显示插屏广告
    public void showInterstitialAds() {
        final Activity activity = currentActivity();
        if (!initialized || interstitialAd == null || activity == null) {
            Log.i(TAG, "Interstitial ad not ready. initialized=" + initialized + ", hasAd=" + (interstitialAd != null));
            if (activity != null) {
                initAds();
            }
            callUnityAdsCallback("INTER", "AdsFailed", initialized ? "NotReady" : currentPlatform, 0);
            return;
        }

        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                showInterstitialAdsOnUiThread(activity);
            }
        });
    }

    // 显示激励广告
    public void showVideoAds() {
        final Activity activity = currentActivity();
        if (!initialized || rewardedAd == null || activity == null) {
            Log.i(TAG, "Rewarded ad not ready. initialized=" + initialized + ", hasAd=" + (rewardedAd != null));
            if (activity != null) {
                initAds();
            }
            callUnityAdsCallback("REWARDED", "AdsCollapsed", initialized ? "NotReady" : currentPlatform, 0);
            return;
        }

        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                showVideoAdsOnUiThread(activity);
            }
        });
    }
}
