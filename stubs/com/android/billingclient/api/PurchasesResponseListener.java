// Stand-in for Google Play Billing's PurchasesResponseListener (com.android.billingclient:billing), which is not served
// here: the answer to BillingClient.queryPurchasesAsync.
package com.android.billingclient.api;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, java.util.List<Purchase> purchases);
}
