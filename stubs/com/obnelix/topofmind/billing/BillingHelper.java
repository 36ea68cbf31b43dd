// Stand-in for the app's Google Play in-app billing helper (Play billing is not reachable
// here). It answers UNPAID: setup succeeds, the inventory lists every SKU asked for at a fixed
// stand-in price and owns nothing, and a purchase attempt ends as not paid. Only a test's call
// to setOwnedForTest puts a purchase in it. Answers come later on the main thread, as from the
// real service.
package com.obnelix.topofmind.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingHelper {

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    private static final String STAND_IN_PRICE = "$1.99";
    private static final Map<String, Purchase> ownedForTest = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String appName;
    private boolean setupDone;
    private boolean asyncInProgress;
    private boolean disposed;

    // The public key would verify the signatures of real purchase data; the stand-in has none.
    public BillingHelper(Context ctx, String base64PublicKey) {
        appName = ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }

    // Test hook, called by no app code: the purchase is owned from now on (null: nothing owned)
    public static void setOwnedForTest(Purchase purchase) {
        if (purchase == null) {
            ownedForTest.clear();
        } else {
            ownedForTest.put(purchase.getSku(), purchase);
        }
    }

    public void startSetup(OnSetupFinishedListener listener) {
        handler.post(() -> {
            if (!disposed) {
                setupDone = true;
                listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful."));
            }
        });
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, QueryInventoryListener listener) {
        asyncInProgress = true;
        Inventory inventory = new Inventory();
        for (String sku : skus) {
            if (querySkuDetails) {
                String name = sku.isEmpty() ? sku : Character.toUpperCase(sku.charAt(0)) + sku.substring(1);
                inventory.skuDetails.put(sku, new SkuDetails(name + " (" + appName + ")", STAND_IN_PRICE));
            }
            if (ownedForTest.containsKey(sku)) {
                inventory.purchases.put(sku, ownedForTest.get(sku));
            }
        }
        handler.post(() -> {
            asyncInProgress = false;
            if (!disposed) {
                listener.onQueryInventoryFinished(new BillingResult(BillingResult.OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    // No store takes payment here: the flow ends unpaid unless a test made the SKU owned.
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener, String payload) {
        asyncInProgress = true;
        Purchase purchase = ownedForTest.get(sku);
        BillingResult result = purchase != null
                ? new BillingResult(BillingResult.OK, "Purchase successful.")
                : new BillingResult(BillingResult.BILLING_UNAVAILABLE, "Not paid: the stand-in store takes no payment.");
        handler.post(() -> {
            asyncInProgress = false;
            if (!disposed) {
                listener.onPurchaseFinished(result, purchase);
            }
        });
    }

    // No purchase screen is ever started, so no activity result belongs to this helper.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
        setupDone = false;
    }
}
