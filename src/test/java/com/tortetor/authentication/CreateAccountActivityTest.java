/*
 * Robolectric tests of the sign-up form, using a Backend rule whose stored logins, pages and
 * sessions are inspected afterwards. setUp builds a fresh CreateAccountActivity for each test, and
 * submit fills the five fields in order, sets the terms box and clicks create. Rejected input is
 * judged by the alert text alone. For valid input the tests await the logged-in state and then
 * read the next started activity, which is the avatar screen or the link screen depending on
 * whether the TestStore reports a subscription.
 */
package com.tortetor.authentication;

import static com.tortetor.host.Device.alertMessage;
import static com.tortetor.host.Device.await;
import static com.tortetor.host.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.tortetor.billing.TestStore;
import com.tortetor.host.Backend;
import com.tortetor.utils.TorteTor;
import com.tortetor.vox.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountActivityTest {
    @Rule
    public final Backend backend = new Backend();
    private CreateAccountActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(CreateAccountActivity.class);
    }

    /** Fills the form (name, e-mail twice, password twice), ticks the terms or not, and taps Create. */
    private void submit(String name, String email, String repeatEmail, String password, String repeatPassword, boolean terms) {
        // inputs and values are parallel arrays, so their order must match the submit parameters:
        // name, e-mail, repeated e-mail, password, repeated password.
        int[] inputs = {R.id.createnameinput, R.id.createemailinput, R.id.createrepeatemailinput,
                R.id.createpasswordinput, R.id.createrepeatpasswordinput};
        String[] values = {name, email, repeatEmail, password, repeatPassword};
        for (int i = 0; i < inputs.length; i++) ((EditText) activity.findViewById(inputs[i])).setText(values[i]);
        ((CheckBox) activity.findViewById(R.id.create_account_terms_check)).setChecked(terms);
        activity.findViewById(R.id.create_account_button).performClick();
    }

    private void submitValid() {
        submit("Ann", "ann@example.org", "ann@example.org", "Secret12", "Secret12", true);
    }

    /**
     * The sign-up request finishes asynchronously, so login is awaited before the next started
     * intent is read; reading it earlier would give null.
     */
    private Intent started() throws InterruptedException {
        await("signed up", TorteTor::isLoggedIn);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachRuleShowsItsAlertAndSendsNothing() {
        // Each row holds the expected string resource name and then the six submit arguments, the
        // last one as the text "true" or "false". All rows reuse one activity, and each submission
        // overwrites every field.
        String[][] cases = {
                {"NameTooShort", "Al", "a@example.org", "a@example.org", "Secret12", "Secret12", "true"},
                {"NameTooLong", "Abcdefghijklmnopqrstuvwxyz", "a@example.org", "a@example.org", "Secret12", "Secret12", "true"},
                {"PasswordNotComplex", "Ann", "a@example.org", "a@example.org", "Sec12", "Sec12", "true"},
                {"PasswordNotComplex", "Ann", "a@example.org", "a@example.org", "secretsecret", "secretsecret", "true"},
                {"PasswordMismatch", "Ann", "a@example.org", "a@example.org", "Secret12", "Secret13", "true"},
                {"EmailMismatch", "Ann", "a@example.org", "b@example.org", "Secret12", "Secret12", "true"},
                {"InvalidEmailAddress", "Ann", "a@example", "a@example", "Secret12", "Secret12", "true"},
                {"ConsentError", "Ann", "a@example.org", "a@example.org", "Secret12", "Secret12", "false"},
        };
        for (String[] c : cases) {
            submit(c[1], c[2], c[3], c[4], c[5], Boolean.parseBoolean(c[6]));
            // The message includes the whole row, so a failure shows which case broke.
            assertEquals(c[0] + " for " + String.join(" ", c), text(c[0]), alertMessage());
        }
        // After every rejected submission the progress bar is still gone, so none of them started
        // a request.
        assertEquals(View.GONE, activity.findViewById(R.id.create_account_progress_bar).getVisibility());
        assertNull(backend.server.getLogin("1"));
    }

    @Test
    public void aValidFormCreatesTheAccountWithItsPageKeepsTheSessionAndOpensTheAvatarChoice() throws Exception {
        submitValid();
        Intent next = started();
        assertEquals(AvatarSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("ann@example.org", TorteTor.getEmail());
        // Index 1 of the stored login is compared with the submitted password.
        assertEquals("Secret12", backend.server.getLogin(TorteTor.getAccountId())[1]);
        assertNotNull("its own profile page", backend.server.getPage(TorteTor.getAccountId(), null));
        assertTrue(backend.server.hasSession(TorteTor.getSessionToken()));
    }

    @Test
    public void aTakenEmailSaysSoAndTheFormComesBack() throws Exception {
        // The existing account differs from the new e-mail only in letter case, yet DuplicateEmail
        // is expected, so the server must compare e-mails case-insensitively.
        backend.server.addAccount("ANN@example.org", "Other123", "Ann");
        submitValid();
        await(() -> text("DuplicateEmail").equals(alertMessage()));
        assertFalse(TorteTor.isLoggedIn());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.create_account_button).getVisibility());
    }

    @Test
    public void aSubscriberGoesOnToTheLinkScreenAsANewAccount() throws Exception {
        // TestStore is not a rule in this class, so the purchase it records is cleared by hand in
        // the finally block to keep it out of other tests.
        new TestStore().subscribe("monthly_subscription_vox");
        try {
            submitValid();
            Intent next = started();
            assertEquals(LinkSubscriptionActivity.class.getName(), next.getComponent().getClassName());
            // NewAccount tells the link screen it follows sign-up; LinkSubscriptionActivityTest
            // shows that closing it then opens the avatar choice.
            assertTrue(next.getBooleanExtra("NewAccount", false));
        } finally {
            // Calling it with no arguments leaves the store reporting no purchases.
            BillingClient.setPurchasesForTest();
        }
    }
}
