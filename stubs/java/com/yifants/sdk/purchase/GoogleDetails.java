package com.yifants.sdk.purchase;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Stand-in for the maker's purchase SDK (billing, not rebuilt here): one product of the store's
 * catalogue.
 */
public class GoogleDetails {
    final String productId;
    final String type;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    GoogleDetails(String productId, String type, long priceAmountMicros, String priceCurrencyCode) {
        this.productId = productId;
        this.type = type;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Formats in the US locale, whereas Play gives a price already formatted for the user.
     */
    public String getFormattedPrice() {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(priceCurrencyCode));
        return format.format(priceAmountMicros / 1000000.0d);
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }
}
