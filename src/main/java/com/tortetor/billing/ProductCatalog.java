/*
 * Builds a read-only list of subscription products and their prices from what BillingManager has
 * loaded. onCreateView inflates the layout, takes its colors from the "isDark" argument and calls
 * showProducts. showProducts either shows a loading text and queues itself again with
 * BillingManager.runWhenReady, or rebuilds the rows, one per offer of each product. priceLabel is
 * static and package-visible so the paywall fragment formats its prices the same way.
 */
package com.tortetor.billing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.ProductDetails;
import com.tortetor.utils.TorteTor;
import com.tortetor.vox.R;

import java.util.List;

/**
 * Lists what the store sells through BillingManager: every loaded product (this app's plans and the
 * bundle's) with each of its offers and their prices. Waits for billing when it is not ready yet.
 */
public class ProductCatalog extends Fragment {
   private LinearLayout list;
   private TextView emptyLabel;

   /** For the framework when it recreates the fragment; the arguments come back with it. */
   public ProductCatalog() {
      this(false);
   }

   /**
    * The theme goes into the arguments rather than a field so it survives the fragment being
    * recreated.
    */
   public ProductCatalog(boolean isDark) {
      Bundle args = new Bundle();
      args.putBoolean("isDark", isDark);
      this.setArguments(args);
   }

   /** "$4.99 / Month": the offer's last (recurring) pricing phase with its period's localized name. */
   static String priceLabel(android.content.Context context, ProductDetails.SubscriptionOfferDetails offer) {
      List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
      // Takes the last phase because earlier phases, such as a trial or an intro price, come
      // before the recurring one. For example, a one-week trial followed by $4.99 per month gives
      // "$4.99" with period "P1M". The list must hold at least one phase.
      ProductDetails.PricingPhase phase = phases.get(phases.size() - 1);
      return String.format("%1$s / %2$s", phase.getFormattedPrice(), TorteTor.getLocalizedString(context, periodKey(phase.getBillingPeriod())));
   }

   /**
    * Maps the ISO 8601 periods of one week, month or year to localization keys; any other period,
    * such as "P3M", is passed through unchanged and used as the key itself.
    */
   private static String periodKey(String billingPeriod) {
      if ("P1M".equals(billingPeriod)) return "Month";
      if ("P1Y".equals(billingPeriod)) return "Year";
      if ("P1W".equals(billingPeriod)) return "Week";
      return billingPeriod;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View root = inflater.inflate(R.layout.fragment_product_catalog, container, false);
      // A missing argument means the light colors here.
      boolean isDark = this.requireArguments().getBoolean("isDark", false);
      root.setBackgroundColor(this.requireContext().getColor(isDark ? R.color.paywall_dark_background : R.color.paywall_light_background));
      this.list = root.findViewById(R.id.catalogList);
      this.emptyLabel = root.findViewById(R.id.catalogEmpty);
      this.emptyLabel.setTextColor(this.requireContext().getColor(isDark ? R.color.paywall_dark_text : R.color.paywall_light_text));
      this.showProducts();
      return root;
   }

   private void showProducts() {
      // Guards the deferred call from runWhenReady, which can arrive after the fragment was
      // detached or before its view exists.
      if (!this.isAdded() || this.list == null) {
         return;
      }
      boolean isDark = this.requireArguments().getBoolean("isDark", false);
      // Clears the old rows and re-adds the label, so a repeated call rebuilds the list instead of
      // appending duplicates.
      this.list.removeAllViews();
      this.list.addView(this.emptyLabel);
      if (!BillingManager.isReady()) {
         this.emptyLabel.setText(TorteTor.getLocalizedString(this.requireContext(), "Loading"));
         // Re-enters this method once billing is ready; the early return leaves only the loading
         // text meanwhile.
         BillingManager.runWhenReady(this::showProducts);
         return;
      }
      List<ProductDetails> products = BillingManager.getLoadedDetails();
      this.emptyLabel.setText(TorteTor.getLocalizedString(this.requireContext(), "NoProductsAvailable"));
      // The label is hidden as soon as any product is loaded, even one that yields no rows below.
      this.emptyLabel.setVisibility(products.isEmpty() ? View.VISIBLE : View.GONE);
      for (ProductDetails product : products) {
         // Products without subscription offers, such as one-time purchases, get no row.
         if (product.getSubscriptionOfferDetails() == null) continue;
         for (ProductDetails.SubscriptionOfferDetails offer : product.getSubscriptionOfferDetails()) {
            TextView row = new TextView(this.requireContext());
            row.setText(product.getName() + "\n" + priceLabel(this.requireContext(), offer));
            row.setTextColor(this.requireContext().getColor(isDark ? R.color.paywall_dark_text : R.color.paywall_light_text));
            row.setPadding(0, 16, 0, 16);
            this.list.addView(row);
         }
      }
   }
}
