// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing), which is not
// served here. It plays the store on this machine: it connects at once, knows the app's four
// subscription products with their prices, and answers every billing flow with USER_CANCELED and
// every purchase query with nothing owned. Only a test's own call (setPurchasesForTest) can give it
// purchases to report; nothing in the app calls that. Every answer comes on the main thread, as the
// real client's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    /** The store's subscription products, by id: this machine's stand-in for the Play Console. */
    private static final Map<String, ProductDetails> CATALOG = new LinkedHashMap<>();

    static {
        addProduct("monthly_subscription_vox", "Vox Premium (Monthly)", "monthly", "$4.99", "P1M");
        addProduct("annual_subscription_vox", "Vox Premium (Yearly)", "annual", "$29.99", "P1Y");
        addProduct("vox_bundle_subscription_monthly", "All Apps Bundle (Monthly)", "monthly", "$8.99", "P1M");
        addProduct("vox_bundle_subscription_annual", "All Apps Bundle (Yearly)", "annual", "$59.99", "P1Y");
    }

    private static void addProduct(String productId, String name, String basePlanId, String price, String period) {
        ProductDetails.PricingPhases phases = new ProductDetails.PricingPhases(
                Collections.singletonList(new ProductDetails.PricingPhase(price, period)));
        ProductDetails.SubscriptionOfferDetails basePlan = new ProductDetails.SubscriptionOfferDetails(
                basePlanId, null, productId + ":" + basePlanId, phases);
        CATALOG.put(productId, new ProductDetails(productId, name, Collections.singletonList(basePlan)));
    }

    /** Purchases the store reports as owned; empty unless a test set some. */
    private static final List<Purchase> ownedPurchases = new ArrayList<>();

    /**
     * For tests only: the purchases this store reports from now on (replacing any set before); a
     * billing flow for one of their products then succeeds with it. No call leaves it empty.
     */
    public static synchronized void setPurchasesForTest(Purchase... purchases) {
        ownedPurchases.clear();
        ownedPurchases.addAll(Arrays.asList(purchases));
    }

    private static synchronized List<Purchase> owned() {
        return new ArrayList<>(ownedPurchases);
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public boolean isReady() {
        return connected;
    }

    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        connected = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!connected) {
            mainHandler.post(() -> listener.onProductDetailsResponse(
                    result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), new ArrayList<>()));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = CATALOG.get(product.productId);
            // As the store does, ids it does not know (or of another type) are left out.
            if (details != null && ProductType.SUBS.equals(product.productType)) {
                found.add(details);
            }
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!connected) {
            mainHandler.post(() -> listener.onQueryPurchasesResponse(
                    result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), new ArrayList<>()));
            return;
        }
        List<Purchase> purchases = ProductType.SUBS.equals(params.productType) ? owned() : new ArrayList<>();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        }
        if (params.productDetailsParamsList.isEmpty()) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "No product given");
        }
        BillingFlowParams.ProductDetailsParams item = params.productDetailsParamsList.get(0);
        ProductDetails details = item.productDetails == null ? null : CATALOG.get(item.productDetails.getProductId());
        if (details == null) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product");
        }
        boolean offerFound = false;
        for (ProductDetails.SubscriptionOfferDetails offer : details.getSubscriptionOfferDetails()) {
            offerFound |= offer.getOfferToken().equals(item.offerToken);
        }
        if (!offerFound) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "Offer token does not belong to the product");
        }
        Purchase bought = null;
        for (Purchase purchase : owned()) {
            if (purchase.getProducts().contains(details.getProductId())) bought = purchase;
        }
        if (bought == null) {
            // Nobody pays on this machine: the flow ends as if the user closed the store's sheet.
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    result(BillingResponseCode.USER_CANCELED, "User canceled"), null));
        } else {
            List<Purchase> purchases = Collections.singletonList(bought);
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases));
        }
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        boolean known = false;
        for (Purchase purchase : owned()) {
            known |= purchase.getPurchaseToken().equals(params.purchaseToken);
        }
        int code = !connected ? BillingResponseCode.SERVICE_DISCONNECTED
                : known ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result(code, "")));
    }
}
