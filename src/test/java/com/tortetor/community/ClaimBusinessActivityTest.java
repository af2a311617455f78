/*
 * Robolectric tests drive the business-claim screen through its two domain options and its submit
 * button, checking each alert it shows and what the backend's server receives. Each test builds
 * the screen from an intent whose "page" extra names a page, either saved locally or created on
 * the server of the Backend rule. alert() reads the latest dialog so a step's message can be
 * compared as plain text. Between a click and its check the tests call idle() or await(), so that
 * queued main-thread work has run and server answers have been handled.
 */
package com.tortetor.community;

import static com.tortetor.host.Device.await;
import static com.tortetor.host.Device.idle;
import static com.tortetor.host.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import app.comments.Page;
import app.comments.PageFragment;

import com.tortetor.host.Backend;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.vox.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ClaimBusinessActivityTest {
    /**
     * JUnit makes a new test-class instance for each test, so each test gets its own Backend rule,
     * whose server creates pages and records sent e-mails.
     */
    @Rule
    public final Backend backend = new Backend();

    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog was shown or the latest one is no longer showing, so a
        // dismissed dialog from an earlier step is never read as a new message.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void aPageWithNoWebsiteRefusesTheDomainOptions() throws Exception {
        // The page has no "website" field, so both domain options must be refused with the same
        // message.
        new Page(new JSONObject().put("page_id", "p9").put("name", "Kiosk").put("type", "business")).save();
        ClaimBusinessActivity claim = Robolectric.buildActivity(ClaimBusinessActivity.class, new Intent().putExtra("page", "p9")).setup().get();
        for (int option : new int[]{R.id.sameDomainButton, R.id.anyDomainButton}) {
            // The reset makes alert() see only the dialog this click raises, so the second option
            // cannot pass on the first option's dialog.
            ShadowAlertDialog.reset();
            claim.findViewById(option).performClick();
            idle();
            assertEquals("This business doesn't have a registered website! Add a website to the profile first.", alert());
            // The e-mail field stays hidden, so a refused option leaves the screen at its choice
            // of options.
            assertFalse(claim.findViewById(R.id.emailField).isShown());
        }
    }

    @Test
    public void aClaimFromThePageScreenNeedsAnEmailOnTheWebsitesDomainThenSendsTheEmailAndCloses() throws Exception {
        backend.logIn("bob@example.org", "secret", "Bob");
        String id = backend.server.putPage(new JSONObject().put("name", "Corner Cafe").put("type", "business").put("website", "https://cafe.example"), null);
        // The claim screen is reached the way a user reaches it: the page is shown in the tab
        // host, and the intent started by its claim button builds the claim activity, so the
        // extras are those the page screen sets.
        BottomNavigationActivity host = Robolectric.buildActivity(BottomNavigationActivity.class).setup().get();
        PageFragment page = new PageFragment();
        page.setPageId(id);
        host.showFragment(page, true, "Corner Cafe", true);
        idle();
        // The claim button appears only after the page has loaded from the server, so one idle()
        // is not enough.
        await("claimable", () -> host.findViewById(R.id.claimButton).isShown());
        host.findViewById(R.id.claimButton).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        ClaimBusinessActivity claim = Robolectric.buildActivity(ClaimBusinessActivity.class, started).setup().get();

        claim.findViewById(R.id.sameDomainButton).performClick();
        idle();
        EditText email = claim.findViewById(R.id.emailField);
        assertEquals("cafe.example", ((EditText) claim.findViewById(R.id.websiteField)).getText().toString());
        assertEquals("the account's address", "bob@example.org", email.getText().toString());
        claim.findViewById(R.id.submitButton).performClick();
        assertEquals("The e-mail address must be on the business's website domain.", alert());
        email.setText("not an address");
        claim.findViewById(R.id.submitButton).performClick();
        // "not an address" fails the address format check, which has its own message.
        assertEquals("Please enter a valid e-mail address.", alert());

        email.setText("owner@cafe.example");
        claim.findViewById(R.id.submitButton).performClick();
        idle();
        // The progress bar shows while the request runs; the confirmation comes later and is
        // awaited.
        assertTrue(claim.findViewById(R.id.progressBar).isShown());
        await("sent", () -> "An e-mail has been sent with further instructions.".equals(alert()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(claim.isFinishing());
        // The server recorded the mail with the typed address and the claimed page's id.
        JSONObject mail = backend.server.getSentEmails().get(0);
        assertEquals("owner@cafe.example", mail.getString("to"));
        assertEquals(id, mail.getString("page_id"));
    }

    @Test
    public void aFailedClaimShowsTheOptionsAgainForAnotherTry() throws Exception {
        backend.logIn("bob@example.org", "secret", "Bob");
        // The page is created with a second argument other than null, and the test expects the
        // server to refuse this claim.
        String id = backend.server.putPage(new JSONObject().put("name", "Corner Cafe").put("type", "business").put("website", "https://cafe.example"), "another account");
        // The server's copy of the page is saved locally, so the screen built directly from an
        // intent finds it.
        new Page(backend.server.getPage(id, null)).save();
        ClaimBusinessActivity claim = Robolectric.buildActivity(ClaimBusinessActivity.class, new Intent().putExtra("page", id)).setup().get();
        claim.findViewById(R.id.anyDomainButton).performClick();
        idle();
        claim.findViewById(R.id.submitButton).performClick();
        // The alert must match the text that Device.text returns for "ServerError".
        await("refused", () -> text("ServerError").equals(alert()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Once the error is confirmed, the options show again and the progress bar is gone, so the
        // user can try again.
        assertTrue(claim.findViewById(R.id.sameDomainButton).isShown());
        assertFalse(claim.findViewById(R.id.progressBar).isShown());
    }
}
