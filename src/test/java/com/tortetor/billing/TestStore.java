package com.tortetor.billing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/**
 * For the screens' tests: BillingManager set up as the main screen does, with a store key of the
 * test's own, and purchases signed with that key that the Play Billing stand-in then reports. As a
 * JUnit rule it also forgets the purchases after the test.
 */
public final class TestStore extends ExternalResource {
    private final KeyPair keys;

    public TestStore() {
        KeyPairGenerator generator;
        try {
            generator = KeyPairGenerator.getInstance("RSA");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        BillingClient.setPurchasesForTest();
        BillingManager.init(null, null, "monthly_subscription_vox", "annual_subscription_vox",
                "vox_bundle_subscription_monthly", "vox_bundle_subscription_annual",
                Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), "test-secret");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    protected void after() {
        BillingClient.setPurchasesForTest();
    }

    /** A purchase of the product as the store reports it, signed with the store key. */
    public Purchase signed(String productId) throws Exception {
        String json = new JSONObject().put("orderId", "GPA.0001").put("productId", productId)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 1)
                .put("purchaseToken", "token-1").put("acknowledged", false).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        return new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }

    /** From now on the store reports the product as bought. */
    public void owns(String productId) throws Exception {
        BillingClient.setPurchasesForTest(signed(productId));
    }

    /** The store reports the product as bought, and the app has recorded it. */
    public void subscribe(String productId) throws Exception {
        owns(productId);
        BillingManager.refreshPurchases();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
