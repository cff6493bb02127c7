/*
 * Checks purchases and subscriptions against the in-memory map GoogleBillingUtil.owned, keyed by
 * purchase token, and posts each check to the main looper. A listener must be set before
 * verifyPurchase runs, since the posted task calls it directly. A purchase passes only when its
 * token is in the map and the signature matches: the one in mmpCondition if given, else the
 * purchase's own.
 */
package com.yifants.sdk.purchase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the maker's purchase verification (billing, not rebuilt here). It checks a purchase
 * and a subscription against the in-memory store of {@link GoogleBillingUtil}: a purchase verifies
 * when the store owns its token and the signature is the store's. Listeners are called on the main
 * looper.
 */
public class VerifyPurchaseUtil {
    static final int STATE_VERIFIED = 200;
    static final int STATE_REJECTED = 400;
    private static VerifyPurchaseUtil instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnVerifyPurchaseListener listener;

    public interface OnVerifyPurchaseListener {
        void onVerifyFinish(GooglePurchase purchase);

        void onVerifyError(int responseCode, GooglePurchase purchase);
    }

    public static synchronized VerifyPurchaseUtil getInstance() {
        if (instance == null) {
            instance = new VerifyPurchaseUtil();
        }
        return instance;
    }

    /** Seconds a verification may take; the in-memory store answers at once. */
    public VerifyPurchaseUtil setMaxVerifyTime(int seconds) {
        return this;
    }

    public VerifyPurchaseUtil setOnVerifyPurchaseListener(OnVerifyPurchaseListener listener) {
        this.listener = listener;
        return this;
    }

    public VerifyPurchaseUtil build(Context context) {
        return this;
    }

    public void verifyPurchase(final int billingResponse, final Purchase purchase, final Map<String, Object> mmpCondition) {
        mainHandler.post(() -> {
            GooglePurchase owned = GoogleBillingUtil.owned.get(purchase.getPurchaseToken());
            Object signature = mmpCondition != null && mmpCondition.get("signature") != null
                    ? mmpCondition.get("signature") : purchase.getSignature();
            if (owned == null || !owned.signature.equals(signature)) {
                GooglePurchase rejected = new GooglePurchase(purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0),
                        purchase.getOrderId(), purchase.getPurchaseToken(), null, null, purchase.getPurchaseTime(), -1, 0L);
                rejected.state = STATE_REJECTED;
                rejected.billingResponse = billingResponse;
                listener.onVerifyError(STATE_REJECTED, rejected);
                return;
            }
            owned.mmpCondition = new JSONObject(mmpCondition == null ? new HashMap<String, Object>() : mmpCondition).toString();
            owned.state = STATE_VERIFIED;
            owned.purchaseState = 0;
            owned.billingResponse = billingResponse;
            listener.onVerifyFinish(owned);
        });
    }

    public void isValidSubscription(final String productId, final String purchaseToken, final GoogleBillingUtil.OnQuerySubValidListener subValidListener) {
        mainHandler.post(() -> {
            GooglePurchase subscription = purchaseToken == null ? null : GoogleBillingUtil.owned.get(purchaseToken);
            if (subscription == null || subscription.purchaseType != GooglePurchase.TYPE_SUBS
                    || !subscription.productId.equals(productId)) {
                subValidListener.onQuerySubValidFail(productId, GoogleBillingUtil.ITEM_NOT_OWNED, "Subscription not owned");
                return;
            }
            subscription.validSub = true;
            subscription.serverTimeMillis = System.currentTimeMillis();
            subValidListener.onQuerySubValidFinish(subscription);
        });
    }
}
