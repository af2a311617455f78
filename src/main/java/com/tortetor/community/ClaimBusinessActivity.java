/*
 * Runs the screen where a user claims ownership of a business page. The page comes from the "page"
 * intent extra, and its website string is parsed into websiteUrl; the two domain options proceed
 * only when that parse succeeded. Picking an option stores choiceIndex and swaps the option
 * buttons for an email form. Submitting validates the email and posts it, with the page's website,
 * to the server. A progress bar shows until the reply either closes the screen or resets it to the
 * options. Every visibility change goes through requestViewUpdate, which runs applyViewState on
 * the UI thread.
 */
package com.tortetor.community;

import app.comments.Page;

import app.network.HttpRequest;

import app.resources.ids.LayoutIds;
import app.resources.ids.ViewIds;

import android.app.Activity;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.tortetor.ui.LocalizedButton;
import com.tortetor.utils.TorteTor;

import java.net.URL;

import org.json.JSONObject;

public class ClaimBusinessActivity extends Activity implements View.OnClickListener {

    EditText websiteField;
    EditText emailField;
    ProgressBar progressBar;
    LocalizedButton submitButton;
    View sameDomainButton;
    View anyDomainButton;
    View thirdOptionButton;
    ImageButton closeButton;

    /**
     * -1 means no verification option has been picked yet; 0 is same-domain, where the email must
     * match the website host, and 1 is any-domain.
     */
    int choiceIndex = -1;
    /**
     * While true, applyViewState puts the progress bar in place of the submit button.
     */
    boolean submitting = false;

    Page page = null;
    /**
     * Stays null when the page's website is missing or cannot be parsed as a URL; both domain
     * options then refuse to go on.
     */
    URL websiteUrl = null;

    private void onSameDomainClicked(View view) {
        if (websiteUrl == null) {
            TorteTor.showAlert(this,"This business doesn't have a registered website! Add a website to the profile first.");
            return;
        }
        // A new choice starts a fresh attempt, so the form shows the submit button rather than a
        // progress bar.
        submitting = false;
        choiceIndex = 0;
        requestViewUpdate();
    }

    private void onAnyDomainClicked(View view) {
        if (websiteUrl == null) {
            TorteTor.showAlert(this,"This business doesn't have a registered website! Add a website to the profile first.");
            return;
        }
        submitting = false;
        choiceIndex = 1;
        requestViewUpdate();
    }

    private void onCloseClicked(View view) {
        finish();
    }


    /**
     * Manage proper views' visibility
     */
    private void applyViewState() {

        // websiteUrl.getHost() below relies on a choice only being stored when websiteUrl is
        // non-null. At -1 this block leaves all views as they are; the one below shows the options.
        if (choiceIndex >= 0) {
            thirdOptionButton.setVisibility(View.GONE);
            sameDomainButton.setVisibility(View.GONE);
            anyDomainButton.setVisibility(View.GONE);
            emailField.setVisibility(View.VISIBLE);
            emailField.setEnabled(true);
            websiteField.setEnabled(false);
            websiteField.setVisibility(View.VISIBLE);
            websiteField.setText(websiteUrl.getHost());
            submitButton.setVisibility(View.VISIBLE);
            // While a request is running, the submit button is hidden so it cannot be tapped a
            // second time.
            if (submitting) {
                submitButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.animate();
            } else {
                submitButton.setVisibility(View.VISIBLE);
            }
        }

        if (choiceIndex < 0) {
            anyDomainButton.setVisibility(View.VISIBLE);
            sameDomainButton.setVisibility(View.VISIBLE);
            thirdOptionButton.setVisibility(View.VISIBLE);
            emailField.setVisibility(View.GONE);
            websiteField.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
        }

    }

    /**
     * Validate the request and contact server if valid
     */
    @Override
    public void onClick(View view) {

        // The host is only needed for the same-domain check, which requires a website
        String website = websiteUrl != null ? websiteUrl.getHost() : null;
        String email = emailField.getText().toString();

        // Both the third option and the submit button land here. With no choice stored, only the
        // third option can have been tapped, since submit is hidden, so the user is pointed
        // elsewhere and the screen closes on confirm.
        if (choiceIndex < 0) {
            TorteTor.showConfirmDialog(this, TorteTor.getLocalizedString(this,"VisitUsAtTorteTorForAssistance"), this::finish);
            return;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            TorteTor.showAlert(this,TorteTor.getLocalizedString(this,"InvalidEmailProvided"));
            return;
        }

        // Choice 1, any-domain, skips this check and accepts any valid email.
        if (choiceIndex == 0) {

            if (!("." + email.substring(email.lastIndexOf('@') + 1)).endsWith("." + website)) {
                TorteTor.showAlert(this, TorteTor.getLocalizedString(this, "EmailMustBeOfTheSameDomain"));
                return;
            }

        }

        // Set before the request goes out, so the progress bar is on screen while the server is
        // contacted.
        this.submitting = true;
        requestViewUpdate();

        JSONObject params = new JSONObject();
        try {
            params.put("email",email);
            // Sends the stored website string as it is, not the parsed host shown in the disabled
            // field.
            params.put("website",page.website);
        } catch (Exception e) {

        }

        // Ask the server to start the ownership claim for this page
        TorteTor.postRequest("/page/" + page.pageId + "/owner", params, null, this, new HttpRequest.ResponseListener() {


            private void resetState() {

                // Back to -1, so applyViewState shows the options again.
                choiceIndex = -1;
                submitting = false;
                requestViewUpdate();

            }

            @Override
            public void onSuccess(int statusCode, JSONObject payload) {


                // On success the user acknowledges the email notice and the screen closes.
                TorteTor.showConfirmDialog(ClaimBusinessActivity.this,TorteTor.getLocalizedString(ClaimBusinessActivity.this,"AnEmailHasBeenSentWithFurtherInstructions"),ClaimBusinessActivity.this::finish);

            }

            @Override
            public void onFailure(String message, int statusCode, JSONObject payload) {


                // A 405 shows the email-verification dialog and resets to the options at once. Any
                // other failure resets only after the server-error dialog is confirmed.
                if (statusCode == 405) {

                    TorteTor.showMessageDialog(ClaimBusinessActivity.this,"VerifyEmailNagTitle","EmailVerificationError");
                    resetState();

                } else {

                    TorteTor.showConfirmDialog(ClaimBusinessActivity.this, TorteTor.getLocalizedString(ClaimBusinessActivity.this,"ServerError"), this::resetState);

                }

            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.layout_claim_business);

        try {
            // A missing extras bundle makes this throw. The catch shows a dialog that closes the
            // screen, and the early return leaves every view unbound.
            page = Page.fetch(getIntent().getExtras().getString("page"));
        } catch (Exception e) {
            TorteTor.showConfirmDialog(this, "PageNotFound", this::finish);
            return;
        }

        try {
            // URL's constructor throws on a malformed or scheme-less string, which leaves
            // websiteUrl null.
            this.websiteUrl = new URL(page.website);
        } catch (Exception e) {

        }

        sameDomainButton = findViewById(ViewIds.sameDomainButton);
        sameDomainButton.setOnClickListener(this::onSameDomainClicked);
        if (this.websiteUrl == null) {
            // Dimmed but still clickable, so a tap explains that a website must be added first.
            sameDomainButton.setAlpha(0.5f);
        }
        anyDomainButton = findViewById(ViewIds.anyDomainButton);
        anyDomainButton.setOnClickListener(this::onAnyDomainClicked);
        if (this.websiteUrl == null) {
            anyDomainButton.setAlpha(0.5f);
        }
        thirdOptionButton = findViewById(ViewIds.thirdOptionButton);
        // Shares onClick with the submit button; choiceIndex tells the two apart.
        thirdOptionButton.setOnClickListener(this);
        websiteField = findViewById(ViewIds.websiteField);
        emailField = findViewById(ViewIds.emailField);
        submitButton = findViewById(ViewIds.submitButton);
        submitButton.setOnClickListener(this);
        progressBar = findViewById(ViewIds.progressBar);
        closeButton = findViewById(ViewIds.closeButton);
        closeButton.setOnClickListener(this::onCloseClicked);

        // Prefills the field with the signed-in user's stored email.
        emailField.setText(TorteTor.getEmail());

        // The first pass runs with choiceIndex at -1, so the three options are shown.
        requestViewUpdate();

    }

    public void requestViewUpdate() {
        // runOnUiThread runs applyViewState at once when called on the UI thread and posts it
        // there otherwise, so callers on any thread can request an update.
        runOnUiThread(this::applyViewState);
    }
}
