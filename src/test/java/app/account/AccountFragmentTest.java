/*
 * Robolectric tests of the account tab in the bottom-navigation host, run against the Backend
 * rule. setUp logs a user in, starts the host and selects the account tab. Each test then clicks
 * buttons, fills the text fields of the dialog that opens, and checks both the alert shown and the
 * account held by backend.server. Answers that need no server, such as a short password or a
 * malformed email, are asserted at once, while server answers are waited for with awaitAlert. The
 * push settings sheet and the subscription feature list are reached through their own button and
 * fragment.
 */
package app.account;

import static com.tortetor.host.Device.alertMessage;
import static com.tortetor.host.Device.await;
import static com.tortetor.host.Device.idle;
import static com.tortetor.host.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.tortetor.host.Backend;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.ImageCache;
import com.tortetor.utils.TorteTor;
import com.tortetor.vox.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own Backend rule.
     */
    @Rule
    public final Backend backend = new Backend();
    private String id;
    private BottomNavigationActivity host;

    @Before
    public void setUp() throws Exception {
        // The returned id is the key for backend.server lookups such as getLogin and hasPush.
        id = backend.logIn("ann@example.org", "Secret12", "Ann");
        host = Robolectric.setupActivity(BottomNavigationActivity.class);
        host.bottomNavigation.setSelectedItemId(R.id.navigationAccount);
        idle();
    }

    /** Taps the tab's button, types the inputs into the dialog that opens and presses OK. */
    private void answer(int button, String... inputs) {
        host.findViewById(button).performClick();
        // Fields are matched to inputs by child position in the dialog's view, so inputs must
        // follow that order, for example current, new and repeated password. Any fields beyond the
        // inputs keep their text.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        for (int i = 0; i < inputs.length; i++) ((EditText) fields.getChildAt(i)).setText(inputs[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void awaitAlert(String key) throws InterruptedException {
        // Waits, labelled by key, until the alert message equals text(key).
        await(key, () -> text(key).equals(alertMessage()));
    }

    @Test
    public void theTabShowsTheAccountAndChangesItsPassword() throws Exception {
        assertEquals("ann@example.org", ((TextView) host.findViewById(R.id.accountLabel)).getText().toString());
        // A matching new password of only three letters gets the too-short alert.
        answer(R.id.changePasswordButton, "Secret12", "abc", "abc");
        assertEquals(text("TooShort"), alertMessage());
        answer(R.id.changePasswordButton, "Secret12", "Newpass12", "Newpass13");
        assertEquals(text("PasswordMismatch"), alertMessage());
        // Only the current password is wrong here, so the server's answer is the one awaited.
        answer(R.id.changePasswordButton, "Wrong123", "Newpass12", "Newpass12");
        awaitAlert("UsernameOrPasswordIncorrect");
        answer(R.id.changePasswordButton, "Secret12", "Newpass12", "Newpass12");
        awaitAlert("Success");
        // getLogin returns the email at index 0 and the password at index 1, as the change-email
        // test also reads.
        assertEquals("Newpass12", backend.server.getLogin(id)[1]);
    }

    @Test
    public void changeEmail() throws Exception {
        // A second account owns bob's address, so choosing that address must give the duplicate
        // alert.
        backend.server.addAccount("bob@example.org", "Secret12", "Bob");
        answer(R.id.changeEmailButton, "ann.example.org");
        assertEquals(text("InvalidEmailAddress"), alertMessage());
        answer(R.id.changeEmailButton, "bob@example.org");
        awaitAlert("DuplicateEmail");
        answer(R.id.changeEmailButton, "ann@new.example.org");
        awaitAlert("EmailVerificationInstruction");
        assertEquals("ann@new.example.org", backend.server.getLogin(id)[0]);
    }

    private BottomSheetDialog pushSheet(String status) throws InterruptedException {
        host.findViewById(R.id.pushSettingsButton).performClick();
        // Waits until the latest dialog is a bottom sheet that is showing, and only then reads its
        // status label.
        await("the push sheet", () -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(text(status), ((TextView) sheet.findViewById(R.id.pushStatusLabel)).getText().toString());
        return (BottomSheetDialog) sheet;
    }

    @Test
    public void pushSettingsShowTheStatusAndTheToggleSendsTheChange() throws Exception {
        BottomSheetDialog sheet = pushSheet("PushNotificationsDisabled");
        assertEquals(text("EnablePushNotifications"), ((TextView) sheet.findViewById(R.id.pushToggleButton)).getText().toString());
        sheet.findViewById(R.id.pushToggleButton).performClick();
        // The toggle's effect is read from the server, not the sheet; the sheet is then opened
        // again to see the enabled status.
        await("turned on", () -> backend.server.hasPush(id));
        pushSheet("PushNotificationsEnabled").findViewById(R.id.pushToggleButton).performClick();
        await("turned off", () -> !backend.server.hasPush(id));
        // The tab's button keeps its fixed label whatever the push state.
        assertEquals(text("PushNotificationSettings"), ((TextView) host.findViewById(R.id.pushSettingsButton)).getText().toString());
    }

    @Test
    public void refreshEmptiesTheCacheAndHomeGoesToTheFirstTab() {
        // Fills the shared cache with one JSON entry and one bitmap so that refresh has both to
        // remove; the Success alert is checked without waiting.
        ImageCache cache = TorteTor.getInstance().imageCache;
        cache.cacheJson("/page/1", new JSONObject());
        cache.putBitmap("/page/1/avatar", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        host.findViewById(R.id.refreshButton).performClick();
        assertEquals(text("Success"), alertMessage());
        assertNull(cache.getCachedJson("/page/1"));
        assertNull(cache.getBitmap("/page/1/avatar"));

        host.findViewById(R.id.homeButton).performClick();
        assertEquals(R.id.navigationFeed, host.bottomNavigation.getSelectedItemId());
    }

    @Test
    public void deleteAccountNeedsThePasswordThenLogsOutToTheFirstTab() throws Exception {
        // A wrong password leaves the user logged in; only the right one deletes the account, logs
        // out and selects the feed tab.
        answer(R.id.deleteAccountButton, "Wrong123");
        awaitAlert("UsernameOrPasswordIncorrect");
        assertTrue(TorteTor.isLoggedIn());
        answer(R.id.deleteAccountButton, "Secret12");
        awaitAlert("Success");
        assertTrue(!TorteTor.isLoggedIn());
        assertEquals(R.id.navigationFeed, host.bottomNavigation.getSelectedItemId());
        assertNull(backend.server.getLogin(id));
    }

    @Test
    public void subscriptionFeaturesListTheirFiveRowsAndGoBack() {
        host.showFragment(new SubscriptionFeaturesFragment(), true, "Subscription", false);
        idle();
        TableLayout table = host.findViewById(R.id.featureTable);
        String[] features = {"ShareYourEvidenceOnline", "MeetOtherInvestigators", "FindHauntedLocations", "BundledSubscriptions", "SpecialEventsAndPromotions"};
        // The table has one row per feature key, in the same order as the keys.
        assertEquals(features.length, table.getChildCount());
        for (int i = 0; i < features.length; i++) {
            assertEquals(text(features[i]), ((TextView) table.getChildAt(i).findViewById(R.id.featureLabel)).getText().toString());
        }
        host.findViewById(R.id.backButton).performClick();
        idle();
        // Back empties the back stack and leaves the account fragment in the container.
        assertEquals(0, host.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.navigationContainer) instanceof AccountFragment);
    }
}
