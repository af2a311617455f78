/*
 * An activity that presents a subscription offer and runs its purchase through BillingManager,
 * acting as the listener for the result. onCreate fills in the price and days-left text, and a
 * purchase click swaps the offer for a loading view until onPurchaseError brings the offer back or
 * onPurchaseComplete shows the thank-you state. The view-switching helpers post their work with
 * runOnUiThread, so billing callbacks can call them off the UI thread.
 */
package com.tortetor.ui;

import app.resources.ids.ColorRes;
import app.resources.ids.LayoutIds;
import app.resources.ids.ViewIds;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;
import com.tortetor.billing.BillingManager;
import com.tortetor.utils.TorteTor;

import java.util.Calendar;
import java.util.Date;

public class HalloweenView extends Activity implements BillingManager.BillingListener {
    /**
     * Opens the terms page in whatever app handles the view intent; any failure, such as no app to
     * handle it, is ignored.
     */
    private void openTerms(View view) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/terms"));
            startActivity(browserIntent);
        } catch (Exception ignore) { }
    }

    private void closeView(View view) {
        this.finish();
    }

    /**
     * Shows the loading view first; if product details are not loaded yet it goes back to the
     * offer instead of starting a purchase.
     */
    private void onPurchaseClick(View view) {
        hideOffer();
        ProductDetails productDetails = BillingManager.getInstance().productDetails;
        if (productDetails == null) {
            showOfferOnUiThread();
            return;
        }
        BillingManager.launchPurchase(this, productDetails, null, this);
    }

    /**
     * Replaces the purchase button with the thank-you message and relabels the close button;
     * hideLoading also brings the purchase area back.
     */
    private void showThankYou() {
        hideLoading();
        findViewById(ViewIds.messageLabel).setVisibility(View.VISIBLE);
        findViewById(ViewIds.purchaseButton).setVisibility(View.GONE);
        ((LocalizedLabel)findViewById(ViewIds.messageLabel)).setLocalizedText("ThankYouSubscription");
        ((LocalizedButton)findViewById(ViewIds.closeButton)).setLocalizedText("Done");
    }

    /**
     * Shows the message and purchase area; hideLoading posts the same purchase-area switch once
     * more.
     */
    private void showOffer() {
        hideLoading();
        findViewById(ViewIds.messageLabel).setVisibility(View.VISIBLE);
        findViewById(ViewIds.loadingView).setVisibility(View.GONE);
        findViewById(ViewIds.purchaseArea).setVisibility(View.VISIBLE);
    }
    private void showLoading() {
        findViewById(ViewIds.loadingView).setVisibility(View.VISIBLE);
        findViewById(ViewIds.purchaseArea).setVisibility(View.GONE);
    }
    private void showPurchaseArea() {
        findViewById(ViewIds.loadingView).setVisibility(View.GONE);
        findViewById(ViewIds.purchaseArea).setVisibility(View.VISIBLE);
    }

    @Override
    public void onPurchaseError(int responseCode) {
        showOfferOnUiThread();
    }

    @Override
    public void onPurchaseComplete() {
        showOfferOnUiThread();

        runOnUiThread(() -> {
            showThankYou();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.halloweenView);
        final Window window = getWindow();
        window.setNavigationBarColor( getColor( ColorRes.navigationBar) );
        findViewById(ViewIds.messageLabel).setVisibility(View.GONE);
        findViewById(ViewIds.loadingView).setVisibility(View.GONE);


        // Returns before any click listener or text below is set, leaving only the offer shown.
        if (!BillingManager.isReady()) {
            showOfferOnUiThread();
            return;
        }

        findViewById(ViewIds.termsLink).setClickable( true );
        findViewById(ViewIds.termsLink).setOnClickListener((view) -> { openTerms(view); });

        findViewById(ViewIds.closeButton).setOnClickListener((view) -> { closeView(view); });
        findViewById(ViewIds.purchaseButton).setOnClickListener((view) -> { onPurchaseClick(view); });

        // Uses the first offer's first pricing phase; a null anywhere along that chain leaves the
        // localized text unchanged.
        if (BillingManager.getLoadedInstance().productDetails != null) {
            try {
                // replace the default prices in the text with the store's formatted price
                String amountDescription = TorteTor.getLocalizedString(this, "HalloweenCostDescription").replace("8.99",  BillingManager.getLoadedInstance().productDetails.getSubscriptionOfferDetails().get( 0 ).getPricingPhases().getPricingPhaseList().get( 0 ).getFormattedPrice());
                amountDescription = amountDescription.replace("11.99",  BillingManager.getLoadedInstance().productDetails.getSubscriptionOfferDetails().get( 0 ).getPricingPhases().getPricingPhaseList().get( 0 ).getFormattedPrice());
                ((TextView)findViewById( ViewIds.costDescription)).setText(amountDescription);
            }
            catch (NullPointerException ignore) {}
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // days left until the end of a 31-day month, including today
        final int daysLeft = 32 - calendar.get(Calendar.DAY_OF_MONTH);
        String daysLeftString = TorteTor.getLocalizedString(this, "30DaysLeft").replace("30", "" + daysLeft);
        if (daysLeft <= 1) {
            daysLeftString = TorteTor.getLocalizedString(this, "1DayLeft");
        }
        ((TextView)findViewById( ViewIds.daysLeftLabel)).setText(daysLeftString);
    }

    public void showOfferOnUiThread() {
        runOnUiThread(() -> {
            showOffer();
        });
    }

    /**
     * Shows the loading view in place of the purchase area, posted to the UI thread.
     */
    public void hideOffer() {
        runOnUiThread(() -> {
            showLoading();
        });
    }
    /**
     * Shows the purchase area in place of the loading view, posted to the UI thread.
     */
    public void hideLoading() {
        runOnUiThread(() -> {
            showPurchaseArea();
        });
    }
}
