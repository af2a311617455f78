/*
 * Robolectric tests of the bundle paywall, with TestStore and Backend rules. The helpers read a
 * view's text only while it is visible, the message of the latest showing dialog, and the class of
 * the next started activity. The tests click buttons and dialog buttons, or call onPurchaseError
 * directly, and idle the main looper between steps. They then check TorteTor state, the prices
 * shown and which screen follows. Login, logoff, purchase, restore and each error code are
 * covered.
 */
package com.tortetor.billing;

import static com.tortetor.host.Device.idle;
import static com.tortetor.host.Device.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.tortetor.authentication.LoginActivity;
import com.tortetor.host.Backend;
import com.tortetor.utils.TorteTor;
import com.tortetor.vox.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class BundleSubscriptionActivityTest {
    @Rule
    public final TestStore store = new TestStore();
    @Rule
    public final Backend backend = new Backend();

    /**
     * A hidden view reads as "", so asserting "" covers the logged-out case, where the account
     * button is not shown.
     */
    private static String text(BundleSubscriptionActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /**
     * Returns null when no dialog was made or the latest one was dismissed, which lets a cancelled
     * purchase be asserted as showing nothing.
     */
    private static String latestDialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Turns the started component into a Class so it can be compared with class literals; returns
     * null when nothing was started.
     */
    private static Class<?> nextStarted(BundleSubscriptionActivity activity) throws ClassNotFoundException {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : Class.forName(intent.getComponent().getClassName());
    }

    @Test
    public void loggedOutAPurchaseAsksToLogInAndARestoreWithNothingBoughtSaysSo() throws Exception {
        BundleSubscriptionActivity activity = Robolectric.setupActivity(BundleSubscriptionActivity.class);
        // The bundle has its own prices, unlike the per-app popup, which shows $4.99 / Month and
        // $29.99 / Year.
        assertEquals("the bundle's own prices", "$8.99 / Month", text(activity, R.id.monthlyButton));
        assertEquals("$59.99 / Year", text(activity, R.id.yearlyButton));
        assertEquals("", text(activity, R.id.accountButton));

        // Logged out, a purchase does not start; a dialog offers to log in instead.
        activity.findViewById(R.id.monthlyButton).performClick();
        assertEquals("The bundle subscription belongs to your account, so that each app can find it. Log in first?", latestDialogText());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class, nextStarted(activity));

        // Restore works without logging in; with nothing owned it shows the not-found message and
        // the offer buttons come back.
        activity.findViewById(R.id.restoreButton).performClick();
        idle();
        assertEquals("No active subscription was found. It may have expired.", latestDialogText());
        assertFalse(TorteTor.isSubscribed());
        assertEquals("the offers are back", "$8.99 / Month", text(activity, R.id.monthlyButton));
    }

    @Test
    public void theTermsLinksOpenTheirPages() {
        BundleSubscriptionActivity activity = Robolectric.setupActivity(BundleSubscriptionActivity.class);
        TextView terms = activity.findViewById(R.id.termsText);
        Spanned text = (Spanned) terms.getText();
        // Exactly two clickable spans are expected, and each is checked against its label and the
        // page its click opens, in the order getSpans returns them.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        String[] labels = {"Terms of Use", "Privacy Policy"};
        String[] pages = {"https://app.example/terms", "https://app.example/privacy"};
        for (int i = 0; i < 2; i++) {
            assertEquals(labels[i], text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i])).toString());
            // The span's onClick is called directly and must start an ACTION_VIEW intent for its
            // page.
            links[i].onClick(terms);
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(pages[i], opened.getDataString());
        }
    }

    @Test
    public void logOffEndsTheSession() throws Exception {
        backend.logIn("ann@example.org", "secret", "Ann");
        // The token is read before logging off so the server-side session can be checked
        // afterwards.
        String token = TorteTor.getSessionToken();
        BundleSubscriptionActivity activity = Robolectric.setupActivity(BundleSubscriptionActivity.class);
        assertEquals("Logged in as ann@example.org", text(activity, R.id.accountButton));

        activity.findViewById(R.id.accountButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Log off?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Logging off involves the backend, so the test awaits both the local logged-out state and
        // the account button hiding.
        await(() -> !TorteTor.isLoggedIn() && text(activity, R.id.accountButton).isEmpty());
        assertFalse("the backend ended the session", backend.server.hasSession(token));
    }

    @Test
    public void aPurchaseEndsUnpaidUnlessTheStoreReportsTheBundleThenTheSuccessScreenShows() throws Exception {
        backend.logIn("ann@example.org", "secret", "Ann");
        // The controller is kept so the paywall can be paused and resumed at the end.
        ActivityController<BundleSubscriptionActivity> controller = Robolectric.buildActivity(BundleSubscriptionActivity.class).setup();
        BundleSubscriptionActivity activity = controller.get();

        // With nothing owned in the store, the flow ends without a purchase: no dialog, no status
        // change, and no next screen.
        activity.findViewById(R.id.yearlyButton).performClick();
        idle();
        assertFalse(TorteTor.isSubscribed());
        assertNull("a cancelled purchase shows nothing", latestDialogText());
        assertEquals("$59.99 / Year", text(activity, R.id.yearlyButton));
        assertNull(nextStarted(activity));

        // From here the store reports the monthly bundle, so the next purchase flow ends owning
        // it.
        store.owns("vox_bundle_subscription_monthly");
        activity.findViewById(R.id.monthlyButton).performClick();
        idle();
        // The bundle gives SUBSCRIBED_ALL, while the per-app product in PurchasePopupTest gives
        // SUBSCRIBED_APP.
        assertEquals(TorteTor.SubscriptionStatus.SUBSCRIBED_ALL, TorteTor.getInstance().subscriptionStatus);
        assertTrue(TorteTor.isPro());
        assertEquals(BundleSubscriptionSuccessActivity.class, nextStarted(activity));
        // Robolectric only records the started intent, so the success screen is built separately
        // to test its done button.
        BundleSubscriptionSuccessActivity success = Robolectric.setupActivity(BundleSubscriptionSuccessActivity.class);
        success.findViewById(R.id.bundleSuccessDoneButton).performClick();
        assertTrue(success.isFinishing());
        // Pausing and resuming runs the paywall's resume path, where it now finds the subscription
        // and finishes.
        controller.pause().resume();
        assertTrue("the subscribed paywall closes", activity.isFinishing());
    }

    @Test
    public void eachErrorCodeShowsItsDialog() throws Exception {
        BundleSubscriptionActivity activity = Robolectric.setupActivity(BundleSubscriptionActivity.class);
        // Both codes lead to the same login prompt, and each time the positive button must start
        // LoginActivity.
        for (int code : new int[]{401, 403}) {
            activity.onPurchaseError(code);
            idle();
            assertEquals("Log in to the account that holds your subscription to use it. Log in now?", latestDialogText());
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(LoginActivity.class, nextStarted(activity));
        }
        for (int code : new int[]{404, 410}) {
            // The reset clears the previous dialog, so latestDialogText can only see the one shown
            // for this code.
            ShadowAlertDialog.reset();
            activity.onPurchaseError(code);
            idle();
            assertEquals("No active subscription was found. It may have expired.", latestDialogText());
        }
        ShadowAlertDialog.reset();
        // A user cancel shows no dialog and brings the offers back.
        activity.onPurchaseError(BillingClient.BillingResponseCode.USER_CANCELED);
        idle();
        assertNull(latestDialogText());
        assertEquals("$8.99 / Month", text(activity, R.id.monthlyButton));
    }
}
