/*
 * Robolectric tests of AdsManager that launch through GameTestSupport and then read what went out.
 * The outputs are _OnHandleAdsResult messages to the game, the events FirebaseAnalytics, Adjust
 * and YFDataAgent recorded, and tasks queued on the main looper. Each test picks its case before
 * launch, through MaxFullscreenAd settings (no-fill units, revenues, network names, clicks, early
 * close) and manifest metadata. Tests that show an ad call idle() before reading the results.
 */
package com.galvatix.library;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.applovin.mediation.ads.MaxFullscreenAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;
import com.zenratra.sdk.dataacqu.YFDataAgent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The base class supplies launch, idle, messages, setMetaData and activity.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest extends GameTestSupport {
    private static final String REWARDED = "rewarded_ad_unit";
    private static final String INTERSTITIAL = "interstitial_ad_unit";

    /**
     * Launches, then sets the ads handler name before any ad is shown.
     */
    private AdsManager startAds() {
        launch();
        AdsManager ads = AdsManager.Instance();
        ads.setAdsHandler("AdsHandler");
        return ads;
    }

    private static List<String> adEvents() throws Exception {
        List<String> events = new ArrayList<>();
        // Collects each message's data.adEvent in the order sent, such as AdsShow, AdRevenuePaid,
        // AdsRewarded.
        for (JSONObject message : messages("_OnHandleAdsResult")) {
            events.add(message.getJSONObject("data").getString("adEvent"));
        }
        return events;
    }

    private static JSONObject lastAdMessage() throws Exception {
        List<JSONObject> sent = messages("_OnHandleAdsResult");
        // Data of the most recent message; with none sent, get(-1) throws, so callers use it only
        // after a show.
        return sent.get(sent.size() - 1).getJSONObject("data");
    }

    private static List<String> firebaseEvents() {
        List<String> names = new ArrayList<>();
        for (Pair<String, Bundle> event : FirebaseAnalytics.loggedEvents) {
            names.add(event.first);
        }
        return names;
    }

    private static List<String> easEvents() {
        List<String> names = new ArrayList<>();
        for (Pair<String, JSONObject> event : YFDataAgent.trackedEvents) {
            names.add(event.first);
        }
        return names;
    }

    /**
     * index counts only events with that name, so index 1 of ad_show is the second show, whatever
     * lies between.
     */
    private static JSONObject easEvent(String name, int index) {
        List<JSONObject> found = new ArrayList<>();
        for (Pair<String, JSONObject> event : YFDataAgent.trackedEvents) {
            if (event.first.equals(name)) found.add(event.second);
        }
        return found.get(index);
    }

    private static long millisToNextTask() {
        // Delay from Robolectric's current clock to the next main-looper task; a retry posted 2000
        // ms ahead reads 2000.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void initAdsWithoutSdkKeyReportsConfigMissing() {
        // With the SDK key removed, the manager reports ConfigMissing and loads neither ad.
        setMetaData("applovin.sdk.key", null);
        launch();

        assertEquals("ConfigMissing", AdsManager.Instance().getCurrentPlatform());
        assertFalse(AdsManager.Instance().hasVideoAds());
        assertFalse(AdsManager.Instance().hasInterstitialAds());
    }

    @Test
    public void initAdsLoadsBothAdsAndReportsTheFillingNetwork() {
        MaxFullscreenAd.networkNames.put(INTERSTITIAL, "Unity Ads");
        launch();

        assertTrue(AdsManager.Instance().hasVideoAds());
        assertTrue(AdsManager.Instance().hasInterstitialAds());
        assertEquals("Unity Ads", AdsManager.Instance().getCurrentPlatform());
    }

    @Test
    public void initAdsWaitsForAnActivity() {
        AdsManager ads = AdsManager.Instance();
        // No activity exists yet, so initAds reports NoActivity instead of loading.
        ads.initAds();
        assertEquals("NoActivity", ads.getCurrentPlatform());

        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The test expects initAds to retry within these 500 ms and pick up the activity just set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        idle();
        assertTrue(ads.hasVideoAds());
    }

    @Test
    public void rewardedAdShowsPaysAndRewardsThenTheNextLoads() throws Exception {
        AdsManager ads = startAds();
        ads.showVideoAds();
        // Showing consumes the ad, so none is ready until the reload completes during idle.
        assertFalse(ads.hasVideoAds());
        idle();

        // The show comes first, then the paid revenue, then the reward.
        assertEquals(asList("AdsShow", "AdRevenuePaid", "AdsRewarded"), adEvents());
        assertTrue(ads.hasVideoAds());
    }

    @Test
    public void rewardedAdCollapsesWhenClosedEarlyOrNotReady() throws Exception {
        // The rewarded ad closes before its reward, so AdsCollapsed replaces AdsRewarded.
        MaxFullscreenAd.closeBeforeReward = true;
        AdsManager ads = startAds();
        // Added after launch, so the first ad is already loaded but its reload gets no fill.
        MaxFullscreenAd.noFillAdUnits.add(REWARDED);
        ads.showVideoAds();
        idle();
        assertEquals(asList("AdsShow", "AdRevenuePaid", "AdsCollapsed"), adEvents());
        assertFalse(ads.hasVideoAds());

        // A show with no ad ready collapses at once and reports LoadFailed as the platform.
        ads.showVideoAds();
        assertEquals("AdsCollapsed", lastAdMessage().getString("adEvent"));
        assertEquals("LoadFailed", lastAdMessage().getString("adPlatform"));
    }

    @Test
    public void rewardedAdDisplayFailureCollapsesAndReloads() throws Exception {
        AdsManager ads = startAds();
        // With the activity finished, display fails: only AdsCollapsed is sent, ad_play_end has
        // is_complete false, and the ad still reloads.
        activity.finish();
        ads.showVideoAds();
        idle();

        assertEquals(asList("AdsCollapsed"), adEvents());
        assertFalse(easEvent("ad_play_end", 0).getBoolean("is_complete"));
        assertTrue(ads.hasVideoAds());
    }

    @Test
    public void interstitialShowsAndCloses() throws Exception {
        AdsManager ads = startAds();
        ads.showInterstitialAds();
        idle();

        assertEquals(asList("AdsShow", "AdRevenuePaid", "AdsClosed"), adEvents());
        assertEquals("INTER", lastAdMessage().getString("adType"));
        assertTrue(ads.hasInterstitialAds());
    }

    @Test
    public void interstitialFailsWhenNotReady() throws Exception {
        // With no fill from the start, the interstitial never loads and show answers AdsFailed
        // with LoadFailed at once, without idle.
        MaxFullscreenAd.noFillAdUnits.add(INTERSTITIAL);
        AdsManager ads = startAds();
        ads.showInterstitialAds();

        assertEquals(asList("AdsFailed"), adEvents());
        assertEquals("LoadFailed", lastAdMessage().getString("adPlatform"));
    }

    @Test
    public void identicalAdUnitIdsDisableTheInterstitial() throws Exception {
        // When the interstitial id equals the rewarded one, only the rewarded ad loads and an
        // interstitial show fails with NotReady.
        setMetaData("CDPLATFORMKIT_APPLOVIN_INTERSTITIAL_AD_UNITS", REWARDED);
        AdsManager ads = startAds();

        assertTrue(ads.hasVideoAds());
        assertFalse(ads.hasInterstitialAds());
        ads.showInterstitialAds();
        assertEquals("AdsFailed", lastAdMessage().getString("adEvent"));
        assertEquals("NotReady", lastAdMessage().getString("adPlatform"));
    }

    @Test
    public void consentReachesTheSdk() {
        Context context = null;
        AdsManager ads = AdsManager.Instance();
        // Agreeing before launch sets the manager's flag but not the SDK's; launch passes it on.
        ads.AgreePrivacy();
        assertTrue(ads.hasAgreedPrivacy());
        assertFalse(AppLovinPrivacySettings.hasUserConsent(context));

        launch();
        assertTrue(AppLovinPrivacySettings.hasUserConsent(context));

        // Withdrawing consent after launch clears both the manager's flag and the SDK's.
        ads.setHasUserConsent(false);
        assertFalse(ads.hasAgreedPrivacy());
        assertFalse(AppLovinPrivacySettings.hasUserConsent(context));
    }

    @Test
    public void paidImpressionsReachFirebaseAndAdjustAndAddUpToTheTotal() {
        // Each rewarded impression pays 0.006 USD.
        MaxFullscreenAd.revenues.put(REWARDED, 0.006);
        AdsManager ads = startAds();
        ads.showVideoAds();
        idle();

        assertEquals(asList("ad_impression", "Ad_Impression_Revenue"), firebaseEvents());
        Bundle impression = FirebaseAnalytics.loggedEvents.get(0).second;
        assertEquals(0.006, impression.getDouble("value"), 1e-9);
        assertEquals("AppLovin", impression.getString("ad_source"));
        assertEquals(REWARDED, impression.getString("ad_unit_name"));
        // The running total 0.006 is kept as a float in CDPlatformKitAroCache.
        assertEquals(0.006f, activity.getSharedPreferences("CDPlatformKitAroCache", Context.MODE_PRIVATE)
                .getFloat("total_ads_revenue_usd", 0f), 1e-9);

        AdjustAdRevenue adjust = Adjust.trackedAdRevenues.get(0);
        assertEquals("applovin_max_sdk", adjust.source);
        assertEquals(0.006, adjust.revenue, 1e-9);
        assertEquals("USD", adjust.currency);
        assertEquals(REWARDED, adjust.adRevenueUnit);

        // The second show brings the total to 0.012, which logs Total_Ads_Revenue_001 where 0.006
        // did not, and the stored sum goes back to 0.
        ads.showVideoAds();
        idle();
        assertEquals(asList("ad_impression", "Ad_Impression_Revenue", "ad_impression", "Ad_Impression_Revenue",
                "Total_Ads_Revenue_001"), firebaseEvents());
        // Index 4 is Total_Ads_Revenue_001, the fifth event logged.
        assertEquals(0.012, FirebaseAnalytics.loggedEvents.get(4).second.getDouble("value"), 1e-6);
        assertEquals(0f, activity.getSharedPreferences("CDPlatformKitAroCache", Context.MODE_PRIVATE)
                .getFloat("total_ads_revenue_usd", -1f), 0);
        // Adjust gets one record per paid impression and no total event.
        assertEquals(2, Adjust.trackedAdRevenues.size());
    }

    @Test
    public void revenueFlagsOffSendNothing() throws Exception {
        // With both revenue switches off, the game still hears AdRevenuePaid but Firebase and
        // Adjust receive nothing.
        setMetaData("CDPLATFORMKIT_FIREBASE_ARO_ENABLED", "false");
        setMetaData("ADJUST_SWITCH", "false");
        MaxFullscreenAd.revenues.put(REWARDED, 0.006);
        AdsManager ads = startAds();
        ads.showVideoAds();
        idle();

        assertTrue(adEvents().contains("AdRevenuePaid"));
        assertTrue(FirebaseAnalytics.loggedEvents.isEmpty());
        assertTrue(Adjust.trackedAdRevenues.isEmpty());
    }

    @Test
    public void purchaseAroLogsPositiveValuesOnly() {
        launch();
        // Zero is dropped; only the 1.99 purchase is logged, as google_purchase revenue.
        AdsManager.Instance().purchaseARO(0);
        AdsManager.Instance().purchaseARO(1.99);

        assertEquals(asList("Purchase_ARO_Revenue"), firebaseEvents());
        Bundle purchase = FirebaseAnalytics.loggedEvents.get(0).second;
        assertEquals(1.99, purchase.getDouble("value"), 1e-9);
        assertEquals("google_purchase", purchase.getString("revenue_source"));
    }

    // Instrumented, the manager reads Robolectric's clock, so the ad's three seconds pass at once.
    @Test
    @Config(instrumentedPackages = "com.galvatix.library")
    public void easEventsFollowTheRewardedAd() throws Exception {
        // The user clicks during the ad, and the ad stays on screen 3000 ms.
        MaxFullscreenAd.userClicks = true;
        MaxFullscreenAd.displayMillis = 3000;
        AdsManager ads = startAds();
        ads.showVideoAds();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        // Two ad_load events at launch come before the rewarded cycle, and a final ad_load comes
        // from its reload.
        assertEquals(asList("ad_load", "ad_load", "ad_show", "ad_play_start", "ad_click", "ad_complete",
                "ad_play_end", "ad_load"), easEvents());
        JSONObject end = easEvent("ad_play_end", 0);
        assertEquals("max", end.getString("ad_platform"));
        assertEquals(REWARDED, end.getString("placement_id"));
        // 3000 ms of display is reported as 3 whole seconds.
        assertEquals(3, end.getInt("duration"));
        assertTrue(end.getBoolean("is_complete"));
    }

    @Test
    public void easEventsMapTheNetworkTypeAndEcpm() throws Exception {
        // Google AdMob maps to advertiser_type admob; Some Network becomes some_network.
        MaxFullscreenAd.networkNames.put(REWARDED, "Google AdMob");
        MaxFullscreenAd.revenues.put(REWARDED, 0.0123);
        MaxFullscreenAd.networkNames.put(INTERSTITIAL, "Some Network");
        AdsManager ads = startAds();
        ads.showVideoAds();
        idle();
        ads.showInterstitialAds();
        idle();

        JSONObject rewarded = easEvent("ad_show", 0);
        assertEquals("admob", rewarded.getString("advertiser_type"));
        assertEquals("reward", rewarded.getString("ad_type"));
        // 0.0123 USD per impression is 12.3 per thousand, sent as 12; the interstitial, with no
        // revenue set, gives 0.
        assertEquals(12, rewarded.getInt("ecpm"));
        JSONObject interstitial = easEvent("ad_show", 1);
        assertEquals("some_network", interstitial.getString("advertiser_type"));
        assertEquals("interstitial", interstitial.getString("ad_type"));
        assertEquals(0, interstitial.getInt("ecpm"));
    }

    @Test
    public void noFillRetriesAfterTwoThenFourSeconds() {
        MaxFullscreenAd.noFillAdUnits.add(REWARDED);
        AdsManager ads = startAds();
        // No fill on the rewarded unit schedules the first retry 2000 ms ahead.
        assertEquals(2000, millisToNextTask());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // When that retry also gets no fill, the next one is 4000 ms ahead.
        assertEquals(4000, millisToNextTask());

        MaxFullscreenAd.noFillAdUnits.clear();
        // Fill is allowed again, so the 4000 ms retry loads the rewarded ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertTrue(ads.hasVideoAds());
    }
}
