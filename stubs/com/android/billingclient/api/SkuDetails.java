// Stand-in for Google Play Billing's SkuDetails: a subscription id with no store price
// (0 micros in currency "XXX", ISO 4217's "no currency").
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    /**
     * Returns the sku in this stub, where Play Billing gives the product title from the store
     * listing.
     */
    public String getTitle() {
        return sku;
    }

    public String getDescription() {
        return "";
    }

    public long getPriceAmountMicros() {
        return 0;
    }

    public String getPriceCurrencyCode() {
        return "XXX";
    }

    public String getSubscriptionPeriod() {
        return "";
    }
}
