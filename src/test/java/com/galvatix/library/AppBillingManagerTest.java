/*
 * Tests AppBillingManager under Robolectric by filling GoogleBillingUtil's product catalogue,
 * launching the activity, and reading the answers the manager sends to the game through
 * UnityPlayer.sentMessages. Most tests begin with startBilling, which adds one in-app product and
 * one subscription, launches, sets billing up and drains the main looper so the connection
 * callbacks have run. Helpers pick the newest answer of a given method, and buyPaid marks the next
 * purchase as paid so the flow goes on to verification. Some tests call listener callbacks such as
 * onPurchasePending or onQueryFail directly to reach the failure paths.
 */
package com.galvatix.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Pair;

import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;
import com.yifants.sdk.purchase.GoogleBillingUtil;
import com.zenratra.sdk.dataacqu.YFDataAgent;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppBillingManagerTest extends GameTestSupport {
    /**
     * Type 1 pairs with the in-app catalogue entry and type 2 with the subscription entry added in
     * startBilling.
     */
    private static final String SKUS = "[{\"sku\":\"coins_100\",\"type\":1},{\"sku\":\"vip_month\",\"type\":2}]";

    private AppBillingManager startBilling() {
        // Prices are in micros: 990000 micros is $0.99 and 4990000 is $4.99, as
        // queryProductsSendsBothTypesWithPrices checks.
        GoogleBillingUtil.addProduct("coins_100", GoogleBillingUtil.BILLING_TYPE_INAPP, 990000, "USD");
        GoogleBillingUtil.addProduct("vip_month", GoogleBillingUtil.BILLING_TYPE_SUBS, 4990000, "USD");
        launch();
        AppBillingManager billing = AppBillingManager.Instance();
        billing.unitySetupBilling("BillingHandler", SKUS);
        // The connection result is posted to the main looper, so without this idle the manager is
        // not yet connected and queryProducts fails, as queryProductsBeforeSetupFails shows.
        idle();
        return billing;
    }

    /**
     * If no answer of this method was sent, get(-1) throws, so a missing answer fails the test
     * instead of passing silently.
     */
    private static JSONObject last(String method) throws Exception {
        List<JSONObject> sent = messages(method);
        return sent.get(sent.size() - 1);
    }

    /**
     * Unlike last, this needs the product query to be the newest message of any method, and it
     * URL-decodes the payload before parsing because messages() would read it raw.
     */
    private static JSONObject lastProductQuery() throws Exception {
        String[] message = UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1);
        assertEquals("_OnProductQueryComplete", message[1]);
        return new JSONObject(URLDecoder.decode(message[2], "UTF-8"));
    }

    /**
     * Counts matching events across the whole test, since YFDataAgent.trackedEvents is only
     * cleared in resetState.
     */
    private static int easEventCount(String name) {
        int count = 0;
        for (Pair<String, JSONObject> event : YFDataAgent.trackedEvents) {
            if (event.first.equals(name)) count++;
        }
        return count;
    }

    /**
     * Without setNextPurchasePaid the purchase ends with code 1 and no verification, as
     * unpaidPurchaseIsCanceled shows; vip_month is routed through purchaseSubs because it is the
     * subscription.
     */
    private JSONObject buyPaid(AppBillingManager billing, String productId) throws Exception {
        GoogleBillingUtil.setNextPurchasePaid();
        if (productId.equals("vip_month")) {
            billing.purchaseSubs(productId);
        } else {
            billing.purchase(productId);
        }
        idle();
        return last("_OnPurchaseComplete");
    }

    @Test
    public void setupAnswersInitComplete() throws Exception {
        AppBillingManager billing = startBilling();
        JSONObject init = last("_OnInitComplete");
        assertTrue(init.getBoolean("result"));
        assertEquals(0, init.getInt("code"));
        assertTrue(billing.isConnection());
        // A reconnect sends a second _OnInitComplete, so the count below is 2.
        billing.reconnect();
        idle();
        assertEquals(2, messages("_OnInitComplete").size());

        // Invalid SKU JSON is answered at once, without an idle, with result false and code
        // -10003.
        billing.unitySetupBilling("BillingHandler", "not json");
        init = last("_OnInitComplete");
        assertFalse(init.getBoolean("result"));
        assertEquals(-10003, init.getInt("code"));
    }

    @Test
    public void queryProductsSendsBothTypesWithPrices() throws Exception {
        AppBillingManager billing = startBilling();
        billing.queryProducts();
        idle();

        JSONObject result = lastProductQuery();
        assertTrue(result.getBoolean("result"));
        JSONArray products = result.getJSONArray("products");
        assertEquals(2, products.length());
        JSONObject coins = products.getJSONObject(0);
        assertEquals("coins_100", coins.getString("productId"));
        assertEquals("$0.99", coins.getString("priceDisplay"));
        assertEquals("USD", coins.getString("currencyCode"));
        assertEquals(990000, coins.getLong("priceAmountMicros"));
        // priceValue comes from the micros: 990000 / 1,000,000 = 0.99, written with six decimals
        // as "0.990000".
        assertEquals("0.990000", coins.getString("priceValue"));
        assertEquals("vip_month", products.getJSONObject(1).getString("productId"));
    }

    @Test
    public void queryProductsBeforeSetupFails() throws Exception {
        launch();
        AppBillingManager billing = AppBillingManager.Instance();
        billing.unitySetupBilling("BillingHandler", SKUS);
        // No idle after setup, so the query runs before the connection completes and the answer
        // reports result false.
        billing.queryProducts();

        assertFalse(lastProductQuery().getBoolean("result"));
    }

    @Test
    public void unpaidPurchaseIsCanceled() throws Exception {
        AppBillingManager billing = startBilling();
        billing.purchase("coins_100");
        idle();

        assertEquals(1, last("_OnPurchaseComplete").getInt("code"));
        assertTrue(messages("_OnVerifyComplete").isEmpty());
    }

    @Test
    public void paidPurchaseCompletesAndVerifiesLocally() throws Exception {
        // The meta-data must be set before startBilling so that setup reads it; with verification
        // off a verify answer with state 200 still arrives.
        setMetaData("CDPLATFORMKIT_GOOGLE_PLAY_BILLING_ZENRATRA_VERIFY", "false");
        AppBillingManager billing = startBilling();
        JSONObject purchase = buyPaid(billing, "coins_100");

        assertEquals(0, purchase.getInt("code"));
        assertEquals("coins_100", purchase.getString("productId"));
        JSONObject info = last("_OnVerifyComplete").getJSONObject("info");
        assertEquals(200, info.getInt("state"));
        assertEquals(0, info.getInt("purchaseState"));
        assertEquals(purchase.getString("token"), info.getString("purchaseToken"));
        assertEquals(1, easEventCount("purchase_first"));
    }

    @Test
    public void paidPurchaseVerifiesThroughTheVerifyService() throws Exception {
        AppBillingManager billing = startBilling();
        // With the default meta-data, the subscription's verify answer carries orderType 1 and
        // echoes the purchase signature.
        JSONObject purchase = buyPaid(billing, "vip_month");

        assertEquals(0, purchase.getInt("code"));
        JSONObject info = last("_OnVerifyComplete").getJSONObject("info");
        assertEquals(200, info.getInt("state"));
        assertEquals(0, info.getInt("purchaseState"));
        assertEquals(1, info.getInt("orderType"));
        assertEquals(purchase.getString("signature"), info.getString("signature"));
        assertEquals(1, easEventCount("purchase_first"));
    }

    @Test
    public void consumeAnswersOwnedAndUnknownTokens() throws Exception {
        AppBillingManager billing = startBilling();
        String token = buyPaid(billing, "coins_100").getString("token");

        billing.consume(token);
        idle();
        assertEquals(0, last("_OnConsumeComplete").getInt("code"));
        // A token that was never bought is answered with code 8 instead of 0.
        billing.consume("unknown-token");
        idle();
        assertEquals(8, last("_OnConsumeComplete").getInt("code"));
    }

    @Test
    public void queryOrdersListsOwnedPurchasesOfBothTypes() throws Exception {
        AppBillingManager billing = startBilling();
        String coins = buyPaid(billing, "coins_100").getString("token");
        String vip = buyPaid(billing, "vip_month").getString("token");
        billing.queryOrders();
        idle();

        JSONArray orders = last("_OnOrderQueryComplete").getJSONArray("orders");
        assertEquals(2, orders.length());
        // Orders come back in purchase order: the in-app purchase first, then the subscription.
        assertEquals(coins, orders.getJSONObject(0).getString("token"));
        assertEquals(vip, orders.getJSONObject(1).getString("token"));
    }

    // Instrumented, the purchase SDK's stand-in reads Robolectric's clock, so a month passes at once.
    @Test
    @Config(instrumentedPackages = "com.yifants.sdk.purchase")
    public void subscriptionIsValidWhileRenewingOrNotExpired() throws Exception {
        AppBillingManager billing = startBilling();
        String token = buyPaid(billing, "vip_month").getString("token");

        billing.validSubscription("vip_month", token);
        idle();
        assertTrue(last("_OnOrderValidComplete").getBoolean("isValid"));

        // A cancelled subscription stays valid until its period ends.
        GoogleBillingUtil.cancelSubscription(token);
        billing.validSubscription("vip_month", token);
        idle();
        assertTrue(last("_OnOrderValidComplete").getBoolean("isValid"));

        // Advances Robolectric's clock by 31 days, beyond the one-month period, so the next check
        // reports invalid and complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(31));
        billing.validSubscription("vip_month", token);
        idle();
        JSONObject expired = last("_OnOrderValidComplete");
        assertFalse(expired.getBoolean("isValid"));
        assertTrue(expired.getBoolean("isComplete"));

        billing.validSubscription("vip_month", "unknown-token");
        idle();
        assertFalse(last("_OnOrderValidComplete").getBoolean("isValid"));
    }

    @Test
    public void subscriptionWithoutVerificationCountsAsValid() throws Exception {
        setMetaData("CDPLATFORMKIT_GOOGLE_PLAY_BILLING_ZENRATRA_VERIFY", "false");
        AppBillingManager billing = startBilling();
        // With verification off the answer is sent without an idle, and any token counts as valid.
        billing.validSubscription("vip_month", "any-token");

        assertTrue(last("_OnOrderValidComplete").getBoolean("isValid"));
    }

    @Test
    public void orderFinishReachesTheStore() throws Exception {
        AppBillingManager billing = startBilling();
        String orderId = buyPaid(billing, "coins_100").getString("orderId");
        billing.orderFinish(orderId);
        // An empty order id leaves no entry, so orderStatuses holds exactly one status, 1, for the
        // real order.
        billing.orderFinish("");

        assertEquals(Integer.valueOf(1), GoogleBillingUtil.orderStatuses.get(orderId));
        assertEquals(1, GoogleBillingUtil.orderStatuses.size());
    }

    @Test
    public void pendingAndTokenlessPurchasesAreNotSuccesses() throws Exception {
        AppBillingManager billing = startBilling();
        Purchase pending = new Purchase("{\"productId\":\"coins_100\",\"purchaseToken\":\"t1\",\"orderId\":\"o1\"}", "sig");
        // A pending purchase is reported with code -10004 and keeps its productId.
        billing.onPurchasePending(0, pending);
        JSONObject result = last("_OnPurchaseComplete");
        assertEquals(-10004, result.getInt("code"));
        assertEquals("coins_100", result.getString("productId"));

        // A purchase with no purchaseToken is answered with code 6 and never reaches verification.
        billing.onPurchaseCompleted(0, new Purchase("{\"productId\":\"coins_100\"}", "sig"));
        assertEquals(6, last("_OnPurchaseComplete").getInt("code"));
        assertTrue(messages("_OnVerifyComplete").isEmpty());
    }

    @Test
    public void productQueryFailsWhenOneTypeFails() throws Exception {
        AppBillingManager billing = startBilling();
        billing.queryProducts();
        // The subscription query fails before idle lets the in-app query finish; the caller still
        // gets a single answer, with result false and the one in-app product.
        billing.onQueryFail(6, GoogleBillingUtil.BILLING_TYPE_SUBS, null);
        idle();

        JSONObject result = lastProductQuery();
        assertFalse(result.getBoolean("result"));
        assertEquals(1, result.getJSONArray("products").length());
        int answers = 0;
        for (String[] message : UnityPlayer.sentMessages) {
            if (message[1].equals("_OnProductQueryComplete")) answers++;
        }
        assertEquals(1, answers);
    }
}
