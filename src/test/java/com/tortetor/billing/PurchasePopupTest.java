/*
 * Robolectric tests of the per-app purchase popup and BillingManager, with a TestStore rule
 * setting what the store reports. openPopup launches the popup with title, description and
 * dark-theme extras, then idles so the loaded prices appear. The other tests set store purchases,
 * call refreshPurchases or purchase, idle the main looper and read TorteTor's pro, subscribed and
 * status values. The last two tests check that an edited purchase JSON, or an edited saved flag,
 * does not turn pro on.
 */
package com.tortetor.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.tortetor.utils.TorteTor;
import com.tortetor.vox.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchasePopupTest {
    @Rule
    public final TestStore store = new TestStore();

    private PurchasePopupActivity openPopup() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchasePopupActivity.class)
                .putExtra("title", "Work Offline")
                .putExtra("description", "Keep the radio without a connection.")
                .putExtra("isDark", true);
        PurchasePopupActivity activity = Robolectric.buildActivity(PurchasePopupActivity.class, intent).setup().get();
        // Idling lets the product details load, so the price buttons have their text before the
        // tests read them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * A hidden view reads as "", so a price assertion fails if the offer is not shown.
     */
    private static String text(PurchasePopupActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void popupShowsItsTitleDescriptionAndBothOffersWithPrices() {
        PurchasePopupActivity activity = openPopup();
        assertEquals("Work Offline", text(activity, R.id.subscriptionTitle));
        assertEquals("Keep the radio without a connection.", text(activity, R.id.subscriptionDescription));
        assertEquals("$4.99 / Month", text(activity, R.id.subscriptionMonthlyButton));
        assertEquals("$29.99 / Year", text(activity, R.id.subscriptionYearlyButton));
    }

    @Test
    public void buyingEndsUnpaidAndProStaysOff() {
        PurchasePopupActivity activity = openPopup();
        // With nothing owned, the purchase flow ends unpaid and the popup stays open.
        activity.findViewById(R.id.subscriptionMonthlyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TorteTor.isPro());
        assertFalse(TorteTor.isSubscribed());
        assertFalse(activity.isFinishing());
        // The cancelled flow brings the offers back.
        assertEquals("$4.99 / Month", text(activity, R.id.subscriptionMonthlyButton));

        // Restoring with nothing ever bought gives this message, which differs from the expired
        // one in the lapsed-subscription test.
        activity.findViewById(R.id.subscriptionRestoreButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TorteTor.isPro());
        assertEquals("No subscription was found to restore.", text(activity, R.id.subscriptionStatus));
    }

    @Test
    public void aPurchaseTheStoreReportsMakesProAndSubscribedTrue() throws Exception {
        store.owns("monthly_subscription_vox");
        // refreshPurchases is static and reads the store without any activity.
        BillingManager.refreshPurchases();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TorteTor.isPro());
        assertTrue(TorteTor.isSubscribed());
        assertEquals(TorteTor.SubscriptionStatus.SUBSCRIBED_APP, TorteTor.getInstance().subscriptionStatus);

        // Once the store no longer reports it, the subscription lapses.
        BillingClient.setPurchasesForTest();
        // The store now reports nothing, so the refresh turns pro off.
        BillingManager.refreshPurchases();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TorteTor.isPro());
    }

    @Test
    public void buyingTheBundleThatTheStoreReportsCoversAllApps() throws Exception {
        store.owns("vox_bundle_subscription_annual");
        PurchasePopupActivity activity = openPopup();
        // Products.of picks the monthly and annual entries from the loaded details by id; the
        // yearly details and offer are then passed to purchase.
        BillingManager.Products bundle = BillingManager.Products.of(BillingManager.getLoadedDetails(),
                "vox_bundle_subscription_monthly", "vox_bundle_subscription_annual");
        // The listener overrides nothing, so the result is read from TorteTor's status instead of
        // from callbacks.
        BillingManager.purchase(activity, bundle.yearlyDetails, bundle.yearlyOffer, new BillingManager.BillingListener() {
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TorteTor.SubscriptionStatus.SUBSCRIBED_ALL, TorteTor.getInstance().subscriptionStatus);
        assertTrue(TorteTor.isPro());
    }

    @Test
    public void aPurchaseWithABadSignatureDoesNotCount() throws Exception {
        // signed gives a purchase whose JSON and signature match.
        Purchase good = store.signed("monthly_subscription_vox");
        // One substring of the JSON is replaced and the old signature kept, so the signature no
        // longer matches its data.
        BillingClient.setPurchasesForTest(new Purchase(good.getOriginalJson().replace("GPA.0001", "GPA.0002"), good.getSignature()));
        BillingManager.refreshPurchases();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TorteTor.isPro());
    }

    @Test
    public void aLapsedSubscriptionRestoresAsExpiredAndItsEditedRecordDoesNotCount() throws Exception {
        store.subscribe("monthly_subscription_vox");
        // The store forgets the purchase that subscribe recorded, so the subscription shows as
        // lapsed.
        BillingClient.setPurchasesForTest();
        PurchasePopupActivity activity = openPopup();
        activity.findViewById(R.id.subscriptionRestoreButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No active subscription was found. It may have expired.", text(activity, R.id.subscriptionStatus));

        // Writing the active flag directly and recomputing the status must still leave pro off.
        TorteTor.saveBoolean("subscription_vox_active", true);
        TorteTor.getInstance().updateSubscriptionStatus();
        assertFalse(TorteTor.isPro());
    }
}
