/*
 * Checks that launching the activity makes AppLovin the ads platform with a rewarded ad ready, and
 * that billing setup still answers success after UnityPlayer.currentActivity has been cleared.
 */
package com.galvatix.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest extends GameTestSupport {

    @Test
    public void launchStartsTheAdsAndHandsBillingTheActivity() throws Exception {
        launch();

        assertEquals("AppLovin", AdsManager.Instance().getCurrentPlatform());
        assertTrue(AdsManager.Instance().hasVideoAds());

        // Billing must hold the activity it was handed, not only find Unity's.
        UnityPlayer.currentActivity = null;
        // An empty SKU list still yields result true and code 0.
        AppBillingManager.Instance().unitySetupBilling("BillingHandler", "[]");
        idle();
        JSONObject init = messages("_OnInitComplete").get(0);
        assertTrue(init.getBoolean("result"));
        assertEquals(0, init.getInt("code"));
    }
}
