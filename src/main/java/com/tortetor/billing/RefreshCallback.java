/*
 * Logout response listener for the bundle paywall: on success or failure alike, it posts
 * `refreshUi` to the activity's UI thread, ignoring the status code and body. The screen therefore
 * always redraws once the logout request ends.
 */
package com.tortetor.billing;

import app.network.HttpRequest;

import org.json.JSONObject;

public final class RefreshCallback implements HttpRequest.ResponseListener {
   final BundleSubscriptionActivity activity;

   RefreshCallback(BundleSubscriptionActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onSuccess(int statusCode, JSONObject response) {
      this.activity.runOnUiThread(() -> refreshAfterSuccess(this.activity));
   }

   @Override
   public void onFailure(String message, int statusCode, JSONObject response) {
      this.activity.runOnUiThread(() -> refreshAfterFailure(this.activity));
   }

   private static final void refreshAfterFailure(BundleSubscriptionActivity activity) {
      activity.refreshUi();
   }

   private static final void refreshAfterSuccess(BundleSubscriptionActivity activity) {
      activity.refreshUi();
   }
}
