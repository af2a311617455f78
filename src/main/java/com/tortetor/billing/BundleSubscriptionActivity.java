/*
 * Paywall for the monthly and yearly bundle subscriptions. `refreshUi` is the hub: it rebuilds
 * every button, the spinner and the account label from `BillingManager`'s bundle products and
 * state, the `busy` flag and the login status. Purchase, restore and logoff actions set `busy` or
 * change account state and then re-run `refreshUi`. The billing callbacks clear `busy` and refresh
 * on the UI thread. While billing is loading or an action is in flight, the screen shows only a
 * progress bar and re-checks itself every three seconds. It closes itself whenever the bundle is
 * already fully subscribed.
 */
package com.tortetor.billing;

import app.resources.ids.ColorRes;
import app.resources.ids.DrawableIds;
import app.resources.ids.LayoutIds;
import app.resources.ids.ViewIds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;
import com.tortetor.authentication.LoginActivity;
import com.tortetor.utils.TorteTor;
import com.tortetor.utils.LocalizedText;

import java.util.List;

public final class BundleSubscriptionActivity extends Activity implements View.OnClickListener, BillingManager.BillingListener {
   /**
    * True while a purchase or restore is in flight, which keeps `refreshUi` in its
    * spinner-and-poll branch; it is cleared only in `onPurchaseError` and `onPurchaseComplete`.
    */
   private boolean busy;
   private TextView titleView;
   private TextView descriptionView;
   private ImageView bannerImage;
   private ProgressBar progressBar;
   private Button monthlyButton;
   private Button yearlyButton;
   private Button closeButton;
   private Button restoreButton;
   private Button accountButton;
   private TextView termsView;

   /**
    * Sets `busy` before the restore call, so the queued refresh hides the buttons and starts the
    * three-second re-check until a billing callback clears the flag.
    */
   public final void restorePurchases() {
      this.busy = true;
      BillingManager.restorePurchases(this, false);
      this.runOnUiThread(() -> refreshAfterRestore(this));
   }

   /**
    * Runs in two passes: first it shows the buttons from product availability, then it either
    * fills in prices or overrides everything with the loading layout.
    */
   public final void refreshUi() {
      if (TorteTor.isLoggedIn()) {
         this.accountButton.setVisibility(View.VISIBLE);
         String label = LocalizedText.localize("LoggedInAs@");
         String email = TorteTor.getString("email", "");
         this.accountButton.setText(label.replace("@", email));
      } else {
         this.accountButton.setText(LocalizedText.localize("Login"));
         this.accountButton.setVisibility(View.GONE);
      }

      // A button counts as available when either its `ProductDetails` or its standalone offer is
      // present; the loaded branch below may still hide it.
      this.yearlyButton.setVisibility(BillingManager.getBundleProducts().yearlyDetails == null && BillingManager.getBundleProducts().yearlyOffer == null ? View.GONE : View.VISIBLE);
      this.monthlyButton.setVisibility(BillingManager.getBundleProducts().monthlyDetails == null && BillingManager.getBundleProducts().monthlyOffer == null ? View.GONE : View.VISIBLE);
      this.termsView.setVisibility(View.VISIBLE);
      this.progressBar.setVisibility(View.GONE);
      this.restoreButton.setVisibility(View.VISIBLE);
      this.closeButton.setVisibility(View.VISIBLE);
      // Prices are shown only once loading has finished and no action is pending; otherwise the
      // else branch shows the spinner.
      if (BillingManager.getState() != BillingManager.BillingState.LOADING && !this.busy) {
         if (TorteTor.getInstance().subscriptionStatus == TorteTor.SubscriptionStatus.SUBSCRIBED_ALL) {
            this.finish();
         } else {
            if (BillingManager.getBundleProducts().monthlyDetails == null) {
               this.monthlyButton.setVisibility(View.GONE);
            } else {
               try {
                  BillingManager.getBundleProducts().monthlyDetails.getSubscriptionOfferDetails();
                  List<ProductDetails.SubscriptionOfferDetails> offers = BillingManager.getBundleProducts().monthlyDetails.getSubscriptionOfferDetails();
                  // The label uses the first pricing phase of the first offer; a formatted price
                  // of "$4.99" yields "$4.99 / Month" with the localized word. A null anywhere in
                  // that chain is swallowed, so the button keeps its old text but stays visible.
                  String price = offers.get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                  this.monthlyButton.setText(String.format("%1$s / %2$s", price, LocalizedText.localize("Month")));
               } catch (NullPointerException e) {
               }

               this.monthlyButton.setVisibility(View.VISIBLE);
            }

            if (BillingManager.getBundleProducts().yearlyDetails == null && BillingManager.getBundleProducts().yearlyOffer == null) {
               this.yearlyButton.setVisibility(View.GONE);
               Log.e("SUBSCRIPTION", "Annual subscription is null!");
            } else {
               this.yearlyButton.setVisibility(View.VISIBLE);
               // The yearly label prefers the first offer of `yearlyDetails` and falls back to the
               // first phase of the standalone `yearlyOffer`.
               if (BillingManager.getBundleProducts().yearlyDetails != null) {
                  BillingManager.getBundleProducts().yearlyDetails.getSubscriptionOfferDetails();
                  List<ProductDetails.SubscriptionOfferDetails> offers = BillingManager.getBundleProducts().yearlyDetails.getSubscriptionOfferDetails();
                  String price = offers.get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                  this.yearlyButton.setText(String.format("%1$s / %2$s", price, LocalizedText.localize("Year")));
               } else {
                  this.yearlyButton.setText(String.format("%1$s / %2$s", BillingManager.getBundleProducts().yearlyOffer.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice(), LocalizedText.localize("Year")));
               }
            }
         }
      } else {
         this.yearlyButton.setVisibility(View.GONE);
         this.monthlyButton.setVisibility(View.GONE);
         this.termsView.setVisibility(View.GONE);
         this.progressBar.setVisibility(View.VISIBLE);
         this.restoreButton.setVisibility(View.GONE);
         this.accountButton.setVisibility(View.GONE);
         this.closeButton.setVisibility(View.GONE);
         // Each pass that is still loading or busy posts another pass 3000 ms later on the main
         // looper, so the screen re-checks every three seconds until both conditions clear.
         new Handler(Looper.getMainLooper()).postDelayed(() -> refreshDelayed(this), 3000L);
      }
   }

   @Override
   public void onPurchaseError(int errorCode) {
      this.busy = false;
      this.runOnUiThread(() -> refreshAfterError(this));
      switch (errorCode) {
         case 401:
            TorteTor.showConfirmDialog(this, "NeedToLoginToAccessPremium", () -> openLoginScreen(this));
            return;
         case 404:
            TorteTor.showAlert(this, "YourSubscriptionHasExpired");
            return;
         case 410:
            TorteTor.showAlert(this, "YourSubscriptionHasExpired");
            return;
         case 403:
            TorteTor.showConfirmDialog(this, "NeedToLoginToAccessPremium", () -> openLoginScreen(this));
            return;
         default:
      }
   }

   @Override
   public void onPurchaseComplete() {
      // `busy` is cleared before the status check, so the refresh path shows the buttons again
      // instead of the spinner.
      this.busy = false;
      if (TorteTor.getInstance().subscriptionStatus == TorteTor.SubscriptionStatus.SUBSCRIBED_ALL) {
         this.startActivity(new Intent(this, BundleSubscriptionSuccessActivity.class));
      } else {
         this.runOnUiThread(() -> refreshAfterPurchase(this));
      }
   }

   @Override
   public void onClick(View view) {
      int id = view.getId();
      if (id == ViewIds.accountButton) {
         this.showLogoffDialog();
      } else if (id == ViewIds.monthlyButton) {
         if (TorteTor.isLoggedIn()) {
            // `busy` is set before `refreshUi`, so the screen switches to the spinner and polling
            // before the billing flow starts.
            this.busy = true;
            this.refreshUi();
            // When `monthlyDetails` is absent, `fallbackDetails` is used, still paired with
            // `monthlyPurchaseOffer`.
            ProductDetails details = BillingManager.getBundleProducts().monthlyDetails == null ? BillingManager.getBundleProducts().fallbackDetails : BillingManager.getBundleProducts().monthlyDetails;
            BillingManager.purchase(this, details, BillingManager.getBundleProducts().monthlyPurchaseOffer, this);
         } else {
            this.requireAccount();
         }
      } else if (id == ViewIds.yearlyButton) {
         if (TorteTor.isLoggedIn()) {
            this.busy = true;
            this.refreshUi();
            ProductDetails details = BillingManager.getBundleProducts().yearlyDetails == null ? BillingManager.getBundleProducts().fallbackDetails : BillingManager.getBundleProducts().yearlyDetails;
            // Returns without starting a purchase when neither `yearlyDetails` nor
            // `fallbackDetails` exists.
            if (details == null) {
               return;
            }

            BillingManager.purchase(this, details, BillingManager.getBundleProducts().yearlyOffer, this);
         } else {
            this.requireAccount();
         }
      } else if (id == ViewIds.restoreButton) {
         this.restorePurchases();
      } else if (id == ViewIds.closeButton) {
         this.finish();
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (savedInstanceState != null) {
         this.onRestoreInstanceState(savedInstanceState);
      }

      if (this.getWindow() != null) {
         this.getWindow().setNavigationBarColor(this.getColor(ColorRes.navigationBar));
      }

      this.setContentView(LayoutIds.activityBundleSubscription);
      this.titleView = this.findViewById(ViewIds.title);
      this.descriptionView = this.findViewById(ViewIds.description);
      this.bannerImage = this.findViewById(ViewIds.bannerImage);
      // From this point in time the Seer bundle description and banner are shown
      if (System.currentTimeMillis() > 1696114800000L) {
         this.descriptionView.setText(LocalizedText.localize("BundleSubscriptionDescriptionSeer"));
         this.bannerImage.setImageResource(DrawableIds.seerBundleBanner);
      }

      this.monthlyButton = this.findViewById(ViewIds.monthlyButton);
      this.yearlyButton = this.findViewById(ViewIds.yearlyButton);
      this.restoreButton = this.findViewById(ViewIds.restoreButton);
      this.accountButton = this.findViewById(ViewIds.accountButton);
      this.closeButton = this.findViewById(ViewIds.closeButton);
      this.monthlyButton.setOnClickListener(this);
      this.yearlyButton.setOnClickListener(this);
      this.restoreButton.setOnClickListener(this);
      this.accountButton.setOnClickListener(this);
      this.closeButton.setOnClickListener(this);
      this.progressBar = this.findViewById(ViewIds.progressBar);
      this.termsView = this.findViewById(ViewIds.termsText);
      String template = LocalizedText.localize("SubscriptionTermsAndroidBundle");
      String termsLabel = LocalizedText.localize("TermsOfUse");
      String privacyLabel = LocalizedText.localize("PrivacyPolicy");
      // The first run of one or more '#' becomes the terms label and the next run becomes the
      // privacy label; for example, "Read # and ##." becomes "Read Terms of Use and Privacy
      // Policy."
      String withTerms = new kotlin.text.Regex("#+").replaceFirst(template, termsLabel);
      String text = new kotlin.text.Regex("#+").replaceFirst(withTerms, privacyLabel);
      // Link ranges come from the first occurrence of each label in the final text; if a label is
      // missing, `indexOf` gives -1 and the span start is out of range.
      int termsStart = text.indexOf(termsLabel);
      int termsEnd = termsLabel.length() + termsStart;
      int privacyStart = text.indexOf(privacyLabel);
      int privacyEnd = privacyLabel.length() + privacyStart;
      SpannableStringBuilder spannableString = new SpannableStringBuilder(text);
      // Opens the terms page through an `ACTION_VIEW` intent and draws the link underlined in the
      // same blue as the privacy link.
      ClickableSpan termsSpan = new ClickableSpan() {
         @Override
         public void onClick(View widget) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/terms"));
            BundleSubscriptionActivity.this.startActivity(intent);
         }

         @Override
         public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.rgb(34, 199, 234));
            ds.setUnderlineText(true);
         }
      };
      ClickableSpan privacySpan = new ClickableSpan() {
         @Override
         public void onClick(View widget) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy"));
            BundleSubscriptionActivity.this.startActivity(intent);
         }

         @Override
         public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.rgb(34, 199, 234));
            ds.setUnderlineText(true);
         }
      };

      // An out-of-range span, such as one caused by a label that was not found, makes `setSpan`
      // throw; the catch then falls back to plain text.
      try {
         // SPAN_EXCLUSIVE_EXCLUSIVE: text inserted at a link's edges is not added
         // to the link.
         spannableString.setSpan(termsSpan, termsStart, termsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         spannableString.setSpan(privacySpan, privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         this.termsView.setText(spannableString);
         // Without `LinkMovementMethod`, taps on the spans would not reach
         // `ClickableSpan.onClick`.
         this.termsView.setMovementMethod(LinkMovementMethod.getInstance());
      } catch (Exception e) {
         // Fallback: plain text, and a tap anywhere on the view opens the terms page.
         this.termsView.setText(text);
         this.termsView.setOnClickListener(view -> openTermsPage(this, view));
      }

      this.refreshUi();
   }

   /**
    * An empty override that does not call super, so the `onCreate` call above restores nothing.
    */
   @Override
   public void onRestoreInstanceState(Bundle savedInstanceState) {
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Closes the paywall whenever the screen returns to the foreground while the bundle is
      // already fully subscribed.
      if (TorteTor.getInstance().subscriptionStatus == TorteTor.SubscriptionStatus.SUBSCRIBED_ALL) {
         this.finish();
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
   }

   /**
    * Logged-out users go straight to the login screen; logged-in users get a Yes/No dialog, and
    * Yes logs out through `confirmLogoff`.
    */
   public final void showLogoffDialog() {
      if (!TorteTor.isLoggedIn()) {
         this.startActivity(new Intent(this, LoginActivity.class));
      } else {
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle(LocalizedText.localize("Logoff?"));
         builder.setPositiveButton(LocalizedText.localize("Yes"), (dialog, which) -> confirmLogoff(this, dialog, which));
         builder.setNegativeButton(LocalizedText.localize("No"), (dialog, which) -> dismissDialog(dialog, which));
         builder.create().show();
      }
   }

   public final void requireAccount() {
      // Confirming the dialog opens the login screen through `goToLogin`.
      TorteTor.showConfirmDialog(this, "AccountNeededForBundleSubscription", () -> goToLogin(this));
   }

   private static final void openTermsPage(BundleSubscriptionActivity activity, View view) {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/terms")));
   }

   private static final void goToLogin(BundleSubscriptionActivity activity) {
      Intent intent = new Intent(activity, LoginActivity.class);
      // The login activity is started through `runOnUiThread`.
      activity.runOnUiThread(() -> startLoginIntent(activity, intent));
   }

   private static final void startLoginIntent(BundleSubscriptionActivity activity, Intent intent) {
      activity.startActivity(intent);
   }

   private static final void refreshAfterError(BundleSubscriptionActivity activity) {
      activity.refreshUi();
   }

   private static final void openLoginScreen(BundleSubscriptionActivity activity) {
      activity.startActivity(new Intent(activity, LoginActivity.class));
   }

   private static final void refreshAfterPurchase(BundleSubscriptionActivity activity) {
      activity.refreshUi();
   }

   private static final void refreshAfterRestore(BundleSubscriptionActivity activity) {
      activity.refreshUi();
   }

   private static final void refreshDelayed(BundleSubscriptionActivity activity) {
      // Any exception from a delayed pass is discarded, so it does not escape the `Handler`
      // callback.
      try {
         activity.refreshUi();
      } catch (Exception e) {
      }
   }

   private static final void dismissDialog(DialogInterface dialog, int which) {
      dialog.dismiss();
   }

   private static final void confirmLogoff(BundleSubscriptionActivity activity, DialogInterface dialog, int which) {
      dialog.dismiss();
      // `RefreshCallback` re-runs `refreshUi` whether logout succeeds or fails, which hides the
      // account button once logged out.
      TorteTor.logout(new RefreshCallback(activity));
   }
}
