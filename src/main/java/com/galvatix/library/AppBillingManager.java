/*
 * Connects Unity game code to Google Play billing through GoogleBillingUtil and
 * VerifyPurchaseUtil, and turns each SDK callback into a JSON message that
 * UnityPlayer.UnitySendMessage delivers to the object named at setup. unitySetupBilling splits the
 * SKU list, marks setup as requested and builds the billing objects on the current activity's UI
 * thread. onActivityAvailable retries that setup once an activity exists. Product and order
 * queries each keep one outstanding request object, which the in-app and subscription callbacks
 * fill and which goes to Unity once both branches are ready. A completed purchase is reported at
 * once and then verified remotely or locally; pendingPurchases, keyed by token, links the verify
 * callback back to the purchase data.
 */
package com.galvatix.library;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;
import com.yifants.sdk.purchase.GoogleBillingUtil;
import com.yifants.sdk.purchase.GoogleDetails;
import com.yifants.sdk.purchase.GooglePurchase;
import com.yifants.sdk.purchase.VerifyPurchaseUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One shared instance is registered as the listener for every billing and verify callback, so all
 * results come back through the override methods below and are forwarded to Unity.
 */
public class AppBillingManager implements GoogleBillingUtil.OnStartSetupFinishedListener,
        GoogleBillingUtil.OnQueryFinishedListener,
        GoogleBillingUtil.OnConsumeFinishedListener,
        VerifyPurchaseUtil.OnVerifyPurchaseListener,
        GoogleBillingUtil.OnQueryHistoryQurchaseListener,
        GoogleBillingUtil.OnQuerySubValidListener,
        GoogleBillingUtil.OnQueryPurchasesAsyncListener,
        GoogleBillingUtil.OnPurchaseFinishedListener {

    private static final String TAG = "GalvaTixBilling";
    /**
     * Manifest application meta-data keys, read on each setup by setupOnUiThread through
     * getBooleanMetaData; both default to false when absent.
     */
    private static final String META_BILLING_ZENRATRA_VERIFY = "CDPLATFORMKIT_GOOGLE_PLAY_BILLING_ZENRATRA_VERIFY";
    private static final String META_BILLING_AUTO_CONSUME = "CDPLATFORMKIT_GOOGLE_PLAY_BILLING_AUTO_CONSUME";
    /**
     * Negative codes of this class's own, kept apart from the billing response codes that are
     * passed through unchanged.
     */
    private static final int ERROR_NO_ACTIVITY = -10001;
    private static final int ERROR_EXCEPTION = -10003;
    private static final int ERROR_PURCHASE_PENDING = -10004;
    /**
     * The "type" value in the SKU JSON that puts a SKU in the subscription list; any other value,
     * or no type, means in-app.
     */
    private static final int PRODUCT_TYPE_SUBSCRIPTION = 2;
    /**
     * Zero serves both as the success purchase state and as the success code sent to Unity, which
     * is why onPurchasePending replaces a zero response.
     */
    private static final int PURCHASE_STATE_SUCCESS = 0;
    /**
     * The verify "state" that, together with purchase state 0, counts as verified for
     * trackFirstPurchaseIfVerified.
     */
    private static final int VERIFY_STATE_SUCCESS = 200;
    private static final String COMMON_EVENT_FIRST_PURCHASE = "purchase_first";

    /**
     * Method names called on the Unity object; each message is a JSON string, and only the product
     * query message is URL-encoded.
     */
    private static final String INIT_COMPLETE = "_OnInitComplete";
    private static final String VERIFY_COMPLETE = "_OnVerifyComplete";
    private static final String ORDER_QUERY_COMPLETE = "_OnOrderQueryComplete";
    private static final String PRODUCT_QUERY_COMPLETE = "_OnProductQueryComplete";
    private static final String ORDER_VALID_COMPLETE = "_OnOrderValidComplete";
    private static final String PURCHASE_COMPLETE = "_OnPurchaseComplete";
    private static final String CONSUME_COMPLETE = "_OnConsumeComplete";

    private static AppBillingManager instance;

    /**
     * Guards the setup flags, pendingPurchases and both outstanding query requests, because SDK
     * callbacks and Unity calls can arrive on different threads.
     */
    private final Object lock = new Object();
    /**
     * Token to purchase data, held from onPurchaseCompleted until buildVerifiedInfo or the local
     * verify path removes it.
     */
    private final Map<String, PurchaseInfo> pendingPurchases = new HashMap<>();

    /**
     * Set by onActivityAvailable or cached from UnityPlayer.currentActivity, and read from Unity
     * calls, UI-thread runnables and callbacks alike.
     */
    private volatile Activity activity;
    /**
     * While null or empty, callUnity drops every message, so results produced before
     * unitySetupBilling never reach Unity.
     */
    private String unityObjectName;
    /**
     * Null until setupOnUiThread's build returns; public methods copy it into a local once so that
     * a later rebuild cannot swap it mid-call.
     */
    private GoogleBillingUtil googleBillingUtil;
    private VerifyPurchaseUtil verifyPurchaseUtil;
    /**
     * Non-null only while a query is outstanding; a new query of the same kind is refused until
     * the callback path sets it back to null.
     */
    private QueryProductsRequest queryProductsRequest;
    private QueryOrdersRequest queryOrderRequest;
    /**
     * Start empty so that, before setup, both branches of a query count as ready at once.
     */
    private String[] inAppSkus = new String[0];
    private String[] subSkus = new String[0];
    private boolean setupRequested;
    private boolean setupInProgress;
    private boolean zenratraVerifyEnabled;

    public static AppBillingManager Instance() {
        if (instance == null) {
            synchronized (AppBillingManager.class) {
                if (instance == null) {
                    instance = new AppBillingManager();
                }
            }
        }
        return instance;
    }

    /**
     * Stores the activity first so a later runSetup can use it, then starts setup only if
     * unitySetupBilling already asked for it and no billing object exists or is being built.
     * runSetup checks the flags again under lock, which covers a setup started between this check
     * and that call.
     */
    public void onActivityAvailable(Activity currentActivity) {
        if (currentActivity == null) {
            return;
        }
        this.activity = currentActivity;
        synchronized (lock) {
            if (!setupRequested || googleBillingUtil != null || setupInProgress) {
                return;
            }
        }
        runSetup();
    }

    /**
     * Accepts a JSON array such as [{"sku":"gems","type":1},{"sku":"vip","type":2}], giving
     * inAppSkus ["gems"] and subSkus ["vip"]. Entries whose sku is missing or empty are skipped,
     * and a null string is read as an empty array. Any parse error, including an element that is
     * not an object, reports an init failure with ERROR_EXCEPTION and leaves the SKU arrays and
     * setupRequested as they were.
     */
    public void unitySetupBilling(String unityObject, String skuListJson) {
        // Set before parsing so that a parse failure can still be reported to Unity.
        unityObjectName = unityObject;
        String normalizedSkuListJson = skuListJson == null ? "[]" : skuListJson;
        try {
            JSONArray skuArray = new JSONArray(normalizedSkuListJson);
            List<String> inAppList = new ArrayList<>();
            List<String> subsList = new ArrayList<>();
            for (int i = 0; i < skuArray.length(); i++) {
                JSONObject skuInfo = skuArray.getJSONObject(i);
                String sku = skuInfo.optString("sku", "");
                if (sku.length() == 0) {
                    continue;
                }
                if (skuInfo.optInt("type", 0) == PRODUCT_TYPE_SUBSCRIPTION) {
                    subsList.add(sku);
                } else {
                    inAppList.add(sku);
                }
            }
            // The SKU arrays are replaced only after the whole list has parsed, so a failed call
            // keeps the previous lists.
            inAppSkus = inAppList.toArray(new String[0]);
            subSkus = subsList.toArray(new String[0]);
            synchronized (lock) {
                setupRequested = true;
            }
            runSetup();
        } catch (Exception e) {
            Log.e(TAG, "Billing setup parse failed.", e);
            callUnityInit(false, ERROR_EXCEPTION);
        }
    }

    /**
     * Any Throwable from the readiness check counts as not connected, so callers simply report
     * that billing is not ready.
     */
    public boolean isConnection() {
        try {
            return googleBillingUtil != null && googleBillingUtil.isReady();
        } catch (Throwable e) {
            Log.w(TAG, "Billing readiness check failed.", e);
            return false;
        }
    }

    /**
     * Reports code -1 at once when there is no activity or billing is not ready. Otherwise it
     * starts the purchase flow on the UI thread, and the outcome arrives later through the
     * onPurchase callbacks. Only a throw while launching is reported from here, with
     * ERROR_EXCEPTION.
     */
    public void purchase(final String productId) {
        final Activity currentActivity = currentActivity();
        final GoogleBillingUtil billingUtil = googleBillingUtil;
        if (currentActivity == null || billingUtil == null || !isConnection()) {
            callUnityPurchase(-1, "Billing is not ready.", productId, "", "");
            return;
        }

        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    billingUtil.purchaseInApp(currentActivity, productId);
                } catch (Throwable e) {
                    Log.e(TAG, "Billing purchase failed to launch.", e);
                    callUnityPurchase(ERROR_EXCEPTION, e.getMessage(), productId, "", "");
                }
            }
        });
    }

    /**
     * Same flow as purchase, but for a subscription SKU.
     */
    public void purchaseSubs(final String subsProductId) {
        final Activity currentActivity = currentActivity();
        final GoogleBillingUtil billingUtil = googleBillingUtil;
        if (currentActivity == null || billingUtil == null || !isConnection()) {
            callUnityPurchase(-1, "Billing is not ready.", subsProductId, "", "");
            return;
        }

        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    billingUtil.purchaseSubs(currentActivity, subsProductId);
                } catch (Throwable e) {
                    Log.e(TAG, "Billing subscription failed to launch.", e);
                    callUnityPurchase(ERROR_EXCEPTION, e.getMessage(), subsProductId, "", "");
                }
            }
        });
    }

    /**
     * Unlike purchase, this does not check isConnection. The result comes through
     * onConsumeSuccess, onConsumeFail or onRepeatConsume, and only a missing billing object (-1)
     * or a throw (ERROR_EXCEPTION) is reported from here.
     */
    public void consume(String purchaseToken) {
        GoogleBillingUtil billingUtil = googleBillingUtil;
        if (billingUtil == null) {
            callUnityConsume(-1, purchaseToken);
            return;
        }
        try {
            billingUtil.consumeAsync(purchaseToken);
        } catch (Throwable e) {
            Log.e(TAG, "Billing consume failed.", e);
            callUnityConsume(ERROR_EXCEPTION, purchaseToken);
        }
    }

    /**
     * Reports an empty order list at once when billing is not ready. A call made while a query is
     * already outstanding returns with no message of its own, because the outstanding query's
     * result is the one sent. A branch with no SKUs starts ready: with 2 in-app SKUs and 0
     * subscription SKUs, only queryPurchasesInApp runs, and the result goes out when the in-app
     * callback arrives.
     */
    public void queryOrders() {
        GoogleBillingUtil billingUtil = googleBillingUtil;
        if (billingUtil == null || !isConnection()) {
            callUnityOrder(new QueryOrdersRequest());
            return;
        }

        QueryOrdersRequest request = new QueryOrdersRequest();
        synchronized (lock) {
            if (queryOrderRequest != null) {
                return;
            }
            request.iapReady = inAppSkus.length == 0;
            request.subReady = subSkus.length == 0;
            request.orders = new JSONArray();
            queryOrderRequest = request;
        }

        // With no SKUs in either list there is nothing to wait for; callUnityOrder also clears
        // queryOrderRequest.
        if (request.iapReady && request.subReady) {
            callUnityOrder(request);
            return;
        }

        try {
            if (!request.iapReady) {
                billingUtil.queryPurchasesInApp();
            }
            if (!request.subReady) {
                billingUtil.queryPurchasesSubs();
            }
        } catch (Throwable e) {
            Log.e(TAG, "Billing order query failed.", e);
            request.iapReady = true;
            request.subReady = true;
            callUnityOrder(request);
        }
    }

    /**
     * Built like queryOrders, but it also carries a success flag that any failing branch turns
     * false, and a product list instead of orders.
     */
    public void queryProducts() {
        GoogleBillingUtil billingUtil = googleBillingUtil;
        if (billingUtil == null || !isConnection()) {
            callUnityQuery(QueryProductsRequest.failed());
            return;
        }

        QueryProductsRequest request = new QueryProductsRequest();
        synchronized (lock) {
            if (queryProductsRequest != null) {
                return;
            }
            request.iapReady = inAppSkus.length == 0;
            request.subReady = subSkus.length == 0;
            request.success = true;
            request.productInfos = new JSONArray();
            queryProductsRequest = request;
        }

        if (request.iapReady && request.subReady) {
            callUnityQuery(request);
            return;
        }

        try {
            if (!request.iapReady) {
                billingUtil.queryInventoryInApp();
            }
            if (!request.subReady) {
                billingUtil.queryInventorySubs();
            }
        } catch (Throwable e) {
            Log.e(TAG, "Billing product query failed.", e);
            request.success = false;
            request.iapReady = true;
            request.subReady = true;
            callUnityQuery(request);
        }
    }

    /**
     * When remote verification is off or was not built, the subscription is reported as valid and
     * complete without any check. Otherwise the answer comes through onQuerySubValidFinish or
     * onQuerySubValidFail.
     */
    public void validSubscription(String productId, String purchaseToken) {
        if (!zenratraVerifyEnabled || verifyPurchaseUtil == null) {
            callUnitySubsValid(productId, true, true);
            return;
        }
        try {
            verifyPurchaseUtil.isValidSubscription(productId, purchaseToken, this);
        } catch (Throwable e) {
            Log.e(TAG, "Billing subscription validation failed.", e);
            callUnitySubsValid(productId, false, true);
        }
    }

    /**
     * Both entry points simply rerun setup; runSetup does nothing unless unitySetupBilling has
     * been called and no setup is running.
     */
    public void reSetupBilling() {
        runSetup();
    }

    public void reconnect() {
        runSetup();
    }

    /**
     * Passes status 1 for a non-empty order id. Failures are only logged, and Unity gets no
     * message either way.
     */
    public void orderFinish(String orderId) {
        GoogleBillingUtil billingUtil = googleBillingUtil;
        if (billingUtil == null || orderId == null || orderId.length() == 0) {
            return;
        }
        try {
            billingUtil.updateStatus(orderId, 1);
        } catch (Throwable e) {
            Log.w(TAG, "Billing order status update failed.", e);
        }
    }

    @Override
    public void onSetupSuccess() {
        synchronized (lock) {
            setupInProgress = false;
        }
        callUnityInit(true, PURCHASE_STATE_SUCCESS);
    }

    @Override
    public void onSetupFail(int billingResponse) {
        synchronized (lock) {
            setupInProgress = false;
        }
        callUnityInit(false, billingResponse);
    }

    @Override
    public void onSetupError() {
        synchronized (lock) {
            setupInProgress = false;
        }
        callUnityInit(false, ERROR_EXCEPTION);
    }

    @Override
    public void onPurchasePending(int billingResponse, Purchase purchase) {
        PurchaseInfo info = PurchaseInfo.fromPurchase(purchase, billingResponse);
        int code = billingResponse == PURCHASE_STATE_SUCCESS ? ERROR_PURCHASE_PENDING : billingResponse;
        callUnityPurchase(code, "Purchase Pending", info.productId, info.orderId, info.token);
    }

    @Override
    public void onPurchaseError(String message) {
        callUnityPurchase(6, nullToEmpty(message), "", "", "");
    }

    @Override
    public void onPurchaseCanceled() {
        callUnityPurchase(1, "Purchase Canceled", "", "", "");
    }

    @Override
    public void onPurchaseFailed(int billingResponse) {
        callUnityPurchase(billingResponse, "Purchase Failed! SDK Code = " + billingResponse, "", "", "");
    }

    @Override
    public void onPurchaseCompleted(final int billingResponse, Purchase purchase) {
        final PurchaseInfo info = PurchaseInfo.fromPurchase(purchase, billingResponse);
        // A purchase without a product id or token is reported with code 6, is not stored and is
        // not verified.
        if (info.productId.length() == 0 || info.token.length() == 0) {
            callUnityPurchase(6, "Purchase success did not include a product id or token.", info.productId, info.orderId, info.token);
            return;
        }

        // Stored before anything else so that buildVerifiedInfo can recover the product, order and
        // signature by token when the verify result comes in.
        synchronized (lock) {
            pendingPurchases.put(info.token, info);
        }
        callUnityPurchase(0, "Purchase Success", info.productId, info.orderId, info.token, info.signature, info.purchaseTime);

        if (zenratraVerifyEnabled && verifyPurchaseUtil != null) {
            try {
                Map<String, Object> mmpCondition = new HashMap<>();
                // Uses the same "signature" key that extractSignature later reads from the
                // verified purchase's condition JSON.
                mmpCondition.put("signature", info.signature);
                verifyPurchaseUtil.verifyPurchase(billingResponse, purchase, mmpCondition);
                return;
            } catch (Throwable e) {
                Log.e(TAG, "Billing purchase verification failed to start.", e);
            }
        }

        // On the local path the entry is dropped here; buildLocalVerifyInfo then takes
        // billingResponse from info, not from the 0 passed in.
        removePendingPurchase(info.token);
        callUnityVerify(0, buildLocalVerifyInfo(info, VERIFY_STATE_SUCCESS, PURCHASE_STATE_SUCCESS, PURCHASE_STATE_SUCCESS));
    }

    @Override
    public void onConsumeSuccess(final String purchaseToken) {
        callUnityConsume(0, purchaseToken);
    }

    @Override
    public void onConsumeFail(int billingResponse, String purchaseToken) {
        callUnityConsume(billingResponse, purchaseToken);
    }

    /**
     * A repeated consume of the same token is reported to Unity as a successful consume.
     */
    @Override
    public void onRepeatConsume(final String purchaseToken) {
        callUnityConsume(0, purchaseToken);
    }

    @Override
    public void onQueryError() {
        QueryProductsRequest request;
        synchronized (lock) {
            request = queryProductsRequest;
            if (request == null) {
                return;
            }
            request.success = false;
            request.iapReady = true;
            request.subReady = true;
            queryProductsRequest = null;
        }
        callUnityQuery(request);
    }

    @Override
    public void onQueryFail(int billingResponse, String queryType, List<GoogleDetails> details) {
        QueryProductsRequest completeRequest = null;
        synchronized (lock) {
            QueryProductsRequest request = queryProductsRequest;
            if (request == null) {
                return;
            }
            markProductBranchReady(request, queryType);
            request.success = false;
            if (request.iapReady && request.subReady) {
                queryProductsRequest = null;
                completeRequest = request;
            }
        }
        if (completeRequest != null) {
            callUnityQuery(completeRequest);
        }
    }

    @Override
    public void onQuerySuccess(String queryType, List<GoogleDetails> details) {
        QueryProductsRequest completeRequest = null;
        synchronized (lock) {
            QueryProductsRequest request = queryProductsRequest;
            if (request == null) {
                return;
            }
            if (markProductBranchReady(request, queryType) && details != null) {
                try {
                    for (GoogleDetails detail : details) {
                        if (detail == null) {
                            continue;
                        }
                        JSONObject productInfo = new JSONObject();
                        productInfo.put("productId", nullToEmpty(detail.getProductId()));
                        productInfo.put("priceDisplay", nullToEmpty(detail.getFormattedPrice()));
                        productInfo.put("currencyCode", nullToEmpty(detail.getPriceCurrencyCode()));
                        productInfo.put("priceAmountMicros", detail.getPriceAmountMicros());
                        productInfo.put("priceValue", String.format(Locale.US, "%f", detail.getPriceAmountMicros() / 1000000.0d));
                        request.productInfos.put(productInfo);
                    }
                } catch (Exception e) {
                    request.success = false;
                    Log.e(TAG, "Billing product result parse failed.", e);
                }
            }
            if (request.iapReady && request.subReady) {
                queryProductsRequest = null;
                completeRequest = request;
            }
        }
        if (completeRequest != null) {
            callUnityQuery(completeRequest);
        }
    }

    @Override
    public void onVerifyFinish(GooglePurchase purchase) {
        callUnityVerify(0, buildVerifiedInfo(purchase, null, PURCHASE_STATE_SUCCESS));
    }

    @Override
    public void onVerifyError(int responseCode, GooglePurchase purchase) {
        callUnityVerify(0, buildVerifiedInfo(purchase, null, responseCode));
    }

    @Override
    public void onQuerySubValidFail(String productId, int billingResponse, String message) {
        callUnitySubsValid(productId, false, billingResponse != 100);
    }

    @Override
    public void onQuerySubValidFinish(GooglePurchase subscription) {
        if (subscription == null) {
            callUnitySubsValid("", false, true);
            return;
        }

        if (!subscription.isValidSub()) {
            callUnitySubsValid(nullToEmpty(subscription.getProductId()), false, true);
            return;
        }

        if (subscription.isAutoRenewing()) {
            callUnitySubsValid(nullToEmpty(subscription.getProductId()), true, true);
            return;
        }

        long nowTimestamp = subscription.getServerTimeMillis();
        long endTimestamp = subscription.getExpiryTimeMillis();
        callUnitySubsValid(nullToEmpty(subscription.getProductId()), nowTimestamp < endTimestamp, true);
    }

    @Override
    public void onPurchaseHistoryResponse(String queryType, int responseCode, List<Purchase> purchases) {
    }

    @Override
    public void onQueryPurchasesAsyncCallback(String queryType, List<Purchase> purchases) {
        QueryOrdersRequest completeRequest = null;
        synchronized (lock) {
            QueryOrdersRequest request = queryOrderRequest;
            if (request == null) {
                return;
            }
            if (markOrderBranchReady(request, queryType) && purchases != null) {
                try {
                    for (Purchase purchase : purchases) {
                        PurchaseInfo info = PurchaseInfo.fromPurchase(purchase, PURCHASE_STATE_SUCCESS);
                        if (info.productId.length() == 0 || info.token.length() == 0) {
                            continue;
                        }
                        JSONObject order = new JSONObject();
                        order.put("orderId", info.orderId);
                        order.put("productId", info.productId);
                        order.put("token", info.token);
                        order.put("signature", info.signature);
                        order.put("purchaseTime", info.purchaseTime);
                        request.orders.put(order);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Billing order result parse failed.", e);
                }
            }
            if (request.iapReady && request.subReady) {
                queryOrderRequest = null;
                completeRequest = request;
            }
        }
        if (completeRequest != null) {
            callUnityOrder(completeRequest);
        }
    }

    /**
     * Reports ERROR_NO_ACTIVITY whenever no activity can be found, even if setup was never
     * requested. setupInProgress is set under lock before posting, so parallel calls post only one
     * setup. It is cleared again by the onSetup callbacks or by setupOnUiThread's catch.
     */
    private void runSetup() {
        final Activity currentActivity = currentActivity();
        if (currentActivity == null) {
            callUnityInit(false, ERROR_NO_ACTIVITY);
            return;
        }
        synchronized (lock) {
            if (!setupRequested || setupInProgress) {
                return;
            }
            setupInProgress = true;
        }
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupOnUiThread(currentActivity);
            }
        });
    }

    /**
     * Reads both meta-data flags on each run. With the verify flag off, verifyPurchaseUtil becomes
     * null, which sends validSubscription and onPurchaseCompleted down their local paths.
     * Auto-consume is forced off, so Unity must call consume itself. googleBillingUtil changes
     * only once build returns, and setup success or failure then arrives through the onSetup
     * callbacks.
     */
    private void setupOnUiThread(final Activity currentActivity) {
        try {
            zenratraVerifyEnabled = getBooleanMetaData(currentActivity, META_BILLING_ZENRATRA_VERIFY, false);
            boolean autoConsume = getBooleanMetaData(currentActivity, META_BILLING_AUTO_CONSUME, false);
            if (autoConsume) {
                Log.w(TAG, "CDPlatformKit ignores Billing autoConsume because Unity consumes explicitly.");
            }

            if (zenratraVerifyEnabled) {
                verifyPurchaseUtil = VerifyPurchaseUtil.getInstance()
                        .setMaxVerifyTime(60)
                        .setOnVerifyPurchaseListener(this)
                        .build(currentActivity);
            } else {
                verifyPurchaseUtil = null;
            }

            googleBillingUtil = GoogleBillingUtil.getInstance()
                    .setDebugAble(Helper.Instance().isDebug())
                    .setAutoConsumeAsync(false)
                    .setAutoVerifyPurchase(null)
                    .setInAppSKUS(inAppSkus)
                    .setSubsSKUS(subSkus)
                    .setOnStartSetupFinishedListener(this)
                    .setOnQueryFinishedListener(this)
                    .setOnPurchaseFinishedListener(this)
                    .setOnConsumeFinishedListener(this)
                    .setOnQueryHistoryQurchaseListener(this)
                    .setOnQueryPurchasesAsyncListener(this)
                    .build(currentActivity);
        } catch (Throwable e) {
            // Only this path clears the flag directly, because a throw here means no onSetup
            // callback will follow.
            synchronized (lock) {
                setupInProgress = false;
            }
            Log.e(TAG, "Billing setup failed.", e);
            callUnityInit(false, ERROR_EXCEPTION);
        }
    }

    /**
     * Builds the verify payload from stored purchase data. With a null info, the strings are
     * empty, the time is 0 and the billingResponse argument is used. With an info, its own
     * billingResponse wins. orderType is 0 when purchaseState is 0 and -1 otherwise. A failing put
     * is logged and the partly filled object is still returned.
     */
    private JSONObject buildLocalVerifyInfo(PurchaseInfo info, int state, int purchaseState, int billingResponse) {
        JSONObject verifyInfo = new JSONObject();
        try {
            verifyInfo.put("orderId", info == null ? "" : info.orderId);
            verifyInfo.put("productId", info == null ? "" : info.productId);
            verifyInfo.put("orderType", purchaseState == PURCHASE_STATE_SUCCESS ? 0 : -1);
            verifyInfo.put("purchaseTime", info == null ? 0L : info.purchaseTime);
            verifyInfo.put("signature", info == null ? "" : info.signature);
            verifyInfo.put("purchaseToken", info == null ? "" : info.token);
            verifyInfo.put("state", state);
            verifyInfo.put("purchaseState", purchaseState);
            verifyInfo.put("billingResponse", info == null ? billingResponse : info.billingResponse);
        } catch (Exception e) {
            Log.w(TAG, "Billing local verify payload failed.", e);
        }
        return verifyInfo;
    }

    /**
     * Removes the pending entry for the purchase token and uses it as the base payload (the
     * callers here pass a null fallbackInfo). It then overlays non-empty fields from the verified
     * purchase. Purchase state, state, order type, time and billing response are read by method
     * name, so a missing method yields the default: no getPurchaseState gives -1, and then state
     * falls back to fallbackBillingResponse. A null purchase gives purchase state 0 and state 200.
     */
    private JSONObject buildVerifiedInfo(GooglePurchase purchase, PurchaseInfo fallbackInfo, int fallbackBillingResponse) {
        String purchaseToken = purchase == null ? "" : nullToEmpty(purchase.getPurchaseToken());
        PurchaseInfo storedInfo = null;
        synchronized (lock) {
            if (purchaseToken.length() > 0) {
                storedInfo = pendingPurchases.remove(purchaseToken);
            }
        }
        PurchaseInfo info = fallbackInfo != null ? fallbackInfo : storedInfo;
        int purchaseState = purchase == null ? PURCHASE_STATE_SUCCESS : invokeInt(purchase, "getPurchaseState", -1);
        int state = purchase == null ? VERIFY_STATE_SUCCESS : invokeInt(purchase, "getState", purchaseState == PURCHASE_STATE_SUCCESS ? VERIFY_STATE_SUCCESS : fallbackBillingResponse);
        JSONObject verifyInfo = buildLocalVerifyInfo(info, state, purchaseState, fallbackBillingResponse);
        if (purchase != null) {
            try {
                verifyInfo.put("orderId", firstNonEmpty(nullToEmpty(purchase.getOrderId()), verifyInfo.optString("orderId", "")));
                verifyInfo.put("productId", firstNonEmpty(nullToEmpty(purchase.getProductId()), verifyInfo.optString("productId", "")));
                verifyInfo.put("orderType", invokeInt(purchase, "getPurchaseType", verifyInfo.optInt("orderType", -1)));
                verifyInfo.put("purchaseTime", invokeLong(purchase, "getPurchaseTime", verifyInfo.optLong("purchaseTime", 0L)));
                verifyInfo.put("purchaseToken", firstNonEmpty(purchaseToken, verifyInfo.optString("purchaseToken", "")));
                verifyInfo.put("signature", firstNonEmpty(extractSignature(purchase), verifyInfo.optString("signature", "")));
                verifyInfo.put("state", state);
                verifyInfo.put("purchaseState", purchaseState);
                verifyInfo.put("billingResponse", invokeInt(purchase, "getBillingResponse", fallbackBillingResponse));
            } catch (Exception e) {
                Log.w(TAG, "Billing verify result payload fallback used.", e);
            }
        }
        return verifyInfo;
    }

    /**
     * Tokens that are null or empty were never stored, so they are skipped.
     */
    private void removePendingPurchase(String purchaseToken) {
        if (purchaseToken == null || purchaseToken.length() == 0) {
            return;
        }
        synchronized (lock) {
            pendingPurchases.remove(purchaseToken);
        }
    }

    /**
     * Returns true only for the first callback of a branch, so callers add results once per
     * branch. A null or unrecognised queryType marks both branches ready and returns true.
     */
    private boolean markOrderBranchReady(QueryOrdersRequest request, String queryType) {
        if ("subs".equals(queryType)) {
            if (request.subReady) {
                return false;
            }
            request.subReady = true;
            return true;
        }
        if ("inapp".equals(queryType)) {
            if (request.iapReady) {
                return false;
            }
            request.iapReady = true;
            return true;
        }
        request.iapReady = true;
        request.subReady = true;
        return true;
    }

    /**
     * Same rule as markOrderBranchReady, applied to product queries.
     */
    private boolean markProductBranchReady(QueryProductsRequest request, String queryType) {
        if ("subs".equals(queryType)) {
            if (request.subReady) {
                return false;
            }
            request.subReady = true;
            return true;
        }
        if ("inapp".equals(queryType)) {
            if (request.iapReady) {
                return false;
            }
            request.iapReady = true;
            return true;
        }
        request.iapReady = true;
        request.subReady = true;
        return true;
    }

    private void maybeCompleteProductQuery(QueryProductsRequest request) {
        if (request.iapReady && request.subReady) {
            callUnityQuery(request);
        }
    }

    private void maybeCompleteOrderQuery(QueryOrdersRequest request) {
        if (request.iapReady && request.subReady) {
            callUnityOrder(request);
        }
    }

    /**
     * Prefers the stored activity and falls back to UnityPlayer.currentActivity, caching it when
     * non-null. A Throwable from that lookup is ignored and null is returned.
     */
    private Activity currentActivity() {
        if (activity != null) {
            return activity;
        }
        Activity unityActivity = null;
        try {
            unityActivity = UnityPlayer.currentActivity;
        } catch (Throwable ignored) {
        }
        if (unityActivity != null) {
            activity = unityActivity;
        }
        return unityActivity;
    }

    /**
     * A Boolean value is used as is; a String is trimmed and parsed, so "TRUE " gives true and
     * "yes" gives false. Other types go through Bundle.getBoolean, which returns the default on a
     * type mismatch. Any lookup failure also returns the default.
     */
    private boolean getBooleanMetaData(Context context, String key, boolean defaultValue) {
        if (context == null || key == null) {
            return defaultValue;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null || !metaData.containsKey(key)) {
                return defaultValue;
            }
            Object value = metaData.get(key);
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            if (value instanceof String) {
                return Boolean.parseBoolean(((String) value).trim());
            }
            return metaData.getBoolean(key, defaultValue);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * Calls a public no-argument method by name through reflection; a missing method or any
     * exception gives null.
     */
    private Object invoke(Object value, String methodName) {
        if (value == null || methodName == null) {
            return null;
        }
        try {
            return value.getClass().getMethod(methodName).invoke(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Any Number result is narrowed with intValue, so a Long is cut to an int; a non-number or a
     * null gives the default.
     */
    private int invokeInt(Object value, String methodName, int defaultValue) {
        Object result = invoke(value, methodName);
        return result instanceof Number ? ((Number) result).intValue() : defaultValue;
    }

    private long invokeLong(Object value, String methodName, long defaultValue) {
        Object result = invoke(value, methodName);
        return result instanceof Number ? ((Number) result).longValue() : defaultValue;
    }

    /**
     * Reads the "signature" key from the purchase's condition JSON; a null, empty or unparseable
     * condition gives an empty string.
     */
    private String extractSignature(GooglePurchase purchase) {
        if (purchase == null) {
            return "";
        }
        try {
            String mmp = purchase.getMmpCondition();
            if (mmp == null || mmp.length() == 0) {
                return "";
            }
            JSONObject json = new JSONObject(mmp);
            return json.optString("signature", "");
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String firstNonEmpty(String value, String fallback) {
        if (value != null && value.length() > 0) {
            return value;
        }
        return nullToEmpty(fallback);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private void callUnityInit(boolean success, int code) {
        try {
            JSONObject response = new JSONObject();
            response.put("result", success);
            response.put("code", code);
            callUnity(INIT_COMPLETE, response.toString());
        } catch (Exception e) {
            Log.e(TAG, "Billing init callback failed.", e);
        }
    }

    /**
     * Telemetry runs after the send, even when building the message failed, and only for an info
     * with state 200 and purchase state 0.
     */
    private void callUnityVerify(int code, JSONObject info) {
        try {
            JSONObject response = new JSONObject();
            response.put("code", code);
            response.put("info", info == null ? new JSONObject() : info);
            callUnity(VERIFY_COMPLETE, response.toString());
        } catch (Exception e) {
            Log.e(TAG, "Billing verify callback failed.", e);
        }
        trackFirstPurchaseIfVerified(info);
    }

    private void trackFirstPurchaseIfVerified(JSONObject info) {
        if (info == null) {
            return;
        }
        try {
            int verifyState = info.optInt("state", -1);
            int purchaseState = info.optInt("purchaseState", -1);
            if (verifyState != VERIFY_STATE_SUCCESS || purchaseState != PURCHASE_STATE_SUCCESS) {
                return;
            }
            Helper.Instance().trackCommonTelemetryEvent(COMMON_EVENT_FIRST_PURCHASE);
        } catch (Throwable e) {
            Log.w(TAG, "First purchase telemetry failed.", e);
        }
    }

    /**
     * Clears the outstanding order request first, even on the not-ready path, so a new queryOrders
     * can start once this message is out.
     */
    private void callUnityOrder(QueryOrdersRequest request) {
        synchronized (lock) {
            queryOrderRequest = null;
        }
        try {
            JSONObject response = new JSONObject();
            response.put("orders", request == null || request.orders == null ? new JSONArray() : request.orders);
            callUnity(ORDER_QUERY_COMPLETE, response.toString());
        } catch (Exception e) {
            Log.e(TAG, "Billing order query callback failed.", e);
        }
    }

    /**
     * Clears the outstanding product request, then URL-encodes the JSON with spaces as %20 rather
     * than +, so "a b" arrives as "a%20b" and the Unity side must decode it.
     */
    private void callUnityQuery(QueryProductsRequest request) {
        synchronized (lock) {
            queryProductsRequest = null;
        }
        try {
            JSONObject response = new JSONObject();
            response.put("result", request != null && request.success);
            response.put("products", request == null || request.productInfos == null ? new JSONArray() : request.productInfos);
            String encodedJson = encodeUnityMessage(response.toString());
            callUnity(PRODUCT_QUERY_COMPLETE, encodedJson);
        } catch (Exception e) {
            Log.e(TAG, "Billing product query callback failed.", e);
        }
    }

    /**
     * Overload for results that have no signature or time, which are sent as an empty string and
     * 0.
     */
    private void callUnityPurchase(int code, String message, String productId, String orderId, String token) {
        callUnityPurchase(code, message, productId, orderId, token, "", 0L);
    }

    private void callUnityPurchase(int code, String message, String productId, String orderId, String token,
                                   String signature, long purchaseTime) {
        try {
            JSONObject response = new JSONObject();
            response.put("code", code);
            response.put("message", message == null ? "" : message);
            response.put("productId", productId == null ? "" : productId);
            response.put("orderId", orderId == null ? "" : orderId);
            response.put("token", token == null ? "" : token);
            response.put("signature", signature == null ? "" : signature);
            response.put("purchaseTime", purchaseTime);
            callUnity(PURCHASE_COMPLETE, response.toString());
        } catch (Exception e) {
            Log.e(TAG, "Billing purchase callback failed.", e);
        }
    }

    private void callUnityConsume(int code, String token) {
        try {
            JSONObject response = new JSONObject();
            response.put("code", code);
            response.put("token", token == null ? "" : token);
            callUnity(CONSUME_COMPLETE, response.toString());
        } catch (Exception e) {
            Log.e(TAG, "Billing consume callback failed.", e);
        }
    }

    private void callUnitySubsValid(String productId, boolean isValid, boolean isComplete) {
        try {
            JSONObject response = new JSONObject();
            response.put("productId", productId == null ? "" : productId);
            response.put("isValid", isValid);
            response.put("isComplete", isComplete);
            callUnity(ORDER_VALID_COMPLETE, response.toString());
        } catch (Exception e) {
            Log.e(TAG, "Billing subscription callback failed.", e);
        }
    }

    /**
     * Messages are dropped silently until unityObjectName is set; a null message is sent as an
     * empty string.
     */
    private void callUnity(String methodName, String message) {
        if (unityObjectName == null || unityObjectName.length() == 0) {
            return;
        }
        UnityPlayer.UnitySendMessage(unityObjectName, methodName, message == null ? "" : message);
    }

    private String encodeUnityMessage(String message) throws Exception {
        return URLEncoder.encode(message, "UTF-8").replace("+", "%20");
    }

    /**
     * Both ready flags start false; queryProducts sets them from the SKU lists before any query
     * begins.
     */
    private static final class QueryProductsRequest {
        boolean iapReady;
        boolean subReady;
        boolean success = true;
        JSONArray productInfos = new JSONArray();

        /**
         * Already complete and failed, so callUnityQuery can send it right away with an empty
         * product list.
         */
        static QueryProductsRequest failed() {
            QueryProductsRequest request = new QueryProductsRequest();
            request.success = false;
            request.iapReady = true;
            request.subReady = true;
            return request;
        }
    }

    /**
     * Both flags default to true, so a bare instance, as sent on the not-ready path, is already
     * complete with no orders.
     */
    private static final class QueryOrdersRequest {
        boolean iapReady = true;
        boolean subReady = true;
        JSONArray orders = new JSONArray();
    }

    /**
     * Every string field defaults to empty rather than null, so callers can test length()
     * directly.
     */
    private static final class PurchaseInfo {
        String productId = "";
        String orderId = "";
        String token = "";
        String signature = "";
        int billingResponse;
        long purchaseTime;

        /**
         * Takes only the first product of the purchase. A null purchase yields empty fields, which
         * the callers' empty product id or token checks then reject.
         */
        static PurchaseInfo fromPurchase(Purchase purchase, int billingResponse) {
            PurchaseInfo info = new PurchaseInfo();
            info.billingResponse = billingResponse;
            if (purchase == null) {
                return info;
            }
            List<String> products = purchase.getProducts();
            if (products != null && !products.isEmpty()) {
                info.productId = nullToEmpty(products.get(0));
            }
            info.orderId = nullToEmpty(purchase.getOrderId());
            info.token = nullToEmpty(purchase.getPurchaseToken());
            info.signature = nullToEmpty(purchase.getSignature());
            info.purchaseTime = purchase.getPurchaseTime();
            return info;
        }
    }
}
