package com.tortetor.authentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.network.HttpRequest;

import com.tortetor.billing.BillingManager;
import com.tortetor.ui.LocalizedButton;
import com.tortetor.utils.TorteTor;
import com.tortetor.vox.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Links the subscription that BillingManager recorded on this device (the one that
 * TorteTor.subscriptionStatus counts) to the logged-in account at the backend
 * (POST /account/<id>/subscription). After a link, the record's user id (the
 * "subscription_..._user_id" setting, TorteTor.getSubscriptionUserId()) is the account's id.
 * Logged out, it asks for a login first; with nothing recorded, or when the backend refuses, it
 * says so. Started with the extra "NewAccount" (right after sign-up), the avatar choice follows
 * when it closes.
 */
public class LinkSubscriptionActivity extends Activity {
    TextView messageLabel;
    LocalizedButton linkButton;
    LocalizedButton closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_subscription);
        messageLabel = findViewById(R.id.linkSubscriptionMessage);
        linkButton = findViewById(R.id.linkButton);
        closeButton = findViewById(R.id.linkCloseButton);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showState();
    }

    /** Linked to this account: says so and offers only Done; else what a link does, Link and Not now. */
    private void showState() {
        boolean linked = TorteTor.isLoggedIn() && TorteTor.getAccountId().equals(TorteTor.getSubscriptionUserId());
        messageLabel.setText(TorteTor.getLocalizedString(this, linked ? "SubscriptionLinked" : "LinkSubscriptionDescription"));
        linkButton.setVisibility(linked ? View.GONE : View.VISIBLE);
        closeButton.setLocalizedText(linked ? "Done" : "NotNow");
    }

    public void linkAction(View view) {
        if (!TorteTor.isLoggedIn()) {
            TorteTor.showConfirmDialog(this, "LogInToLinkSubscription", () -> startActivity(new Intent(this, LoginActivity.class)));
            return;
        }
        String prefix = TorteTor.getSubscriptionRecordPrefix();
        if (prefix == null) {
            TorteTor.showAlert(this, "NoSubscriptionToLink");
            return;
        }
        String productId = TorteTor.getString(prefix + "product", "");
        String orderId = TorteTor.getString(prefix + "order_id", "");
        long purchaseTime = Long.parseLong(TorteTor.getString(prefix + "time", "0"));
        String variant = TorteTor.getString(prefix + "variant", TorteTor.appVariant);
        String apps = TorteTor.getString(prefix + "apps", "");
        JSONObject body = new JSONObject();
        try {
            body.put("product", productId).put("order_id", orderId).put("purchase_time", purchaseTime).put("apps", apps);
        } catch (JSONException e) {
            TorteTor.showAlert(this, "ThereWasAnError");
            return;
        }
        setLoading(true);
        TorteTor.postRequest("/account/" + TorteTor.getAccountId() + "/subscription", body, null, this, new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(int code, JSONObject json) {
                setLoading(false);
                if (json == null) {
                    TorteTor.showAlert(LinkSubscriptionActivity.this, "ThereWasAnError");
                    return;
                }
                BillingManager.getInstance().recordSubscription(productId, orderId, purchaseTime, json.optString("user_id"),
                        json.optString("email"), true, variant, apps);
                showState();
            }

            @Override
            public void onFailure(String message, int code, JSONObject json) {
                setLoading(false);
                TorteTor.showAlert(LinkSubscriptionActivity.this, code == 409 ? "SubscriptionLinkedToAnotherAccount" : "ThereWasAnError");
            }
        });
    }

    public void closeAction(View view) {
        if (getIntent().getBooleanExtra("NewAccount", false)) {
            Intent intent = new Intent(this, AvatarSelectionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            startActivity(intent);
        }
        finish();
    }

    /** While the link is under way, the buttons are hidden. */
    private void setLoading(boolean loading) {
        findViewById(R.id.linkProgressBar).setVisibility(loading ? View.VISIBLE : View.GONE);
        linkButton.setVisibility(loading ? View.GONE : View.VISIBLE);
        closeButton.setVisibility(loading ? View.GONE : View.VISIBLE);
    }
}
