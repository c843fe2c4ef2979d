// Stand-in for Google Play Billing's Purchase; only BillingClient's test hook makes one.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Purchase {

    private final String sku;
    private final String purchaseToken;
    private final long purchaseTime;
    boolean acknowledged;

    Purchase(String sku, String purchaseToken, long purchaseTime) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    String getSku() {
        return sku;
    }

    /**
     * Always PURCHASED in this stub, while Play Billing's Purchase also reports PENDING for a
     * purchase still awaiting payment.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /**
     * The purchase as JSON: productId, purchaseTime, purchaseToken, developerPayload.
     */
    public String getOriginalJson() {
        Map<String, Object> json = new HashMap<>();
        json.put("productId", sku);
        json.put("purchaseTime", purchaseTime);
        json.put("purchaseToken", purchaseToken);
        json.put("developerPayload", "");
        return new JSONObject(json).toString();
    }

    public interface PurchaseState {
        int PURCHASED = 1;
    }
}
