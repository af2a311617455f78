/*
 * A paywall fragment that shows a monthly and a yearly offer from BillingManager, starts purchases
 * and restores, and reacts to their results as BillingManager's listener. refreshUi decides what
 * is visible from two inputs, billing readiness and the busy flag, and queues itself with
 * runWhenReady until billing is ready. Buying or restoring sets busy, which hides the offers. Each
 * result callback clears busy. On success the subscription is re-checked through TorteTor before
 * the host activity finishes; on failure a localized status text is shown and the offers come
 * back.
 */
package com.tortetor.billing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.tortetor.utils.TorteTor;
import com.tortetor.vox.R;

/**
 * The paywall: the title and description it was given (a locked feature's), this app's monthly and
 * yearly plans with their prices, and restore. Buying and restoring go through BillingManager; once
 * the subscription covers this app, the hosting screen closes.
 */
public class SubscriptionFragmentNew extends Fragment implements BillingManager.BillingListener {
   private TextView titleView;
   private TextView descriptionView;
   private TextView statusView;
   private ProgressBar progressBar;
   private Button monthlyButton;
   private Button yearlyButton;
   private Button restoreButton;
   private Button closeButton;
   /** Set while a purchase or restore runs; the offers stay hidden meanwhile. */
   private boolean busy;

   /** title and description may be null: the general premium texts are shown then. */
   public static SubscriptionFragmentNew newInstance(boolean isDark, String title, String description) {
      // Everything goes into the arguments so a recreated fragment gets the same theme and texts.
      SubscriptionFragmentNew fragment = new SubscriptionFragmentNew();
      Bundle args = new Bundle();
      args.putBoolean("isDark", isDark);
      args.putString("title", title);
      args.putString("description", description);
      fragment.setArguments(args);
      return fragment;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View root = inflater.inflate(R.layout.fragment_subscription_new, container, false);
      Bundle args = this.requireArguments();
      // Unlike the catalog, a missing theme argument means dark here.
      boolean isDark = args.getBoolean("isDark", true);
      int textColor = this.requireContext().getColor(isDark ? R.color.paywall_dark_text : R.color.paywall_light_text);
      root.setBackgroundColor(this.requireContext().getColor(isDark ? R.color.paywall_dark_background : R.color.paywall_light_background));

      this.titleView = root.findViewById(R.id.subscriptionTitle);
      this.descriptionView = root.findViewById(R.id.subscriptionDescription);
      this.statusView = root.findViewById(R.id.subscriptionStatus);
      this.progressBar = root.findViewById(R.id.subscriptionProgress);
      this.monthlyButton = root.findViewById(R.id.subscriptionMonthlyButton);
      this.yearlyButton = root.findViewById(R.id.subscriptionYearlyButton);
      this.restoreButton = root.findViewById(R.id.subscriptionRestoreButton);
      this.closeButton = root.findViewById(R.id.subscriptionCloseButton);
      this.titleView.setTextColor(textColor);
      this.descriptionView.setTextColor(textColor);
      this.statusView.setTextColor(textColor);

      String title = args.getString("title");
      String description = args.getString("description");
      // A title or description that was passed in is shown as given; only the fallbacks go through
      // localization.
      this.titleView.setText(title != null ? title : TorteTor.getLocalizedString(this.requireContext(), "Premium Features"));
      this.descriptionView.setText(description != null ? description : TorteTor.getLocalizedString(this.requireContext(), "PremiumFeaturesDescription"));

      this.monthlyButton.setOnClickListener(view -> this.buyMonthly());
      this.yearlyButton.setOnClickListener(view -> this.buyYearly());
      this.restoreButton.setOnClickListener(view -> this.restore());
      // Close finishes the whole host activity, not just this fragment.
      this.closeButton.setOnClickListener(view -> this.requireActivity().finish());
      this.refreshUi();
      return root;
   }

   /** Shows the offers with their prices once billing is ready; until then (or while busy) the progress bar. */
   public void refreshUi() {
      // The button check tells whether onCreateView has run, since refreshUi is public and is also
      // called back by runWhenReady after the fragment may be gone.
      if (!this.isAdded() || this.monthlyButton == null) {
         return;
      }
      boolean ready = BillingManager.isReady();
      boolean showOffers = ready && !this.busy;
      // Ready and not busy shows the offers and hides the progress bar. Busy shows the progress
      // bar and hides the offers and restore. Not ready shows the progress bar with no offers.
      this.progressBar.setVisibility(showOffers ? View.GONE : View.VISIBLE);
      this.restoreButton.setVisibility(this.busy ? View.GONE : View.VISIBLE);
      BillingManager.Products products = BillingManager.getLoadedProducts();
      this.showOffer(this.monthlyButton, showOffers ? products.monthlyOffer : null);
      this.showOffer(this.yearlyButton, showOffers ? products.yearlyOffer : null);
      // Only when billing is ready and neither offer is loaded does the status say so.
      // startPurchase, restore and showError are where this text gets overwritten.
      if (ready && products.monthlyOffer == null && products.yearlyOffer == null) {
         this.statusView.setText(TorteTor.getLocalizedString(this.requireContext(), "NoProductsAvailable"));
      }
      if (!ready) {
         // Comes back once billing is ready to show the offers.
         BillingManager.runWhenReady(this::refreshUi);
      }
   }

   private void showOffer(Button button, ProductDetails.SubscriptionOfferDetails offer) {
      // A null offer hides the button; that is how both the not-ready and the busy states remove
      // it.
      button.setVisibility(offer == null ? View.GONE : View.VISIBLE);
      if (offer != null) {
         button.setText(ProductCatalog.priceLabel(this.requireContext(), offer));
      }
   }

   private void buyMonthly() {
      BillingManager.Products products = BillingManager.getProducts();
      // Takes the details from getProducts, falling back to fallbackDetails when there are no
      // monthly details, and pairs them with monthlyPurchaseOffer.
      ProductDetails details = products.monthlyDetails == null ? products.fallbackDetails : products.monthlyDetails;
      this.startPurchase(details, products.monthlyPurchaseOffer);
   }

   private void buyYearly() {
      BillingManager.Products products = BillingManager.getProducts();
      // The same for the yearly plan, which is paired with yearlyOffer.
      ProductDetails details = products.yearlyDetails == null ? products.fallbackDetails : products.yearlyDetails;
      this.startPurchase(details, products.yearlyOffer);
   }

   private void startPurchase(ProductDetails details, ProductDetails.SubscriptionOfferDetails offer) {
      // busy is set and the UI refreshed before the billing call, so the offer and restore buttons
      // are already hidden while this flow runs.
      this.busy = true;
      this.statusView.setText("");
      this.refreshUi();
      // The result comes back through the BillingListener methods below.
      BillingManager.purchase(this.requireActivity(), details, offer, this);
   }

   private void restore() {
      this.busy = true;
      this.statusView.setText("");
      this.refreshUi();
      // The result comes back through the BillingListener methods below.
      BillingManager.restorePurchases(this, false);
   }

   @Override
   public void onPurchaseComplete() {
      this.finishIfSubscribed("ThankYouSubscription");
   }

   @Override
   public void onRestored() {
      this.finishIfSubscribed("PurchasesRestored");
   }

   /** A cancelled purchase just brings the offers back; other errors say so. */
   @Override
   public void onPurchaseError(int errorCode) {
      // USER_CANCELED maps to an empty key, which showError turns into a cleared status line.
      this.showError(errorCode == BillingClient.BillingResponseCode.USER_CANCELED ? "" : "PurchaseFailed");
   }

   @Override
   public void onFailure(int errorCode) {
      // NOT_FOUND and EXPIRED get their own messages; every other code falls back to
      // RestoreFailed.
      this.showError(errorCode == BillingManager.NOT_FOUND ? "NoSubscriptionFound"
            : errorCode == BillingManager.EXPIRED ? "YourSubscriptionHasExpired" : "RestoreFailed");
   }

   private void finishIfSubscribed(String messageKey) {
      // busy is cleared before the isAdded check, so the flag is right even when the result
      // arrives after the fragment has left.
      this.busy = false;
      if (!this.isAdded()) {
         return;
      }
      // Success is decided by the refreshed subscription state, not by the callback alone. A
      // completed purchase that still leaves the app unsubscribed reports PurchaseFailed.
      TorteTor.getInstance().updateSubscriptionStatus();
      if (TorteTor.isSubscribed()) {
         // A toast, since the dialog of an alert would go with the closing screen.
         Toast.makeText(this.requireContext().getApplicationContext(),
               TorteTor.getLocalizedString(this.requireContext(), messageKey), Toast.LENGTH_LONG).show();
         this.requireActivity().finish();
      } else {
         this.showError("PurchaseFailed");
      }
   }

   private void showError(String messageKey) {
      // Like finishIfSubscribed, this clears busy even when detached; refreshUi then brings back
      // the offers and restore.
      this.busy = false;
      if (!this.isAdded()) {
         return;
      }
      this.statusView.setText(messageKey.isEmpty() ? "" : TorteTor.getLocalizedString(this.requireContext(), messageKey));
      this.refreshUi();
   }
}
