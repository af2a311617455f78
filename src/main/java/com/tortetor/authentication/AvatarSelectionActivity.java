/*
 * Lets a newly signed-up user either upload a gallery picture as their page avatar or skip, with
 * both paths ending in done. chooseAvatarAction opens the picker, and onActivityResult copies the
 * picked image into the cache directory before uploading that copy. A successful upload calls
 * done, while a failed one restores the buttons and shows an alert.
 */
package com.tortetor.authentication;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import app.network.HttpRequest;

import com.tortetor.utils.TorteTor;
import com.tortetor.vox.R;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * The avatar choice after sign-up: a picture picked from the gallery becomes the avatar of the
 * account's own page (POST /page/<account id>/avatar), or the user skips. Either way it then
 * finishes, answering the AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE handed in, if any, with
 * the new account.
 */
public class AvatarSelectionActivity extends Activity {
    /**
     * Request code for the picker; onActivityResult ignores results carrying any other code.
     */
    static final int PICK_IMAGE = 1;

    /**
     * Null when the starting intent carried no response extra; done then only finishes.
     */
    AccountAuthenticatorResponse authenticatorResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_selection);
        authenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
    }

    public void chooseAvatarAction(View view) {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE);
    }

    public void skipAction(View view) {
        done();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, a foreign request or a result without a URI does nothing, so the
        // screen stays as it was.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        File file;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            byte[] image = in.readAllBytes();
            // The upload's file name tells the picture's type (avatar.png, avatar.jpeg, ...).
            String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(image));
            // For example, a sniffed "image/png" keeps the text after the slash, giving
            // "avatar.png"; content that cannot be recognised falls back to "avatar.jpg".
            file = new File(getCacheDir(), "avatar." + (type == null ? "jpg" : type.substring(type.indexOf('/') + 1)));
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(image);
            }
        } catch (Exception e) {
            // Any failure reading the picture or writing the copy ends here, before loading
            // starts, so the buttons stay visible.
            TorteTor.showAlert(this, "ThereWasAnError");
            return;
        }
        // Success leaves loading on because done finishes the activity; only onFailure turns it
        // back off.
        setLoading(true);
        // The request has no JSON body; the cached copy's path is its only file.
        TorteTor.postRequest("/page/" + TorteTor.getAccountId() + "/avatar", null, new String[]{file.getPath()}, this, new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(int code, JSONObject json) {
                done();
            }

            @Override
            public void onFailure(String message, int code, JSONObject json) {
                setLoading(false);
                TorteTor.showAlert(AvatarSelectionActivity.this, "ThereWasAnError");
            }
        });
    }

    private void done() {
        if (authenticatorResponse != null) {
            Bundle account = new Bundle();
            // The account name is the stored e-mail, and the account type is this app's package
            // name.
            account.putString(AccountManager.KEY_ACCOUNT_NAME, TorteTor.getEmail());
            account.putString(AccountManager.KEY_ACCOUNT_TYPE, getPackageName());
            authenticatorResponse.onResult(account);
        }
        // Runs whether or not a response was answered, so both skip and upload close the screen.
        finish();
    }

    /** While the picture uploads, the buttons are hidden. */
    private void setLoading(boolean loading) {
        findViewById(R.id.avatarProgressBar).setVisibility(loading ? View.VISIBLE : View.GONE);
        findViewById(R.id.chooseAvatarButton).setVisibility(loading ? View.GONE : View.VISIBLE);
        findViewById(R.id.skipAvatarButton).setVisibility(loading ? View.GONE : View.VISIBLE);
    }
}
