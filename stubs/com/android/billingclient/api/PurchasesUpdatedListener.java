// Stand-in for Google Play Billing's PurchasesUpdatedListener (com.android.billingclient:billing), which is not served
// here: the listener that receives the outcome of every billing flow.
package com.android.billingclient.api;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, java.util.List<Purchase> purchases);
}
