package com.yifants.sdk.purchase;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Stand-in for the maker's purchase SDK over Google Play Billing (billing, not rebuilt here). The
 * store is in memory: a catalogue that a test or the example fills with {@link #addProduct}, the
 * purchases the user owns, the consumed tokens and the order statuses. A purchase is cancelled, as
 * by a user who does not pay, unless a test's own call to {@link #setNextPurchasePaid} came first.
 * Every listener is called on the main looper, as with the real SDK.
 */
public class GoogleBillingUtil {
    public static final String BILLING_TYPE_INAPP = "inapp";
    public static final String BILLING_TYPE_SUBS = "subs";
    static final int ITEM_UNAVAILABLE = 4;
    static final int ITEM_ALREADY_OWNED = 7;
    static final int ITEM_NOT_OWNED = 8;
    /**
     * Every subscription in this stub expires a fixed 30 days after purchase, whereas on Google
     * Play the period comes from the subscription's own billing plan.
     */
    static final long SUBSCRIPTION_PERIOD_MILLIS = TimeUnit.DAYS.toMillis(30);
    private static final String TAG = "GoogleBillingUtil";

    static final Map<String, GoogleDetails> catalogue = new LinkedHashMap<>();
    static final Map<String, GooglePurchase> owned = new LinkedHashMap<>();
    static final Set<String> consumedTokens = new HashSet<>();
    public static final Map<String, Integer> orderStatuses = new HashMap<>();
    private static boolean nextPurchasePaid;
    private static GoogleBillingUtil instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugAble;
    private boolean autoConsumeAsync;
    private VerifyPurchaseUtil autoVerifyPurchase;
    private String[] inAppSkus = new String[0];
    private String[] subsSkus = new String[0];
    private OnStartSetupFinishedListener setupListener;
    private OnQueryFinishedListener queryListener;
    private OnPurchaseFinishedListener purchaseListener;
    private OnConsumeFinishedListener consumeListener;
    private OnQueryHistoryQurchaseListener historyListener;
    private OnQueryPurchasesAsyncListener purchasesAsyncListener;
    private boolean ready;

    public interface OnStartSetupFinishedListener {
        void onSetupSuccess();

        void onSetupFail(int billingResponse);

        void onSetupError();
    }

    public interface OnQueryFinishedListener {
        void onQuerySuccess(String queryType, List<GoogleDetails> details);

        void onQueryFail(int billingResponse, String queryType, List<GoogleDetails> details);

        void onQueryError();
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseCompleted(int billingResponse, Purchase purchase);

        void onPurchasePending(int billingResponse, Purchase purchase);

        void onPurchaseError(String message);

        void onPurchaseCanceled();

        void onPurchaseFailed(int billingResponse);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeSuccess(String purchaseToken);

        void onConsumeFail(int billingResponse, String purchaseToken);

        void onRepeatConsume(String purchaseToken);
    }

    public interface OnQueryHistoryQurchaseListener {
        void onPurchaseHistoryResponse(String queryType, int responseCode, List<Purchase> purchases);
    }

    public interface OnQueryPurchasesAsyncListener {
        void onQueryPurchasesAsyncCallback(String queryType, List<Purchase> purchases);
    }

    public interface OnQuerySubValidListener {
        void onQuerySubValidFail(String productId, int billingResponse, String message);

        void onQuerySubValidFinish(GooglePurchase subscription);
    }

    /** Puts a product of type {@link #BILLING_TYPE_INAPP} or {@link #BILLING_TYPE_SUBS} in the catalogue. */
    public static void addProduct(String productId, String type, long priceAmountMicros, String currencyCode) {
        catalogue.put(productId, new GoogleDetails(productId, type, priceAmountMicros, currencyCode));
    }

    /** The user pays for the next purchase only. */
    public static void setNextPurchasePaid() {
        nextPurchasePaid = true;
    }

    /** The user turns off the renewal of an owned subscription; it stays valid until it expires. */
    public static void cancelSubscription(String purchaseToken) {
        GooglePurchase subscription = owned.get(purchaseToken);
        if (subscription != null) {
            subscription.autoRenewing = false;
        }
    }

    public static synchronized GoogleBillingUtil getInstance() {
        if (instance == null) {
            instance = new GoogleBillingUtil();
        }
        return instance;
    }

    public GoogleBillingUtil setDebugAble(boolean debugAble) {
        this.debugAble = debugAble;
        return this;
    }

    public GoogleBillingUtil setAutoConsumeAsync(boolean autoConsumeAsync) {
        this.autoConsumeAsync = autoConsumeAsync;
        return this;
    }

    public GoogleBillingUtil setAutoVerifyPurchase(VerifyPurchaseUtil verifyPurchaseUtil) {
        this.autoVerifyPurchase = verifyPurchaseUtil;
        return this;
    }

    public GoogleBillingUtil setInAppSKUS(String[] skus) {
        this.inAppSkus = skus == null ? new String[0] : skus;
        return this;
    }

    public GoogleBillingUtil setSubsSKUS(String[] skus) {
        this.subsSkus = skus == null ? new String[0] : skus;
        return this;
    }

    public GoogleBillingUtil setOnStartSetupFinishedListener(OnStartSetupFinishedListener listener) {
        this.setupListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryFinishedListener(OnQueryFinishedListener listener) {
        this.queryListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnPurchaseFinishedListener(OnPurchaseFinishedListener listener) {
        this.purchaseListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnConsumeFinishedListener(OnConsumeFinishedListener listener) {
        this.consumeListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryHistoryQurchaseListener(OnQueryHistoryQurchaseListener listener) {
        this.historyListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryPurchasesAsyncListener(OnQueryPurchasesAsyncListener listener) {
        this.purchasesAsyncListener = listener;
        return this;
    }

    /** Connects to the store; the setup listener hears of it on the main looper. */
    public GoogleBillingUtil build(Activity activity) {
        // Setup always succeeds here after one turn of the main looper and ignores the activity,
        // so onSetupFail and onSetupError are never called, whereas a real Play Billing connection
        // can fail, for example when billing is unavailable on the device.
        mainHandler.post(() -> {
            ready = true;
            log("connected");
            if (setupListener != null) setupListener.onSetupSuccess();
        });
        return this;
    }

    public boolean isReady() {
        return ready;
    }

    public void purchaseInApp(Activity activity, String productId) {
        purchase(productId, BILLING_TYPE_INAPP);
    }

    public void purchaseSubs(Activity activity, String productId) {
        purchase(productId, BILLING_TYPE_SUBS);
    }

    private void purchase(final String productId, final String type) {
        mainHandler.post(() -> {
            GoogleDetails details = catalogue.get(productId);
            if (details == null || !details.type.equals(type)) {
                purchaseListener.onPurchaseFailed(ITEM_UNAVAILABLE);
                return;
            }
            for (GooglePurchase purchase : owned.values()) {
                if (purchase.productId.equals(productId)) {
                    purchaseListener.onPurchaseFailed(ITEM_ALREADY_OWNED);
                    return;
                }
            }
            // A purchase here is only paid or cancelled, so onPurchasePending is never called,
            // whereas on Google Play a purchase can stay pending until the user pays by a slower
            // method.
            if (!nextPurchasePaid) {
                log("purchase of " + productId + " canceled");
                purchaseListener.onPurchaseCanceled();
                return;
            }
            nextPurchasePaid = false;
            try {
                long now = System.currentTimeMillis();
                String token = UUID.randomUUID().toString();
                JSONObject json = new JSONObject();
                json.put("orderId", "GPA." + token.substring(0, 18));
                json.put("productId", productId);
                json.put("purchaseToken", token);
                json.put("purchaseTime", now);
                String originalJson = json.toString();
                String signature = sign(originalJson);
                boolean subs = BILLING_TYPE_SUBS.equals(type);
                owned.put(token, new GooglePurchase(productId, json.getString("orderId"), token, signature, originalJson, now,
                        subs ? GooglePurchase.TYPE_SUBS : GooglePurchase.TYPE_INAPP, subs ? now + SUBSCRIPTION_PERIOD_MILLIS : 0L));
                Purchase purchase = new Purchase(originalJson, signature);
                log("purchase of " + productId + " paid");
                purchaseListener.onPurchaseCompleted(0, purchase);
                if (autoVerifyPurchase != null) autoVerifyPurchase.verifyPurchase(0, purchase, null);
                if (autoConsumeAsync && !subs) consumeAsync(token);
            } catch (Exception e) {
                purchaseListener.onPurchaseError(e.getMessage());
            }
        });
    }

    public void consumeAsync(final String purchaseToken) {
        mainHandler.post(() -> {
            if (owned.remove(purchaseToken) != null) {
                consumedTokens.add(purchaseToken);
                consumeListener.onConsumeSuccess(purchaseToken);
            } else if (consumedTokens.contains(purchaseToken)) {
                consumeListener.onRepeatConsume(purchaseToken);
            } else {
                consumeListener.onConsumeFail(ITEM_NOT_OWNED, purchaseToken);
            }
        });
    }

    public void queryInventoryInApp() {
        queryInventory(BILLING_TYPE_INAPP, inAppSkus);
    }

    public void queryInventorySubs() {
        queryInventory(BILLING_TYPE_SUBS, subsSkus);
    }

    private void queryInventory(final String type, final String[] skus) {
        // Products come only from the in-memory catalogue and unknown ids are dropped silently, so
        // onQueryFail and onQueryError are never called, unlike a real query to Play, which can
        // fail.
        mainHandler.post(() -> {
            List<GoogleDetails> details = new ArrayList<>();
            for (String sku : Arrays.asList(skus)) {
                GoogleDetails product = catalogue.get(sku);
                if (product != null && product.type.equals(type)) details.add(product);
            }
            queryListener.onQuerySuccess(type, details);
        });
    }

    public void queryPurchasesInApp() {
        queryPurchases(BILLING_TYPE_INAPP, GooglePurchase.TYPE_INAPP);
    }

    public void queryPurchasesSubs() {
        queryPurchases(BILLING_TYPE_SUBS, GooglePurchase.TYPE_SUBS);
    }

    /**
     * An owned subscription is kept here even after its expiry time has passed, whereas Play's
     * purchase query returns only active subscriptions.
     */
    private void queryPurchases(final String queryType, final int purchaseType) {
        mainHandler.post(() -> {
            List<Purchase> purchases = new ArrayList<>();
            try {
                for (GooglePurchase owned : GoogleBillingUtil.owned.values()) {
                    if (owned.purchaseType == purchaseType) purchases.add(new Purchase(owned.originalJson, owned.signature));
                }
            } catch (Exception e) {
                log("purchase query failed: " + e.getMessage());
            }
            purchasesAsyncListener.onQueryPurchasesAsyncCallback(queryType, purchases);
        });
    }

    /** Tells the store that an order was delivered (status 1) or its new status. */
    public void updateStatus(String orderId, int status) {
        orderStatuses.put(orderId, status);
    }

    /**
     * The signature is a Base64 SHA-256 digest of the JSON, not an RSA signature from Google Play,
     * so it will not verify against the app's Play public key as a real purchase signature does.
     */
    private static String sign(String originalJson) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8));
        return android.util.Base64.encodeToString(digest, android.util.Base64.NO_WRAP);
    }

    private void log(String message) {
        if (debugAble) Log.d(TAG, message);
    }
}
