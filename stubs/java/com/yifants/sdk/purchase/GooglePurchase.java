package com.yifants.sdk.purchase;

/**
 * Stand-in for the maker's purchase SDK (billing, not rebuilt here): a purchase the store owns,
 * with what verifying it and checking its subscription found.
 */
public class GooglePurchase {
    static final int TYPE_INAPP = 0;
    static final int TYPE_SUBS = 1;

    final String productId;
    final String orderId;
    final String purchaseToken;
    final String signature;
    final String originalJson;
    final long purchaseTime;
    final int purchaseType;
    final long expiryTimeMillis;
    boolean autoRenewing;
    boolean validSub;
    long serverTimeMillis;
    String mmpCondition;
    int state;
    int purchaseState = -1;
    int billingResponse;

    GooglePurchase(String productId, String orderId, String purchaseToken, String signature, String originalJson,
                   long purchaseTime, int purchaseType, long expiryTimeMillis) {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.signature = signature;
        this.originalJson = originalJson;
        this.purchaseTime = purchaseTime;
        this.purchaseType = purchaseType;
        this.expiryTimeMillis = expiryTimeMillis;
        this.autoRenewing = purchaseType == TYPE_SUBS;
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getMmpCondition() {
        return mmpCondition;
    }

    public int getPurchaseType() {
        return purchaseType;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public int getState() {
        return state;
    }

    public int getBillingResponse() {
        return billingResponse;
    }

    public boolean isValidSub() {
        return validSub;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public long getServerTimeMillis() {
        return serverTimeMillis;
    }

    public long getExpiryTimeMillis() {
        return expiryTimeMillis;
    }
}
