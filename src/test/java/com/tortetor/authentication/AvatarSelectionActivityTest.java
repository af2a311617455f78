/*
 * Robolectric tests of the avatar screen, backed by a Backend rule that logs a user in and holds
 * the server state. The first test gives the content resolver bytes for a content URI and launches
 * the activity with an AccountAuthenticatorResponse. It clicks the choose button and answers the
 * ACTION_PICK request with that URI. It then checks what the server stores as the page avatar and
 * the bundle passed to onResult. The second test taps skip and checks that no avatar is stored.
 */
package com.tortetor.authentication;

import static com.tortetor.host.Device.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.tortetor.host.Backend;
import com.tortetor.vox.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class AvatarSelectionActivityTest {
    @Rule
    public final Backend backend = new Backend();

    @Test
    public void aPickedPictureBecomesThePageAvatarAndTheAuthenticatorHearsOfTheAccount() throws Exception {
        String id = backend.logIn("ann@example.org", "Secret12", "Ann");
        // Arbitrary bytes serve as the picture; the test only compares them byte for byte with
        // what the server later holds.
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2, 3};
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver returns these bytes when the activity opens uri, so no media
        // store is involved.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture));
        // A one-element array lets the anonymous stub write the result back, since locals captured
        // by an inner class must be effectively final.
        Bundle[] answer = new Bundle[1];
        // Only onResult records anything; if the activity reported an error instead, answer[0]
        // would stay null and the last assertion would throw a NullPointerException.
        AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                answer[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AvatarSelectionActivity.class)
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        AvatarSelectionActivity activity = Robolectric.buildActivity(AvatarSelectionActivity.class, intent).setup().get();

        activity.findViewById(R.id.chooseAvatarButton).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers RESULT_OK with uri as data to the pick request just started, as a picker app
        // would.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The upload runs asynchronously, and the activity finishing is what the test awaits as
        // the sign that it is done.
        await("uploaded", activity::isFinishing);
        assertArrayEquals("what GET /page/<id>/avatar serves", picture, backend.server.getAvatar(id));
        assertEquals("ann@example.org", answer[0].getString(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void skipFinishesWithNoAvatar() throws Exception {
        String id = backend.logIn("ann@example.org", "Secret12", "Ann");
        AvatarSelectionActivity activity = Robolectric.setupActivity(AvatarSelectionActivity.class);
        activity.findViewById(R.id.skipAvatarButton).performClick();
        assertTrue(activity.isFinishing());
        // Null means the server holds no avatar for the page id.
        assertNull(backend.server.getAvatar(id));
    }
}
