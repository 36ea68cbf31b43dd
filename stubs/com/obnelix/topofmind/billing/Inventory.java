// Stand-in for the in-app billing helper's inventory from Google Play: the details of the SKUs
// asked for and the purchases owned, each looked up by SKU (null when absent).
package com.obnelix.topofmind.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    final Map<String, SkuDetails> skuDetails = new HashMap<>();
    final Map<String, Purchase> purchases = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
