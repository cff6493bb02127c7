/*
 * Plays one whole session as the game's scripts would: it seeds ad revenue and a product, launches
 * the activity, then drives remote config, an A/B test, consent, ads and billing in turn, and
 * prints values along the way and finally every message sent to the game. A local ConfigServer
 * serves the config values and experiments, and HttpUtil's URLs are pointed at it before the
 * matching init call reads them. Polling loops wait up to ten seconds for results that arrive off
 * the main thread.
 */
package com.galvatix.library;

import com.applovin.mediation.ads.MaxFullscreenAd;
import com.norrivex.vegas.resort.casino.tycoon.empire.slot.R;
import com.unity3d.player.UnityPlayer;
import com.yifants.sdk.purchase.GoogleBillingUtil;
import com.zenratra.core.plugin.UmpSdkAgent;
import com.zenratra.sdk.cconfig.RemoteConfigSettings;
import com.zenratra.sdk.cconfig.YFRemoteConfig;
import com.zenratra.sdk.cconfig.utils.HttpUtil;
import com.zenratra.server.ConfigServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: Android launches the game's activity (Robolectric is the host), then
 * this does what the game's C# scripts do and prints every message that reaches the game.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScriptsExample extends GameTestSupport {

    @Test
    public void playTheGame() throws Exception {
        MaxFullscreenAd.revenues.put("rewarded_ad_unit", 0.0123);
        GoogleBillingUtil.addProduct("coins_100", GoogleBillingUtil.BILLING_TYPE_INAPP, 990000, "USD");
        launch();

        ConfigServer server = ConfigServer.start();
        // updateTime is in seconds, hence the division by 1000.
        server.app("slot_app").updateTime = System.currentTimeMillis() / 1000;
        server.app("slot_app").data = new JSONArray("[{\"k\":\"daily_bonus_coins\",\"v\":\"5000\",\"t\":\"number\"}]");
        // Set before initCofig, which reads these URLs for its fetch.
        HttpUtil.feach_url = server.url() + "/param/v1/";
        HttpUtil.optet_url = server.url();
        YFRemoteConfig config = YFRemoteConfig.getInstance();
        config.setDefaults(R.xml.remote_config_defaults);
        config.setConfigSettings(new RemoteConfigSettings(true));
        config.initCofig(activity);
        System.out.println("daily_bonus_coins (default): " + config.getConfigValue("daily_bonus_coins"));
        // Polls at most 100 times at 100 ms, about ten seconds, and stops as soon as the value is
        // no longer "1000".
        for (int i = 0; i < 100 && "1000".equals(config.getConfigValue("daily_bonus_coins")); i++) {
            Thread.sleep(100);
        }
        System.out.println("daily_bonus_coins (fetched): " + config.getConfigValue("daily_bonus_coins"));

        // Expiry one day ahead: now in seconds plus 86400.
        long expiry = System.currentTimeMillis() / 1000 + 86400;
        server.app("slot_app").experiments = new JSONArray("[{\"path\":\"exp_spin\",\"s\":2,\"e\":1,\"v\":1,\"t\":"
                + expiry + ",\"p\":[{\"k\":\"spin_speed\",\"t\":\"number\",\"v\":\"4\"}]}]");
        HttpUtil.ablog_url = server.url() + "/abtest/v1/";
        config.initABTest(activity);
        final Object[] spinSpeed = new Object[1];
        // A one-slot array holds the result because the lambda can only capture an effectively
        // final variable; 1 is passed as the fallback value.
        config.fastFetchABTest("spin_speed", 1, (Integer value) -> spinSpeed[0] = value);
        for (int i = 0; i < 100 && spinSpeed[0] == null; i++) {
            // The callback is delivered through the main looper, so each pass drains it before
            // sleeping.
            idle();
            Thread.sleep(100);
        }
        System.out.println("spin_speed (A/B test): " + spinSpeed[0]);

        UmpSdkAgent.setIsDebug(true);
        UmpSdkAgent.init(activity);
        idle();
        System.out.println("consent status: " + UmpSdkAgent.getConsentStatus()
                + ", form available: " + UmpSdkAgent.isConsentFormAvailable());

        AdsManager ads = AdsManager.Instance();
        ads.setAdsHandler("AdsHandler");
        System.out.println("ads platform: " + ads.getCurrentPlatform() + ", rewarded ready: " + ads.hasVideoAds());
        // Privacy consent is given before any ad is shown.
        ads.AgreePrivacy();
        ads.showVideoAds();
        idle();
        ads.showInterstitialAds();
        idle();

        AppBillingManager billing = AppBillingManager.Instance();
        billing.unitySetupBilling("BillingHandler", "[{\"sku\":\"coins_100\",\"type\":1}]");
        idle();
        billing.queryProducts();
        idle();
        billing.purchase("coins_100");
        idle();

        for (String[] message : UnityPlayer.sentMessages) {
            // Each message is the receiving object, the method and the payload.
            System.out.println(message[0] + "." + message[1] + " <- " + message[2]);
        }
        server.stop();
    }
}
