package com.tortetor.authentication;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import app.network.HttpRequest;

import com.tortetor.utils.TorteTor;
import com.tortetor.vox.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen: e-mail and password go to "/auth" (HttpRequest sends them as the Basic
 * credentials); the reply goes through sessionHandler, which keeps the session that HttpRequest's
 * Authorization header then carries.
 */
public class LoginActivity extends Activity {

    /** Heard once a login or sign-up reply has been handled. */
    public interface SessionCallback {
        void onSuccess();
        void onFailure();
    }

    /** Turns a login or sign-up reply into the stored session. */
    public static class SessionHandler {
        /**
         * The reply holds "user_id" and "session_token" (and "email", "name" of the account). A
         * reply without an id or a token keeps no session and fails.
         */
        public void handleLoginResponse(JSONObject json, SessionCallback callback) {
            String userId = json == null ? "" : json.optString("user_id", "");
            String token = json == null ? "" : json.optString("session_token", "");
            if (userId.isEmpty() || token.isEmpty()) {
                callback.onFailure();
                return;
            }
            TorteTor.saveString("userId", userId);
            TorteTor.saveString("sessionToken", token);
            TorteTor.saveString("email", json.optString("email", ""));
            TorteTor.saveString("displayName", json.optString("name", ""));
            TorteTor.saveBoolean("isAdmin", json.optBoolean("is_admin", false));
            callback.onSuccess();
        }
    }

    public static final SessionHandler sessionHandler = new SessionHandler();

    EditText emailInput;
    EditText passwordInput;
    Button loginButton;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        emailInput = findViewById(R.id.loginEmailInput);
        passwordInput = findViewById(R.id.loginPasswordInput);
        loginButton = findViewById(R.id.loginButton);
        progressBar = findViewById(R.id.loginProgressBar);
        emailInput.setHint(TorteTor.getLocalizedString(this, "Email"));
        passwordInput.setHint(TorteTor.getLocalizedString(this, "Password"));
        setLoading(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Someone already logged in has nothing to do here.
        if (TorteTor.isLoggedIn()) {
            finish();
        }
    }

    public void loginButtonAction(View view) {
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            TorteTor.showAlert(this, "MissingInformation");
            return;
        }
        JSONObject credentials = new JSONObject();
        try {
            credentials.put("username", email);
            credentials.put("password", password);
        } catch (JSONException e) {
            TorteTor.showAlert(this, "MissingInformation");
            return;
        }
        setLoading(true);
        TorteTor.postRequest("/auth", credentials, null, this, new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(int code, JSONObject json) {
                sessionHandler.handleLoginResponse(json, new SessionCallback() {
                    @Override
                    public void onSuccess() {
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFailure() {
                        setLoading(false);
                        TorteTor.showAlert(LoginActivity.this, "ConnectionFailure");
                    }
                });
            }

            @Override
            public void onFailure(String message, int code, JSONObject json) {
                setLoading(false);
                TorteTor.showAlert(LoginActivity.this, code == 401 ? "InvalidLogin" : "ServerError");
            }
        });
    }

    /** While a login is under way the button is hidden, so it cannot be sent twice. */
    void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        loginButton.setVisibility(loading ? View.GONE : View.VISIBLE);
    }
}
