package com.tortetor.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.tortetor.utils.TorteTor;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's purchase logic over Google Play Billing. One instance, set up by init (the main
 * screen's onCreate) with the app's four subscription products: this app's monthly and yearly
 * plans, and the monthly and yearly plans of the bundle that covers all the sibling apps.
 *
 * A purchase counts only when the store reports it as purchased and its signature verifies with
 * the app's billing key. It is then recorded in the settings as a subscription: one record for this
 * app ("subscription_vox_*") and one for the bundle ("subscription_*"), each signed with the
 * app's billing secret. TorteTor.updateSubscriptionStatus reads those records through
 * hasActiveSubscription; a record whose signature does not match does not count.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "SUBSCRIPTION";

    /** The sibling apps that the bundle subscription covers. */
    static final String BUNDLE_APPS = "original,sls,vox,seer";

    /**
     * What a restore fails with when the store reports no subscription, in the HTTP terms that the
     * bundle paywall answers: NOT_FOUND when none was ever recorded here, EXPIRED when the one
     * recorded (this app's or the bundle's) has lapsed.
     */
    public static final int NOT_FOUND = 404;
    public static final int EXPIRED = 410;

    public enum BillingState {
        /** Connecting to the store or waiting for the product details. */
        LOADING,
        /** Connected, with the product details answered. */
        READY,
        /** The store could not be reached; runWhenReady tries again. */
        UNAVAILABLE
    }

    /**
     * The outcome of a purchase or a restore. Codes are BillingClient.BillingResponseCode values,
     * but for a restore that finds no subscription: NOT_FOUND or EXPIRED. A listener that does not
     * tell a restore from a purchase hears a restore through the purchase callbacks.
     */
    public interface BillingListener {
        default void onPurchaseComplete() {
        }

        default void onPurchaseError(int errorCode) {
        }

        default void onRestored() {
            onPurchaseComplete();
        }

        default void onFailure(int errorCode) {
            onPurchaseError(errorCode);
        }
    }

    /** One subscription's products as the store gave them, and the offers the paywalls sell. */
    public static class Products {
        /** The monthly product and the yearly product (null until loaded). */
        public ProductDetails monthlyDetails;
        public ProductDetails yearlyDetails;
        /** A product carrying both a monthly and a yearly base plan, for a period without its own. */
        public ProductDetails fallbackDetails;
        /** The monthly and yearly base plans, whichever product carries them. */
        public ProductDetails.SubscriptionOfferDetails monthlyOffer;
        public ProductDetails.SubscriptionOfferDetails yearlyOffer;
        /** What a monthly purchase buys: a special offer on the monthly plan when the store gives one, else the plan. */
        public ProductDetails.SubscriptionOfferDetails monthlyPurchaseOffer;

        static Products of(List<ProductDetails> loaded, String monthlyId, String yearlyId) {
            Products products = new Products();
            for (ProductDetails details : loaded) {
                if (details.getProductId().equals(monthlyId)) products.monthlyDetails = details;
                if (details.getProductId().equals(yearlyId)) products.yearlyDetails = details;
            }
            for (ProductDetails details : loaded) {
                if (details.getProductId().equals(monthlyId) || details.getProductId().equals(yearlyId)) {
                    if (basePlan(details, "P1M") != null && basePlan(details, "P1Y") != null) {
                        products.fallbackDetails = details;
                    }
                }
            }
            for (ProductDetails details : Arrays.asList(products.monthlyDetails, products.yearlyDetails, products.fallbackDetails)) {
                if (details == null) continue;
                if (products.monthlyOffer == null) products.monthlyOffer = basePlan(details, "P1M");
                if (products.yearlyOffer == null) products.yearlyOffer = basePlan(details, "P1Y");
            }
            products.monthlyPurchaseOffer = products.monthlyOffer;
            ProductDetails monthlyProduct = products.monthlyDetails != null ? products.monthlyDetails : products.fallbackDetails;
            if (monthlyProduct != null && products.monthlyOffer != null) {
                for (ProductDetails.SubscriptionOfferDetails offer : monthlyProduct.getSubscriptionOfferDetails()) {
                    if (offer.getOfferId() != null && offer.getBasePlanId().equals(products.monthlyOffer.getBasePlanId())) {
                        products.monthlyPurchaseOffer = offer;
                        break;
                    }
                }
            }
            return products;
        }

        /** The product's base plan (an offer with no offer id) billed every period, or null. */
        static ProductDetails.SubscriptionOfferDetails basePlan(ProductDetails details, String period) {
            if (details.getSubscriptionOfferDetails() == null) return null;
            for (ProductDetails.SubscriptionOfferDetails offer : details.getSubscriptionOfferDetails()) {
                List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
                if (offer.getOfferId() == null && !phases.isEmpty()
                        && period.equals(phases.get(phases.size() - 1).getBillingPeriod())) {
                    return offer;
                }
            }
            return null;
        }
    }

    private static BillingManager instance;
    private static String monthlyId;
    private static String yearlyId;
    private static String bundleMonthlyId;
    private static String bundleYearlyId;
    /** Base64 X.509 RSA public key that the store's purchase signatures verify with. */
    private static String billingKey;
    /** Key of the HMAC that signs the subscription records. */
    private static String recordSecret;

    private final Context context;
    private final BillingClient client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> readyActions = new ArrayList<>();
    private boolean connecting;
    private BillingListener setupListener;
    private BillingListener purchaseListener;

    public BillingState state = BillingState.LOADING;
    /** This app's main product, its monthly subscription: what one-product screens sell. */
    public ProductDetails productDetails;
    /** Every product the store gave, in the order asked for. */
    private List<ProductDetails> loadedDetails = new ArrayList<>();
    private Products products = new Products();

    private BillingManager(Context context) {
        this.context = context;
        this.client = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
    }

    /**
     * Sets the products and keys and connects to the store. listener (may be null) hears the
     * outcome of the first look at the owned purchases. Calling it again (the main screen is
     * recreated) keeps the connection.
     */
    public static synchronized void init(Context context, BillingListener listener, String monthlyProductId,
                                         String yearlyProductId, String bundleMonthlyProductId,
                                         String bundleYearlyProductId, String key, String secret) {
        monthlyId = monthlyProductId;
        yearlyId = yearlyProductId;
        bundleMonthlyId = bundleMonthlyProductId;
        bundleYearlyId = bundleYearlyProductId;
        billingKey = key;
        recordSecret = secret;
        BillingManager manager = getManager(context == null ? TorteTor.getApplicationInstance() : context.getApplicationContext());
        manager.setupListener = listener;
        // Records from earlier runs count at once, before the store answers.
        TorteTor.getInstance().updateSubscriptionStatus();
        if (manager.state == BillingState.READY) {
            manager.loadProducts();
        } else {
            manager.connect();
        }
    }

    private static synchronized BillingManager getManager(Context appContext) {
        if (instance == null || (appContext != null && instance.context != appContext)) {
            if (instance != null) instance.client.endConnection();
            instance = new BillingManager(appContext);
        }
        return instance;
    }

    /** The one instance; made and connected on first use. */
    public static synchronized BillingManager getInstance() {
        BillingManager manager = getManager(TorteTor.getApplicationInstance());
        if (!manager.client.isReady()) manager.connect();
        return manager;
    }

    /** The instance, asking the store again for the product details if none came yet. */
    public static synchronized BillingManager getLoadedInstance() {
        BillingManager manager = getInstance();
        if (manager.state == BillingState.READY && manager.loadedDetails.isEmpty()) {
            manager.loadProducts();
        }
        return manager;
    }

    public static BillingState getState() {
        return getInstance().state;
    }

    public static boolean isReady() {
        BillingManager manager = getInstance();
        return manager.state == BillingState.READY && manager.client.isReady();
    }

    /** This app's subscription products, asking the store again if none came yet. */
    public static Products getProducts() {
        return getLoadedInstance().products;
    }

    /** The bundle's subscription products, asking the store again if none came yet. */
    public static Products getBundleProducts() {
        return Products.of(getLoadedInstance().loadedDetails, bundleMonthlyId, bundleYearlyId);
    }

    /** This app's subscription products as loaded so far. */
    public static Products getLoadedProducts() {
        return getInstance().products;
    }

    /** Every product the store gave (this app's and the bundle's), in the order asked for. */
    public static List<ProductDetails> getLoadedDetails() {
        return new ArrayList<>(getInstance().loadedDetails);
    }

    /** Runs action on the main thread once billing is ready (at once if it is), reconnecting if needed. */
    public static void runWhenReady(Runnable action) {
        BillingManager manager = getInstance();
        if (isReady()) {
            manager.mainHandler.post(action);
        } else {
            synchronized (manager.readyActions) {
                manager.readyActions.add(action);
            }
            manager.connect();
        }
    }

    private void connect() {
        if (connecting || client.isReady()) return;
        connecting = true;
        state = BillingState.LOADING;
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                connecting = false;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    loadProducts();
                } else {
                    Log.e(TAG, "Billing setup failed: " + billingResult.getDebugMessage());
                    state = BillingState.UNAVAILABLE;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                connecting = false;
                state = BillingState.UNAVAILABLE;
            }
        });
    }

    private void loadProducts() {
        List<QueryProductDetailsParams.Product> asked = new ArrayList<>();
        for (String id : Arrays.asList(monthlyId, yearlyId, bundleMonthlyId, bundleYearlyId)) {
            if (id == null) continue;
            asked.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id).setProductType(BillingClient.ProductType.SUBS).build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(asked).build();
        client.queryProductDetailsAsync(params, (billingResult, list) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "Product details failed: " + billingResult.getDebugMessage());
                state = BillingState.UNAVAILABLE;
                return;
            }
            loadedDetails = new ArrayList<>(list);
            products = Products.of(loadedDetails, monthlyId, yearlyId);
            productDetails = products.monthlyDetails;
            boolean firstLoad = state != BillingState.READY;
            state = BillingState.READY;
            if (firstLoad) {
                BillingListener listener = setupListener;
                setupListener = null;
                queryOwned(listener, false);
            }
            List<Runnable> actions;
            synchronized (readyActions) {
                actions = new ArrayList<>(readyActions);
                readyActions.clear();
            }
            for (Runnable action : actions) action.run();
        });
    }

    /**
     * Checks that billing can sell, then starts the purchase of details with offer (null: the
     * product's base plan). listener hears the outcome.
     */
    public static void purchase(Activity activity, ProductDetails details, ProductDetails.SubscriptionOfferDetails offer,
                                BillingListener listener) {
        if (details == null) {
            listener.onPurchaseError(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
            return;
        }
        if (!isReady()) {
            listener.onPurchaseError(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
            return;
        }
        launchPurchase(activity, details, offer, listener);
    }

    /** Opens the store's purchase sheet for details with offer (null: the product's base plan). */
    public static void launchPurchase(Activity activity, ProductDetails details, ProductDetails.SubscriptionOfferDetails offer,
                                      BillingListener listener) {
        BillingManager manager = getInstance();
        ProductDetails.SubscriptionOfferDetails chosen = offer;
        if (chosen == null && details.getSubscriptionOfferDetails() != null) {
            for (ProductDetails.SubscriptionOfferDetails candidate : details.getSubscriptionOfferDetails()) {
                if (chosen == null || (chosen.getOfferId() != null && candidate.getOfferId() == null)) chosen = candidate;
            }
        }
        if (chosen == null) {
            listener.onPurchaseError(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
            return;
        }
        BillingFlowParams.ProductDetailsParams item = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details).setOfferToken(chosen.getOfferToken()).build();
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Arrays.asList(item)).build();
        manager.purchaseListener = listener;
        BillingResult result = manager.client.launchBillingFlow(activity, params);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            manager.purchaseListener = null;
            listener.onPurchaseError(result.getResponseCode());
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        BillingListener listener = purchaseListener;
        purchaseListener = null;
        int code = billingResult.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            int recorded = recordPurchases(purchases);
            TorteTor.getInstance().updateSubscriptionStatus();
            if (listener == null) return;
            if (recorded > 0) {
                listener.onPurchaseComplete();
            } else {
                listener.onPurchaseError(BillingClient.BillingResponseCode.ERROR);
            }
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            queryOwned(listener, false);
        } else if (listener != null) {
            listener.onPurchaseError(code);
        }
    }

    /**
     * Asks the store again which subscriptions are owned (once billing is ready). listener hears
     * onRestored when one was found, else onFailure (NOT_FOUND or EXPIRED). clearFirst forgets the
     * recorded subscriptions once the store has answered, so only what it reports counts.
     * waitUntilReady (a restore in the background) waits for the connection; otherwise a restore
     * while billing is not ready fails at once with SERVICE_DISCONNECTED.
     */
    public static void restorePurchases(BillingListener listener, boolean clearFirst, boolean waitUntilReady) {
        BillingManager manager = getInstance();
        if (!waitUntilReady && !isReady()) {
            listener.onFailure(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
            return;
        }
        runWhenReady(() -> manager.queryOwned(listener, clearFirst));
    }

    public static void restorePurchases(BillingListener listener, boolean clearFirst) {
        restorePurchases(listener, clearFirst, false);
    }

    /** Records what the store reports as owned now, and marks recorded subscriptions it no longer reports as lapsed. */
    public static void refreshPurchases() {
        BillingManager manager = getInstance();
        runWhenReady(() -> manager.queryOwned(null, false));
    }

    /** Forgets both recorded subscriptions. */
    public static void clearPurchases() {
        for (String prefix : Arrays.asList(recordPrefix(false), recordPrefix(true))) {
            TorteTor.saveString(prefix + "product", "");
            TorteTor.saveString(prefix + "order_id", "");
            TorteTor.saveString(prefix + "time", "0");
            TorteTor.saveBoolean(prefix + "active", false);
            TorteTor.saveString(prefix + "apps", "");
            TorteTor.saveString(prefix + "variant", "");
            TorteTor.saveString(prefix + "signature", "");
        }
        TorteTor.getInstance().updateSubscriptionStatus();
    }

    private void queryOwned(BillingListener listener, boolean clearFirst) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
        client.queryPurchasesAsync(params, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                if (listener != null) listener.onFailure(billingResult.getResponseCode());
                return;
            }
            if (clearFirst) clearPurchases();
            int recorded = recordPurchases(purchases);
            lapseUnreported(purchases);
            TorteTor.getInstance().updateSubscriptionStatus();
            if (listener == null) return;
            if (recorded > 0) {
                listener.onRestored();
            } else {
                // Nothing owned now: a subscription still on record has lapsed.
                boolean lapsed = !TorteTor.getString(recordPrefix(false) + "product", "").isEmpty()
                        || !TorteTor.getString(recordPrefix(true) + "product", "").isEmpty();
                listener.onFailure(lapsed ? EXPIRED : NOT_FOUND);
            }
        });
    }

    /** Records each purchased, verified subscription of this app or the bundle; returns how many. */
    private int recordPurchases(List<Purchase> purchases) {
        int recorded = 0;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
                    || !verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                continue;
            }
            for (String productId : purchase.getProducts()) {
                boolean bundle = productId.equals(bundleMonthlyId) || productId.equals(bundleYearlyId);
                if (!bundle && !productId.equals(monthlyId) && !productId.equals(yearlyId)) continue;
                String prefix = recordPrefix(bundle);
                String orderId = purchase.getOrderId() == null ? "" : purchase.getOrderId();
                // The account a subscription was linked to stays linked while it is the same order.
                boolean sameOrder = orderId.equals(TorteTor.getString(prefix + "order_id", ""));
                recordSubscription(productId, orderId, purchase.getPurchaseTime(),
                        sameOrder ? TorteTor.getString(prefix + "user_id", "") : "",
                        sameOrder ? TorteTor.getString(prefix + "email", "") : "",
                        true, TorteTor.appVariant, bundle ? BUNDLE_APPS : TorteTor.appVariant);
                recorded++;
            }
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build();
                client.acknowledgePurchase(params, result -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.e(TAG, "Acknowledge failed: " + result.getDebugMessage());
                    }
                });
            }
        }
        return recorded;
    }

    /** Marks a recorded subscription whose product the store no longer reports as lapsed. */
    private void lapseUnreported(List<Purchase> purchases) {
        Set<String> owned = new HashSet<>();
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                owned.addAll(purchase.getProducts());
            }
        }
        for (boolean bundle : new boolean[]{false, true}) {
            String prefix = recordPrefix(bundle);
            String productId = TorteTor.getString(prefix + "product", "");
            if (!productId.isEmpty() && TorteTor.getBoolean(prefix + "active", false) && !owned.contains(productId)) {
                recordSubscription(productId, TorteTor.getString(prefix + "order_id", ""),
                        Long.parseLong(TorteTor.getString(prefix + "time", "0")),
                        TorteTor.getString(prefix + "user_id", ""), TorteTor.getString(prefix + "email", ""),
                        false, TorteTor.getString(prefix + "variant", TorteTor.appVariant),
                        TorteTor.getString(prefix + "apps", ""));
            }
        }
    }

    /**
     * Records a subscription: apps is the comma list of the apps it covers. One that covers more
     * than one app is the bundle's record, else this app's. active false records a lapsed one.
     */
    public void recordSubscription(String productId, String orderId, long purchaseTime, String userId, String email,
                                   boolean active, String appVariant, String apps) {
        String prefix = recordPrefix(apps.split(",").length > 1);
        String time = Long.toString(purchaseTime);
        TorteTor.saveString(prefix + "product", productId);
        TorteTor.saveString(prefix + "order_id", orderId);
        TorteTor.saveString(prefix + "time", time);
        TorteTor.saveString(prefix + "user_id", userId == null ? "" : userId);
        TorteTor.setStringForAllApps(prefix + "user_id", userId == null ? "" : userId);
        TorteTor.saveString(prefix + "email", email == null ? "" : email);
        TorteTor.saveBoolean(prefix + "active", active);
        TorteTor.saveString(prefix + "variant", appVariant);
        TorteTor.saveString(prefix + "apps", apps);
        TorteTor.saveString(prefix + "signature", recordSignature(productId, orderId, time, active, appVariant, apps));
    }

    /**
     * Whether the recorded subscription of the bundle (bundle true) or of this app is active,
     * covers this app and carries a valid signature.
     */
    public static boolean hasActiveSubscription(boolean bundle) {
        String prefix = recordPrefix(bundle);
        boolean active = TorteTor.getBoolean(prefix + "active", false);
        String apps = TorteTor.getString(prefix + "apps", "");
        if (!active || !Arrays.asList(apps.split(",")).contains(TorteTor.appVariant)) return false;
        String expected = recordSignature(TorteTor.getString(prefix + "product", ""),
                TorteTor.getString(prefix + "order_id", ""), TorteTor.getString(prefix + "time", "0"), true,
                TorteTor.getString(prefix + "variant", ""), apps);
        String stored = TorteTor.getString(prefix + "signature", "");
        return !expected.isEmpty()
                && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), stored.getBytes(StandardCharsets.UTF_8));
    }

    /** "subscription_" for the bundle's record, "subscription_<variant>_" for this app's. */
    private static String recordPrefix(boolean bundle) {
        return bundle ? "subscription_" : "subscription_" + TorteTor.appVariant + "_";
    }

    /** HMAC-SHA256 of the record with the billing secret; empty (never valid) without a secret. */
    private static String recordSignature(String productId, String orderId, String time, boolean active,
                                          String appVariant, String apps) {
        if (recordSecret == null || recordSecret.isEmpty()) return "";
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(recordSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String data = productId + "|" + orderId + "|" + time + "|" + active + "|" + appVariant + "|" + apps;
            return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /** Whether signature is the store's SHA1withRSA signature of signedData under the billing key. */
    private static boolean verifyPurchase(String signedData, String signature) {
        if (billingKey == null || billingKey.isEmpty() || signature == null || signature.isEmpty()) return false;
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(billingKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase signature check failed: " + e);
            return false;
        }
    }
}
