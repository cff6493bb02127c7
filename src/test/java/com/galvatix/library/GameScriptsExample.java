package com.galvatix.library;

import com.applovin.mediation.ads.MaxFullscreenAd;
import com.unity3d.player.UnityPlayer;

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
        launch();

        AdsManager ads = AdsManager.Instance();
        ads.setAdsHandler("AdsHandler");
        System.out.println("ads platform: " + ads.getCurrentPlatform() + ", rewarded ready: " + ads.hasVideoAds());
        ads.AgreePrivacy();
        ads.showVideoAds();
        idle();
        ads.showInterstitialAds();
        idle();

        for (String[] message : UnityPlayer.sentMessages) {
            System.out.println(message[0] + "." + message[1] + " <- " + message[2]);
        }
    }
}
