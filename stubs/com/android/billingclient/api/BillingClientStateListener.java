// Stand-in for Google Play Billing's BillingClientStateListener (com.android.billingclient:billing), which is not served
// here: the connection callback of BillingClient.startConnection.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
