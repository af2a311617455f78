/*
 * Robolectric tests of the gift-recipient form and the product screen that opens it for a result.
 * fill writes the four fields and idles; send clears the recorded dialogs, clicks send and returns
 * the alert message, or null when there is none. The first test goes from the product screen to
 * the form, sends the form's result back and checks the summary. It then reopens the form and
 * checks the filled-in fields. The second test walks through each validation alert and the
 * 140-character limit on the message.
 */
package com.tortetor.billing;

import static com.tortetor.host.Device.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tortetor.vox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShopifyRecipientActivityTest {
    private static void fill(Activity form, String name, String email, String confirmEmail, String message) {
        ((EditText) form.findViewById(R.id.nameInput)).setText(name);
        ((EditText) form.findViewById(R.id.emailInput)).setText(email);
        ((EditText) form.findViewById(R.id.confirmEmailInput)).setText(confirmEmail);
        ((EditText) form.findViewById(R.id.messageInput)).setText(message);
        // Idling runs work posted by the text changes, such as the length alert checked at the end
        // of the second test.
        idle();
    }

    /** Sends the form; returns the alert it showed, or null when it closed. */
    private static String send(ShopifyRecipientActivity form) {
        // Without the reset, a dialog from an earlier send could be returned as this send's alert.
        ShadowAlertDialog.reset();
        form.findViewById(R.id.sendButton).performClick();
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }

    @Test
    public void aValidFormReturnsItsFieldsToTheProductScreen() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ShopifyPurchaseActivity.class).putExtra("sku", "HOODIE");
        ShopifyPurchaseActivity product = Robolectric.buildActivity(ShopifyPurchaseActivity.class, open).setup().get();
        idle();
        assertEquals("SKU: HOODIE", ((TextView) product.findViewById(R.id.productSku)).getText().toString());
        TextView recipient = product.findViewById(R.id.productRecipient);
        assertEquals(View.GONE, recipient.getVisibility());

        product.findViewById(R.id.productGiftButton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(product).getNextStartedActivityForResult();
        assertEquals(ShopifyRecipientActivity.class.getName(), request.intent.getComponent().getClassName());
        ShopifyRecipientActivity form = Robolectric.buildActivity(ShopifyRecipientActivity.class, request.intent).setup().get();
        // The confirmation differs only in letter case and is accepted, and the e-mail returned is
        // the lower-case first field.
        fill(form, "Ann", "ann@example.org", "ANN@example.org", "Happy birthday!");
        // Null means no alert was shown: the form accepted the input and closed.
        assertEquals(null, send(form));
        assertTrue(form.isFinishing());
        Intent result = shadowOf(form).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("ann@example.org", result.getStringExtra("recipientEmail"));
        assertEquals("Happy birthday!", result.getStringExtra("recipientMessage"));

        // The form's result intent is fed back to the product screen as the answer to its request.
        shadowOf(product).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
        assertEquals(View.VISIBLE, recipient.getVisibility());
        // Only the start of the summary is fixed: "A gift for", the name, then a newline.
        assertTrue(recipient.getText().toString(), recipient.getText().toString().startsWith("A gift for Ann\n"));

        // The form opens again with the recipient filled in.
        product.findViewById(R.id.productGiftButton).performClick();
        Intent again = shadowOf(product).getNextStartedActivityForResult().intent;
        ShopifyRecipientActivity refill = Robolectric.buildActivity(ShopifyRecipientActivity.class, again).setup().get();
        assertEquals("Ann", ((EditText) refill.findViewById(R.id.nameInput)).getText().toString());
        // The confirmation field is refilled with the stored e-mail, not the upper-case text first
        // typed.
        assertEquals("ann@example.org", ((EditText) refill.findViewById(R.id.confirmEmailInput)).getText().toString());
    }

    @Test
    public void eachFormCheckShowsItsAlert() {
        ShopifyRecipientActivity form = Robolectric.setupActivity(ShopifyRecipientActivity.class);
        // Each fill replaces all four fields, so every send here fails on exactly one rule:
        // mismatch, then format, then the empty message.
        fill(form, "Ann", "ann@example.org", "bob@example.org", "Hi");
        assertEquals("The email addresses do not match.", send(form));
        fill(form, "Ann", "ann@example", "ann@example", "Hi");
        assertEquals("That email address is not valid.", send(form));
        fill(form, "Ann", "ann@example.org", "ann@example.org", "");
        assertEquals("Please fill in every field.", send(form));
        assertFalse(form.isFinishing());

        ShadowAlertDialog.reset();
        // 141 characters is one over the limit.
        String tooLong = "x".repeat(141);
        ((EditText) form.findViewById(R.id.messageInput)).setText(tooLong);
        idle();
        assertEquals("The message can be at most 140 characters.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the alert, the field holds only the first 140 characters.
        assertEquals(140, ((EditText) form.findViewById(R.id.messageInput)).getText().length());
    }
}
