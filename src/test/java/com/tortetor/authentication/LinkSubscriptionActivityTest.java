/*
 * Robolectric tests of linking a store subscription to the logged-in account, with Backend and
 * TestStore rules. link opens the screen and taps the link button at once. The outcome is read
 * from TorteTor preferences, from the message view or from the latest alert. accountTabLinkButton
 * builds a new bottom-navigation host on each call, to see whether the account tab still offers
 * linking.
 */
package com.tortetor.authentication;

import static com.tortetor.host.Device.alertMessage;
import static com.tortetor.host.Device.await;
import static com.tortetor.host.Device.idle;
import static com.tortetor.host.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tortetor.billing.TestStore;
import com.tortetor.host.Backend;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;
import com.tortetor.vox.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LinkSubscriptionActivityTest {
    @Rule
    public final Backend backend = new Backend();
    @Rule
    public final TestStore store = new TestStore();

    /**
     * A new host is built on each call so the visibility reflects the current link state, not
     * views created before linking; idle lets the tab switch finish.
     */
    private static int accountTabLinkButton() {
        BottomNavigationActivity host = Robolectric.setupActivity(BottomNavigationActivity.class);
        host.bottomNavigation.setSelectedItemId(R.id.navigationAccount);
        idle();
        return host.findViewById(R.id.linkSubscriptionButton).getVisibility();
    }

    /**
     * The link result may still be pending when this returns, so callers either await it or read
     * the alert.
     */
    private static LinkSubscriptionActivity link() {
        LinkSubscriptionActivity activity = Robolectric.setupActivity(LinkSubscriptionActivity.class);
        activity.findViewById(R.id.linkButton).performClick();
        return activity;
    }

    @Test
    public void aRecordedSubscriptionLinksToTheAccountAndTheLinkButtonsHide() throws Exception {
        String id = backend.logIn("ann@example.org", "Secret12", "Ann");
        store.subscribe("monthly_subscription_vox");
        assertEquals(View.VISIBLE, accountTabLinkButton());

        LinkSubscriptionActivity activity = link();
        await("linked", () -> id.equals(TorteTor.getSubscriptionUserId()));
        // The owner id is also kept under this preference key; the "" default makes a missing
        // entry fail the comparison.
        assertEquals(id, TorteTor.getString("subscription_vox_user_id", ""));
        // Linking must not clear the recorded subscription.
        assertTrue("the record still counts", TorteTor.isSubscribed());
        assertEquals(text("SubscriptionLinked"), ((TextView) activity.findViewById(R.id.linkSubscriptionMessage)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.linkButton).getVisibility());
        assertEquals(View.GONE, accountTabLinkButton());
    }

    /**
     * The first half runs logged out and expects the login route; after logging in with nothing
     * bought, a second screen reports that there is nothing to link.
     */
    @Test
    public void loggedOutItAsksForALoginAndWithNothingRecordedItSaysSo() throws Exception {
        LinkSubscriptionActivity activity = link();
        assertEquals(text("LogInToLinkSubscription"), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        backend.logIn("ann@example.org", "Secret12", "Ann");
        link();
        assertEquals(text("NoSubscriptionToLink"), alertMessage());
    }

    @Test
    public void anOrderLinkedToAnotherAccountIsRefused() throws Exception {
        String ann = backend.logIn("ann@example.org", "Secret12", "Ann");
        // For the bundle product, the owner is awaited under "subscription_user_id" rather than
        // the app-specific key checked in the first test.
        store.subscribe("vox_bundle_subscription_monthly");
        link();
        await("linked", () -> ann.equals(TorteTor.getString("subscription_user_id", "")));

        // Logging out leaves the store's record of Ann's order in place, so Bob's attempt meets an
        // order owned by another account.
        TorteTor.logoutWithError();
        backend.logIn("bob@example.org", "Secret12", "Bob");
        link();
        await(() -> text("SubscriptionLinkedToAnotherAccount").equals(alertMessage()));
        // The refused attempt leaves Ann as the stored owner.
        assertEquals(ann, TorteTor.getSubscriptionUserId());
    }

    @Test
    public void afterSignUpTheAvatarChoiceFollows() {
        // This is the flag CreateAccountActivity sets for a subscriber who has just signed up;
        // closing the screen then continues to the avatar choice.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LinkSubscriptionActivity.class).putExtra("NewAccount", true);
        LinkSubscriptionActivity activity = Robolectric.buildActivity(LinkSubscriptionActivity.class, intent).setup().get();
        activity.findViewById(R.id.linkCloseButton).performClick();
        assertEquals(AvatarSelectionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
