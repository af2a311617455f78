/*
 * Runs the sign-up screen: it collects a display name, a password and an email (the last two typed
 * twice) plus consent checkboxes, checks them locally, then posts a JSON registration to the
 * "/account" endpoint through TorteTor.postRequest. onCreate binds every view, turns runs of '#'
 * in the consent labels into clickable link spans, and hides the extra consent rows unless the
 * first locale's country code is "kr". validateInputs only requires the checkboxes whose rows are
 * still visible. createAccountAction validates, switches the form into its loading state with
 * setLoading, adds a salted hash to the payload, and passes a successful response to
 * LoginActivity.sessionHandler, whose callback opens either LinkSubscriptionActivity or
 * AvatarSelectionActivity. A failed request maps the HTTP code to an alert and restores the form.
 */
package com.tortetor.authentication;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortetor.utils.TorteTor;

import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import q2.ColorResources;
import q2.ViewResources;
import q2.LayoutResources;

import app.account.CipherHelper;

import app.network.HttpRequest;

import app.language.LanguageAdapter;

public class CreateAccountActivity extends Activity {

    EditText nameInput, emailInput, passwordInput, repeatEmailInput, repeatPasswordInput;
    TextView consentText,privacyText, partnerText, thirdPartiesText, marketingText;
    CheckBox termsCheck, privacyCheck, thirdPartiesCheck, marketingCheck, partnerCheck;
    /**
     * Row containers for the optional consents; their visibility, set once in onCreate, decides
     * whether validateInputs requires the matching checkbox.
     */
    View privacyContainer, thirdPartiesContainer, marketingContainer, partnerContainer;
    ProgressBar progressBar;
    Button createButton;
    Button cancelButton;
    /**
     * Taken from the launching intent's extras in onCreate and left null when absent; it is
     * forwarded only when the new account goes to avatar selection.
     */
    AccountAuthenticatorResponse authenticatorResponse;

    /**
     * Fallback click target for the consent label, used only when attaching the terms link span
     * throws in onCreate.
     */
    private void openTerms(View view){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/terms"));
        startActivity(browserIntent);
    }

    /**
     * Fallback click target for the privacy label, used only when its link span cannot be
     * attached.
     */
    private void openPrivacy(View view){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy"));
        startActivity(browserIntent);
    }

    /**
     * Fallback click target for the third-parties label, used only when its link span cannot be
     * attached.
     */
    private void openThirdParties(View view){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/pages/help-third-parties"));
        startActivity(browserIntent);
    }
    // -------- Gets called when the cancel button is tapped
    public void cancelButtonAction(View view) {
        finish();
    }
    // -------- Tells if the email is valid
    public boolean isValidEmail(String target) {
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        return pattern.matcher(target).matches();
    }
    // -------- Creates the account by posting to the server
    public void createAccountAction(View view){
        // First validate inputs
        if(validateInputs() == false) return;
        // Then show progress
        setLoading(true);
        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        // nextInt(1000000) gives 0 to 999999, so the salt is a decimal string of one to six
        // digits, e.g. "48213".
        String salt = "" +(new SecureRandom()).nextInt(1000000);
        // Request signature over app, device and salt
        String hash = CipherHelper.instance.sha256Hex("0:" + TorteTor.appVariant + ":" + TorteTor.getDeviceID() + ":" + salt);
        // Create JSON data
        JSONObject jsonData = new JSONObject();
        // If filling the payload throws, loading is switched off again and the method returns
        // before any request is sent, so the form reappears with an alert.
        try {
            jsonData.put("name", nameInput.getText().toString());
            jsonData.put("password", passwordInput.getText().toString());
            jsonData.put("email", emailInput.getText().toString());
            // New accounts start with a default blurb taken from the localized string keyed
            // "ParanormalEnthusiast".
            jsonData.put("blurb", TorteTor.getLocalizedString(this, "ParanormalEnthusiast"));
            jsonData.put("device", TorteTor.getDeviceID());
            jsonData.put("app",TorteTor.appVariant);
            jsonData.put("utc_offset_ms", TorteTor.getUtcOffsetMs());
            jsonData.put("language",LanguageAdapter.getLanguage(getApplicationContext()));
            jsonData.put("push_token",TorteTor.getPushToken());
            jsonData.put("model", Build.MODEL);
            jsonData.put("make",Build.MANUFACTURER);
            jsonData.put("salt",salt);
            jsonData.put("hash",hash);
        }
        catch(Exception ex){
            setLoading(false);
            TorteTor.showAlert(this, "MissingInformation");
            return;
        }
        // Create connection
        TorteTor.postRequest("/account", jsonData, null,this, new HttpRequest.ResponseListener() {
            // Used by onFailure through runOnUiThread to undo the loading state set before the
            // request.
            private void resetLoading(){
                setLoading(false);
            }
            @Override
            public void onSuccess(int responseCode, JSONObject jsonData) {
                // Hands the server reply to the shared login session handler, so the new account
                // is set up like a normal login before this screen routes onward.
                LoginActivity.sessionHandler.handleLoginResponse(jsonData, new LoginActivity.SessionCallback() {
                    @Override
                    public void onFailure() {
                        // If the session can't be set up, the form is restored and a connection
                        // alert is shown, even though the account request itself succeeded.
                        setLoading(false);
                        TorteTor.showAlert(CreateAccountActivity.this, "ConnectionFailure");
                    }

                    @Override
                    public void onSuccess() {
                        // Users already subscribed through the app go on to link that
                        // subscription, marked with the "NewAccount" extra; all others go to
                        // avatar selection.
                        if(TorteTor.getInstance().subscriptionStatus == TorteTor.SubscriptionStatus.SUBSCRIBED_APP){
                            Intent i = new Intent(CreateAccountActivity.this, LinkSubscriptionActivity.class);
                            // The flags start the next screen as a new task, and finish() then
                            // closes this form so Back doesn't return to it.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                            i.putExtra("NewAccount",true);
                            CreateAccountActivity.this.startActivity(i);
                            finish();
                        }
                        else{
                            // Send to avatar selection
                            Intent i = new Intent(CreateAccountActivity.this, AvatarSelectionActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                            // Only the avatar path passes on the authenticator response, so any
                            // AccountManager request that launched this screen travels on with the
                            // user.
                            if(authenticatorResponse != null){
                                i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, authenticatorResponse);
                            }
                            CreateAccountActivity.this.startActivity(i);
                            finish();
                        }
                    }
                });
            }

            @Override
            public void onFailure(String message, int responseCode, JSONObject jsonData) {
                // Status codes map to alert keys: 409 gives "DuplicateEmail", 400 gives
                // "IncompleteData", and any other code gives "ServerError".
                if(responseCode == 409) {
                    TorteTor.showAlert(CreateAccountActivity.this, "DuplicateEmail");
                }else if(responseCode == 400){
                    TorteTor.showAlert(CreateAccountActivity.this, "IncompleteData");
                }else {
                    TorteTor.showAlert(CreateAccountActivity.this, "ServerError");
                }
                // Wrapped in runOnUiThread so setLoading's visibility changes run on the UI
                // thread, whichever thread delivers this callback.
                CreateAccountActivity.this.runOnUiThread(()-> resetLoading());
            }
        });
    }

    /**
     * Hiding the create and cancel buttons while the progress bar shows stops a second tap from
     * sending another request during the first one.
     */
    public void setLoading(boolean isLoading){
        progressBar.setVisibility(isLoading?View.VISIBLE:View.GONE);
        createButton.setVisibility(isLoading?View.GONE:View.VISIBLE);
        cancelButton.setVisibility(isLoading?View.GONE:View.VISIBLE);
        consentText.setVisibility(isLoading?View.GONE:View.VISIBLE);
    }

    /**
     * Rules run in a fixed order (name, password, email, consents) and only the first failure is
     * reported: its alert is shown and false is returned. For example, name "Al" fails the
     * three-character minimum before the password is even read.
     */
    public boolean validateInputs(){
        // First make sure there are no empty fields
        if(nameInput.getText().toString().equals("")) {
            TorteTor.showAlert(CreateAccountActivity.this,"MissingInformation");
            return false;
        }
        // Make sure the name isn't too short
        else if(nameInput.getText().toString().length()<3){
            TorteTor.showAlert(CreateAccountActivity.this,"NameTooShort");
            return false;
        }
        // Make sure name isn't too long
        else if(nameInput.getText().toString().length()>25){
            TorteTor.showAlert(CreateAccountActivity.this,"NameTooLong");
            return false;
        }
        else if(passwordInput.getText().toString().equals("")) {
            TorteTor.showAlert(CreateAccountActivity.this,"MissingInformation");
            return false;

        }
        // Make sure of length of password
        else if(passwordInput.getText().toString().length()<8){
            Log.v("pass","Password too short: " + passwordInput.getText().toString().length());
            TorteTor.showAlert(CreateAccountActivity.this,"PasswordNotComplex");
            return false;
        }
        // Passwords match?
        else if(!passwordInput.getText().toString().equals(repeatPasswordInput.getText().toString())){
            TorteTor.showAlert(CreateAccountActivity.this,"PasswordMismatch");
            return false;
        }
        // Too long
        else if(passwordInput.getText().toString().length()>25){
            TorteTor.showAlert(CreateAccountActivity.this,"PasswordTooLong");
            return false;
        }
        // Now complexity
        int complexityScore = 0;
        // Check for numbers
        Pattern p = Pattern.compile("[0-9]");
        Matcher m = p.matcher(passwordInput.getText().toString());
        if(m.find()){
            complexityScore++;
        }
        // Contains lower case
        p = Pattern.compile("[a-z]");
        m = p.matcher(passwordInput.getText().toString());
        if(m.find()){
            complexityScore++;
        }
        //  Contains upper case
        p = Pattern.compile("[A-Z]");
        m = p.matcher(passwordInput.getText().toString());
        if(m.find()){
            complexityScore++;
        }
        // Contains special chars?
        p = Pattern.compile("[^a-zA-Z0-9 ]");
        m = p.matcher(passwordInput.getText().toString());
        if(m.find()){
            complexityScore++;
        }
        // Now depending on complexity return
        if(complexityScore >= 2){
            //Good!
        }else{
            TorteTor.showAlert(CreateAccountActivity.this,"PasswordNotComplex");
            return false;
        }
        // Now make sure there is an email
        if(emailInput.getText().toString().equals("")){
            TorteTor.showAlert(CreateAccountActivity.this, "MissingInformation");
            return false;
        }
        // Now make sure the emails match
        else if(!emailInput.getText().toString().equals(repeatEmailInput.getText().toString())){
            TorteTor.showAlert(CreateAccountActivity.this, "EmailMismatch");
            return false;
        }
        else if(emailInput.getText().toString().length()>250){
            TorteTor.showAlert(CreateAccountActivity.this, "EmailTooLong");
            return false;
        }
        // Now email validity
        else if(!isValidEmail(emailInput.getText().toString())){
            TorteTor.showAlert(CreateAccountActivity.this, "InvalidEmailAddress");
            return false;
        }
        // Make sure they agree to terms
        else if(!termsCheck.isChecked()){
            TorteTor.showAlert(CreateAccountActivity.this, "ConsentError");
            return false;
        }
        else if(privacyContainer.getVisibility() == View.VISIBLE && !privacyCheck.isChecked()){
            TorteTor.showAlert(CreateAccountActivity.this, "ConsentError");
            return false;
        }
        else if(thirdPartiesContainer.getVisibility() == View.VISIBLE && !thirdPartiesCheck.isChecked()){
            TorteTor.showAlert(CreateAccountActivity.this, "ConsentError");
            return false;
        }
        else if(marketingContainer.getVisibility() == View.VISIBLE && !marketingCheck.isChecked()){
            TorteTor.showAlert(CreateAccountActivity.this, "ConsentError");
            return false;
        }
        else if(partnerContainer.getVisibility() == View.VISIBLE && !partnerCheck.isChecked()){
            TorteTor.showAlert(CreateAccountActivity.this, "ConsentError");
            return false;
        }
        // Reached only when every check above has passed.
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // getExtras() returns null when the intent has no extras; the resulting exception is
            // caught and authenticatorResponse stays null.
            authenticatorResponse =  (AccountAuthenticatorResponse) getIntent().getExtras().get(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        }
        catch(Exception ex){

        }
        // Tints the system navigation bar with the app's dark main color before the layout is set.
        if(getWindow()!=null) getWindow().setNavigationBarColor(getColor(ColorResources.main_dark));
        setContentView(LayoutResources.activity_create_account);
        nameInput = findViewById(ViewResources.createnameinput);
        passwordInput = findViewById(ViewResources.createpasswordinput);
        repeatPasswordInput = findViewById(ViewResources.createrepeatpasswordinput);
        emailInput = findViewById(ViewResources.createemailinput);
        repeatEmailInput = findViewById(ViewResources.createrepeatemailinput);
        createButton = findViewById(ViewResources.create_account_button);
        progressBar = findViewById(ViewResources.create_account_progress_bar);
        cancelButton = findViewById(ViewResources.create_account_cancel_button);
        consentText = findViewById(ViewResources.create_account_terms_agree);
        termsCheck = findViewById(ViewResources.create_account_terms_check);
        privacyContainer = findViewById(ViewResources.privacy_agree_container);
        privacyText = findViewById(ViewResources.create_account_privacy_agree);
        privacyCheck = findViewById(ViewResources.create_account_privacy_check);
        thirdPartiesContainer = findViewById(ViewResources.third_parties_agree_container);
        thirdPartiesText = findViewById(ViewResources.create_account_third_parties_agree);
        thirdPartiesCheck = findViewById(ViewResources.create_account_third_parties_check);
        marketingContainer = findViewById(ViewResources.marketing_agree_container);
        marketingText = findViewById(ViewResources.create_account_marketing_agree);
        marketingCheck = findViewById(ViewResources.create_account_marketing_check);
        partnerContainer = findViewById(ViewResources.partner_agree_container);
        partnerText = findViewById(ViewResources.create_account_partner_agree);
        partnerCheck = findViewById(ViewResources.create_account_partner_check);
        // Set up links
        final ClickableSpan terms = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/terms"));
                startActivity(browserIntent);
            }
            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                ds.setColor(Color.rgb(34,199,234));
                ds.setUnderlineText(true);
            }

        };

        final ClickableSpan privacy = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy"));
                startActivity(browserIntent);
            }
            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                ds.setColor(Color.rgb(34,199,234));
                ds.setUnderlineText(true);
            }
        };
        final ClickableSpan third_party = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/pages/help-third-parties"));
                startActivity(browserIntent);
            }
            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                ds.setColor(Color.rgb(34,199,234));
                ds.setUnderlineText(true);
            }
        };
        // Takes the country of the first configured locale; it picks the consent wording here and
        // decides below which consent rows are shown.
        String country = this.getResources().getConfiguration().getLocales().get(0).getCountry();
        // For "kr" the consent label gets its localized "ConsentReadPolicy" text before the
        // placeholders are replaced.
        if(country.equalsIgnoreCase("kr")){
            consentText.setText(TorteTor.getLocalizedString(this, "ConsentReadPolicy"));
        }
        String rawText = consentText.getText().toString();
        String terms_str = TorteTor.getLocalizedString(this, "TermsOfUse");
        String privacy_str = TorteTor.getLocalizedString(this, "PrivacyPolicy");
        // Each replaceFirst swaps the next run of '#' characters for a localized title. With
        // titles "Terms" and "Privacy", "Accept ## and ##" becomes "Accept Terms and Privacy",
        // giving terms 7 to 12 and privacy 17 to 24.
        rawText = rawText.replaceFirst("#+", terms_str);
        rawText = rawText.replaceFirst("#+", privacy_str);
        int terms_index = rawText.indexOf(terms_str);
        int terms_end_index = terms_index + terms_str.length();
        int privacy_index = rawText.indexOf(privacy_str);
        int privacy_end_index = privacy_index + privacy_str.length();
        SpannableStringBuilder txt = new SpannableStringBuilder(rawText);
        try {
            txt.setSpan(terms, terms_index, terms_end_index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // indexOf gives -1 when the privacy title is absent, and then the privacy span is
            // skipped, leaving only the terms link.
            if (privacy_index > 0) {
                txt.setSpan(privacy, privacy_index, privacy_end_index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            consentText.setText(txt);
            consentText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        catch(Exception ex){
            consentText.setText(rawText);
            consentText.setOnClickListener((v)-> openTerms(v));
        }
        // Now check the next column just for privacy
        rawText = privacyText.getText().toString();
        rawText = rawText.replaceFirst("#+", privacy_str);
        privacy_index = rawText.indexOf(privacy_str);
        privacy_end_index = privacy_index + privacy_str.length();
        txt = new SpannableStringBuilder(rawText);
        try {
            txt.setSpan(privacy, privacy_index, privacy_end_index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            privacyText.setText(txt);
            privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        catch(Exception ex){
            privacyText.setText(rawText);
            privacyText.setOnClickListener((v)-> openPrivacy(v));
        }
        // Third party text
        rawText = thirdPartiesText.getText().toString();
        String third_party_str = TorteTor.getLocalizedString(this, "See third parties and countries");
        // The link text is added after a space, so indexOf normally finds this appended copy and
        // the span covers the end of the label.
        rawText += " " + third_party_str;
        int third_party_index = rawText.indexOf(third_party_str);
        int third_party_end_index = third_party_index + third_party_str.length();
        txt = new SpannableStringBuilder(rawText);
        try {
            txt.setSpan(third_party, third_party_index, third_party_end_index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            thirdPartiesText.setText(txt);
            thirdPartiesText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        catch(Exception ex){
            thirdPartiesText.setText(rawText);
            thirdPartiesText.setOnClickListener((v)-> openThirdParties(v));
        }
        // Outside KR hide all these checkmarks
        if(!country.equalsIgnoreCase("kr")){
            partnerContainer.setVisibility(View.GONE);
            marketingContainer.setVisibility(View.GONE);
            thirdPartiesContainer.setVisibility(View.GONE);
            privacyContainer.setVisibility(View.GONE);
        }
        // Set all text hints
        nameInput.setHint(TorteTor.getLocalizedString(this, "DisplayName"));
        passwordInput.setHint(TorteTor.getLocalizedString(this, "Password"));
        repeatPasswordInput.setHint(TorteTor.getLocalizedString(this, "RepeatPassword"));
        emailInput.setHint(TorteTor.getLocalizedString(this, "Email"));
        repeatEmailInput.setHint(TorteTor.getLocalizedString(this,"RepeatEmail"));
        // Enter or the Done action in the last field toggles the soft keyboard; returning false
        // leaves the default editor handling in place.
        repeatPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
                return false;
            }
        });
        // The progress bar starts hidden; setLoading shows it only while a request is running.
        progressBar.setVisibility(View.GONE);
    }
    @Override
    protected void onResume(){
        super.onResume();
        // Closes this screen whenever it resumes while a user is logged in, e.g. after a login
        // completed elsewhere.
        if(TorteTor.isLoggedIn()){
            finish();
        }
    }
}
