// Stand-in for the in-app billing helper's record of a Google Play purchase. Only a test makes
// one (see BillingHelper.setOwnedForTest).
package com.obnelix.topofmind.billing;

public class Purchase {

    private final String sku;
    private final String developerPayload;
    private final String orderId;
    private final int purchaseState;

    // purchaseState: 0 purchased, 1 cancelled, 2 refunded
    public Purchase(String sku, String developerPayload, String orderId, int purchaseState) {
        this.sku = sku;
        this.developerPayload = developerPayload;
        this.orderId = orderId;
        this.purchaseState = purchaseState;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOrderId() {
        return orderId;
    }
}
