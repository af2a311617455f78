/*
 * Runs a search screen whose text box drives a RecyclerView adapter that fetches paged results
 * from /search/any/<query>/page/<n>, turns them into display rows (results plus a loading, login
 * or quota row) and binds them. Before any request the query passes through handleHiddenCommand,
 * which for admin users runs maintenance actions keyed by "###" prefixes or by SHA-256 digests of
 * the upper-cased query and writes feedback into statusText. Tapping a result either returns
 * page_id, name and source to a SearchActivity or pushes a PageFragment onto a
 * BottomNavigationActivity. The views assigned in initViews must exist before any search runs, and
 * a banner ad is loaded when the view is created.
 */
package com.tortetor.community;

import app.account.CipherHelper;
import app.comments.Page;
import app.comments.PageFragment;
import app.network.HttpRequest;
import app.resources.ids.ColorRes;
import app.resources.ids.DrawableIds;
import app.resources.ids.LayoutIds;
import app.resources.ids.ViewIds;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortetor.authentication.LinkSubscriptionActivity;
import com.tortetor.authentication.LoginActivity;
import com.tortetor.billing.BillingManager;
import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.billing.ShopifyPurchaseActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.AvatarColors;
import com.tortetor.utils.TorteTor;
import com.tortetor.utils.LocationFetcher;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The three public view fields are assigned in initViews and read by handleHiddenCommand, the
 * adapter and hideKeyboard; they stay null if the layout has no searchResults view.
 */
public class SearchFragment extends Fragment {
    public EditText searchInput;
    public ImageButton backButton;
    public TextView statusText;
    /**
     * Left true after a ### command is handled, so the next call returns true without acting;
     * cleared by that swallowed call, by any non-### query and by a non-admin user.
     */
    boolean ignoreNextSearch = false;
    private SearchResultsAdapter resultsAdapter;
    private RecyclerView resultsView;

    /**
     * Returns true when the query is consumed, which makes loadNextPage show statusText and skip
     * the network search. Non-### queries and non-admin users get false; every ### query from an
     * admin gets true, whether or not a branch matched. Branches match on a prefix or substring of
     * the upper-cased query, or on its SHA-256 hex digest against fixed values.
     */
    private boolean handleHiddenCommand(String query) {

        // Consumes the call right after a handled command: the flag is cleared and true returned,
        // so that following call does nothing, whatever its text.
        if(ignoreNextSearch){
            ignoreNextSearch = false;
            return true;
        }

        // swallow the repeated search event that follows a hidden command
        ignoreNextSearch = true;
        if(!query.startsWith("###")){
            ignoreNextSearch = false;
            return false;
        }

        // The digest is taken of the upper-cased text, so digest matches ignore letter case;
        // "###data" and "###DATA" behave the same.
        String filtered = query.toUpperCase();
        String hash = CipherHelper.instance.sha256Hex(filtered.toUpperCase());

        Context c = getContext();

        // The admin check comes after the ### test, so a non-admin's ### text goes on to an
        // ordinary network search.
        if (!TorteTor.isAdminUser()) {
            ignoreNextSearch = false;
            return false;
        }

        // Uses contains, and the text left after removing the marker is read as megabytes.
        // "###DATA" alone toasts the current usage; "###DATA250" stores 250 × 1048567 =
        // 262,141,750 bytes in both counters; a non-digit remainder toasts "Invalid!".
        if (filtered.contains("###DATA")) {
            InputMethodManager imm = (InputMethodManager)
                    c.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            filtered = filtered.replace("###DATA", "");

            if(filtered.equals("")){
                // Both figures divide the stored byte counts by the same 1048567 factor used when
                // saving below, so a saved count reads back as the whole number that was entered.
                Toast.makeText(c, "Data: "+ (TorteTor.getLongPref("dataUsageBytes", 0) / 1048567.0)+"MB IncWiFi: "+(TorteTor.getLongPref("freeDataUsageBytes", 0) / 1048567.0)+"MB", Toast.LENGTH_LONG).show();
                return true;
            }

            boolean isNumber = TextUtils.isDigitsOnly(filtered);

            if(!isNumber){
                Toast.makeText(c, "Invalid!", Toast.LENGTH_LONG).show();
                return true;
            }

            // parseInt accepts values up to Integer.MAX_VALUE; a longer digit string throws
            // NumberFormatException, which this method does not catch.
            int megaBytes = Integer.parseInt(filtered);
            // Both factors are widened to long before multiplying, so even Integer.MAX_VALUE
            // megabytes stays within range.
            long bytes = ((long) megaBytes) * ((long) 1048567l);
            TorteTor.saveLong("dataUsageBytes", bytes);
            TorteTor.saveLong("freeDataUsageBytes", bytes);
            // Usage is reloaded through the TorteTor instance only after both keys are written.
            TorteTor.getInstance().loadDataUsage();
            statusText.setText(String.format("Data usage now at %1$s MB", megaBytes));
            return true;
        }


        // Matches either the digest or the upper-cased text itself against fixed values.
        if(hash.equals("4608d3daf8c13d3c6b61be5e4ab35f34207fbe0d8a25ce2a9cd57b0c4c61dea6") || filtered.equals("0104e88c6ba4a50f8dfd1e72797654c15ea46ef7259b133af45552899fa4130d")){

            DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC);
            // Stores the local date two days before now, in yyyy-MM-dd form, as dataUsageDate;
            // nothing is reset here, and the status text says the reset happens on relaunch or
            // resume.
            String date = LocalDateTime.now().minusDays(2).format(fmt); // force reset

            TorteTor.saveString("dataUsageDate", date);

            statusText.setText("Will reset on app relaunch/resume.");

            return true;
        }

        if(hash.equals("07deab14cf386115854ab49697ffc1f45e3b9b6bb88b88444ba99e40d9b766e7")){

            // A toggle stored across apps: when on it is switched off with no message; when off,
            // hasShownPrintFeature is cleared as well and an "Enabled" alert is shown.
            boolean currentlyEnabled = TorteTor.getSharedBoolean("seerPrinting", false);

            if(currentlyEnabled){
                TorteTor.setBoolForAllApps("seerPrinting", false);
                return true;
            }

            TorteTor.setBoolForAllApps("hasShownPrintFeature", false);
            TorteTor.setBoolForAllApps("seerPrinting", true);
            TorteTor.showAlert(requireContext(), "Enabled");
            return true;
        }

        if(hash.equals("23e88c9db9ad8b778ed0b2960e21ed64a2d91722eee2f6d5585f9b188747d6cc")){
            // Clears and then refreshes purchases; a later branch makes the same two calls in the
            // opposite order.
            BillingManager.clearPurchases();
            BillingManager.refreshPurchases();

            InputMethodManager imm = (InputMethodManager)
                    c.getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput shows or hides the keyboard depending on its current state, as in
            // each branch below that calls it.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            statusText.setText(TorteTor.getLocalizedString(getContext(), "Removed"));

            return true;
        }

        // Everything after the ###SKU marker, upper-cased, becomes the sku extra for
        // ShopifyPurchaseActivity; "###skuabc" opens it with "ABC".
        if(filtered.toUpperCase().startsWith("###SKU")){
            String sku = filtered.toUpperCase();
            sku = sku.replace("###SKU", "");

            Intent iSKU = new Intent(requireContext(), ShopifyPurchaseActivity.class);
            iSKU.putExtra("sku", sku);
            startActivity(iSKU);
            return true;
        }

        // A non-numeric id makes parseInt throw, which is caught and ignored, so no alert appears.
        // Either way this branch does not return, and control reaches the final status line.
        if(filtered.toUpperCase().startsWith("###ROLLOUT")){
            String id = filtered.toUpperCase();
            id = id.replace("###ROLLOUT", "");

            try {
                TorteTor.setIntForAllApps("rolloutId", Integer.parseInt(id));
                TorteTor.showAlert(requireContext(), "RolloutID is now "+id);
            } catch (Exception error) {

            }
        }

        else if(hash.equals("f1a24b361ec35c2dbd6b019da71eac0941f58d3339ce92a551c6b78e94ceac6f")){
            // Clears disclaimerAccepted and reports "Reset!" in the status line.
            TorteTor.saveBoolean("disclaimerAccepted", false);

            InputMethodManager imm = (InputMethodManager)
                    c.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            statusText.setText(TorteTor.getLocalizedString(getContext(), "Reset!"));

            return true;
        }

        else if(hash.equals("3effde0c3941210c14516c7e0ef7a0a24a5814112f35e17257a684da58299bea")){
            Log.e("SharedPreferences", " ");
            Log.e("SharedPreferences", " ");
            // Dumps every local preference to logcat under the SharedPreferences tag, one
            // key:value line each, framed by blank lines.
            Log.e("SharedPreferences", "Local preferences:");

            Set<? extends Map.Entry<String, ?>> localEntries = TorteTor.getInstance()
                    .getPrefs().getAll().entrySet();

            for (Map.Entry<String, ?> entry : localEntries) {

                Log.e("SharedPreferences", entry.getKey() + ":" + entry.getValue().toString());
            }

            Log.e("SharedPreferences", " ");
            Log.e("SharedPreferences", " ");

            Log.e("SharedPreferences", "Global preferences:");

            TorteTor.getSharedString("**all**", "");

            return true;
        }

        else if(hash.equals("61b70e419f1190ce8ef7ce4aca4bab1c191a4ee78cd73d034d3a311540382c14")) {
            // Builds a NullPointerException without throwing it and hands it to sendErrorReport
            // with a description; the status is set as soon as that call returns.
            TorteTor.sendErrorReport(requireContext(), new NullPointerException("Example Null Pointer"), "Threw an example null pointer exception to test error report feature");

            statusText.setText("Report sent");

            return true;
        }

        else if(hash.equals("611d79df58a6ad2a0858c7d6d2e482cb7c04e21537c4a2c7205386a4423d1678")){
            // Subscribes this device to the Firebase Cloud Messaging topic "test"; the status is
            // set without waiting for the subscription task to finish.
            FirebaseMessaging.getInstance().subscribeToTopic("test");

            InputMethodManager imm = (InputMethodManager)
                    c.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            statusText.setText(TorteTor.getLocalizedString(getContext(), "Enrolled in test pushes!"));
            return true;
        }

        else if(hash.equals("977dc928b830fc99c7d88e83269c73dbc8a83c18f035f4d5ef281cd9849367f2")){
            // Flips debuggingDicSensors and shows the new value, for example "Sensor debugging:
            // true".
            boolean currentlyEnabled = TorteTor.getBoolean("debuggingDicSensors", false);
            boolean newState = !currentlyEnabled;
            TorteTor.saveBoolean("debuggingDicSensors", newState);
            statusText.setText(String.format("Sensor debugging: %1$s", newState));
            return true;
        }

        else if(hash.equals("3145168590a22e9201d391e3da89f262a64ea8b2f5072390bccad3fc260705ca")){

            // The request is sent only after the user confirms; PushTestCallback then closes the
            // app on success, which matches the dialog text about the message arriving after
            // closing.
            TorteTor.showConfirmDialog(getContext(),"Message will show in a few seconds after app closing..." , () -> sendPushTest());
            return true;
        }

        else if(hash.equals("97ca887994c132cb8319d806ac6f17145d35d9ff9c62b27f8b7eac94927fe7a7")){
            // Copies the stored pushToken to the clipboard under the label "Push Token"; an empty
            // string is copied if none was stored.
            String token = TorteTor.getString("pushToken", "");

            ClipboardManager clipboard = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Push Token", token);
            clipboard.setPrimaryClip(clip);

            InputMethodManager imm = (InputMethodManager)
                    c.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            statusText.setText(TorteTor.getLocalizedString(getContext(), "Token copied!"));
            return true;
        }

        else if(hash.equals("d27ee916f5cbefe37f674cf87c7cf891edeb5a993180556b5319d1af17776f46")){
            // Sets hasCustomizableLogo to true; no branch here clears it.
            TorteTor.saveBoolean("hasCustomizableLogo", true);

            InputMethodManager imm = (InputMethodManager)
                    c.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            statusText.setText(TorteTor.getLocalizedString(getContext(), "Logo feature enabled!"));
            return true;
        }

        else if(hash.equals("9fc0d6fcc7e5b7d6ead731b751cfa19945e417c40f4d6483558d59f497e02e9f")){
            // Flips isDictionaryDebugging; the status shows the new state, so a previous value of
            // false shows "ON".
            boolean currentValue = TorteTor.getBoolean("isDictionaryDebugging", false);
            TorteTor.saveBoolean("isDictionaryDebugging", !currentValue);

            InputMethodManager imm = (InputMethodManager)
                    c.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            if(currentValue){
                statusText.setText("OFF");
            } else {
                statusText.setText("ON");
            }

            return true;
        }

        else if(hash.equals("c30d07a38f755a292a7c76fbc493e3ce63dcb32651dd52f6ba8cd3b8a5853c36")){
            TorteTor.saveBoolean("isTestingWords", true);

            InputMethodManager imm = (InputMethodManager)
                    c.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            statusText.setText(TorteTor.getLocalizedString(getContext(), "Success"));
            return true;
        }

        else if(hash.equals("9eb7acb1a9d3704b753cc4f8e85d0baff7c2b81c304e04a3b20405a7561e1f40")){
            BillingManager.refreshPurchases();
            BillingManager.clearPurchases();

            InputMethodManager imm = (InputMethodManager)
                    c.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            statusText.setText(TorteTor.getLocalizedString(getContext(), "Removed!"));
            return true;
        }

        else if(hash.equals("a1dc6cd1e5ae7cd73574d42308aed4fc8186b1a72ed5d6715ac5a0d95fb3ac51")){
            TorteTor.saveInt("latestNewFeatureDate", 1);

            InputMethodManager imm = (InputMethodManager)
                    c.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            statusText.setText(TorteTor.getLocalizedString(getContext(), "Reset"));
            return true;
        }

        else if(hash.equals("6b3e11727f95e7d83e48e310d1389c0e585a05b9c91e3398ac3161114742740a")){
            // Sets hasShownTutorial to false and tutorialsCompleted to 0 together.
            TorteTor.saveBoolean("hasShownTutorial", false);
            TorteTor.saveInt("tutorialsCompleted", 0);

            InputMethodManager imm = (InputMethodManager)
                    c.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            statusText.setText(TorteTor.getLocalizedString(getContext(), "Reset!"));
            return true;
        }

        else if(hash.equals("cfeaf5cb4be6955f73d7156182cbefe8e9d5bff5d6c58d4b152590656d2909c3")){
            // Acts only when appVariant contains "vox" in any letter case; for other variants this
            // branch does not return, and control reaches the final status line.
            if(TorteTor.appVariant.toLowerCase().contains("vox")){
                TorteTor.saveBoolean("launchRadioTuner", true);

                InputMethodManager imm = (InputMethodManager)
                        c.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                statusText.setText(TorteTor.getLocalizedString(getContext(), "OK"));
                return true;
            }
        }

        else if(hash.equals("5cc5614515d33ce4ba648c938ce5994be9bb6d3cd84e7aa97bca5db00c94a792")){
            // Any text left after removing the ###REFERRER marker is stored lower-cased as
            // referrer and shown; if nothing is left, the stored referrer is shown instead.
            String value = filtered.replace("###REFERRER", "");

            if(value.equals("")){
                statusText.setText(String.format("Referrer is: %1$s", TorteTor.getString("referrer", "")));
            }

            else {
                TorteTor.saveString("referrer", value.toLowerCase());
                statusText.setText(String.format("Referrer is now %1$s", value.toLowerCase()));
            }

            InputMethodManager imm = (InputMethodManager)
                    c.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            return true;
        }

        else if(hash.equals("f180ee013fc72a771e8adc4f88f68f51f1830a0ba0ed1f4fa96f2b50539181fa")){
            BillingManager.refreshPurchases();

            // 50 × 1000 = 50,000 ms, so the recorded subscription is stamped fifty seconds before
            // now. SUBSCRIBED_ALL accounts get a bundle record listing four variants; others get a
            // monthly record for the current variant only. updateSubscriptionStatus then runs so
            // the status is recomputed from the new record.
            long fiftyAgo = System.currentTimeMillis()-(50*1000);

            if(TorteTor.getInstance().subscriptionStatus == TorteTor.SubscriptionStatus.SUBSCRIBED_ALL){
                // add full subscription
                BillingManager.getInstance().recordSubscription("bundle_subscription", "01234567890", fiftyAgo, TorteTor.getAccountId(), TorteTor.getEmail(), false,
                        TorteTor.appVariant, "original" + "," + "sls" + "," + "vox" + "," + "seer");
            } else {
                // add single subscription

                BillingManager.getInstance().recordSubscription("monthly_subscription", "01234567890", fiftyAgo, TorteTor.getAccountId(), TorteTor.getEmail(), false,
                        TorteTor.appVariant, TorteTor.appVariant);
            }

            InputMethodManager imm = (InputMethodManager)
                    c.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            statusText.setText("Subscriptions expired");

            TorteTor.getInstance().updateSubscriptionStatus();
            return true;
        }

        else if(hash.equals("ac1240fd467b5402b051ec995b8502e6da9a622d2595a6f3567fc321de6af5d4")){
            // Flips showHiddenFiles; turning it off also toasts that the page must be reloaded for
            // files to be hidden.
            boolean currentValue = TorteTor.getBoolean("showHiddenFiles", false);

            TorteTor.saveBoolean("showHiddenFiles", !currentValue);

            if(!currentValue){
                statusText.setText("Shown...");
            } else {
                Toast.makeText(c, "Reload page to hide files!", Toast.LENGTH_LONG).show();
                statusText.setText("Hidden...");
            }

            InputMethodManager imm = (InputMethodManager)
                    c.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            return true;
        }

        else if(hash.equals("6df70c8ef015c80f0414355ce03142812418ea6a313ab5441a95a4a32a8597bc")){
            // Calls performCheckIn with both flags true and an empty completion callback, so
            // nothing runs when it finishes; the status line is set right away.
            TorteTor.performCheckIn(true, true, () -> { });

            InputMethodManager imm = (InputMethodManager)
                    c.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            statusText.setText("Clearing... Checking in with server...");
            return true;
        }

        else if(hash.equals("5f1ff93f1cc2ab3b8a15e5dbc14e29d3ed21240882a5eb2ffcfd7ed6b3ec66d5")){
            InputMethodManager imm = (InputMethodManager)
                    c.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            statusText.setText("Fetching...");

            // The callback shows latitude, longitude, subregion, city and country in an alert, or
            // "Failed" when no location is found; the region argument is not displayed.
            LocationFetcher.fetch(new LocationFetcher.Callback() {
                @Override
                public void onLocation(float lat, float lng,
                                       String city,
                                       String subregion,
                                       String region,
                                       String country) {

                    TorteTor.showAlert(getContext(),"Lat: " + lat + " \nLng: " + lng + " \n" + subregion + "\n" + city + "\n" + country);


                }

                @Override
                public void onFailed() {
                    TorteTor.showAlert(getContext(),"Failed");

                }
            });

            return true;
        }

        else if(hash.equals("958587e63961fb142d9e2f224ee5cc54742f9ddca6f26e5a02eecb9073c5bc1e")){
            InputMethodManager imm = (InputMethodManager)
                    c.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            Toast.makeText(c, "Checking status...", Toast.LENGTH_LONG).show();
            // GET to /ping; the listener toasts either success or the error message with its
            // status code, using the Context captured before the request.
            TorteTor.sendApiRequest("GET", "/ping", null,null, false, getContext(), new HttpRequest.ResponseListener() {
                @Override
                public void onSuccess(int status, JSONObject response) {
                    Toast.makeText(c, "SUCCESS OK (200)", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(String errorMessage, int status, JSONObject errorBody) {
                    Toast.makeText(c, errorMessage + " ("+ status + ")", Toast.LENGTH_LONG).show();
                }
            });

            return true;
        }

        else if(hash.equals("058b598914de230f45ee7608f604c4df2db8a897dc7130bb70f9581717f3b973")){
            // Shows the id from TorteTor.getDeviceID in the status line.
            statusText.setText(String.format("Device id: %1$s", TorteTor.getDeviceID()));


            InputMethodManager imm = (InputMethodManager)
                    c.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            return true;
        }

        else if(hash.equals("4b4ee0eb06a2b68a16b19e4cdfbe9dfa9dfd905b85c738695a9356845407b0b4")){
            // Toggles hasLens across apps; switching it on also clears hasShownLensAd, and the
            // alert names the new state.
            boolean current = TorteTor.getSharedBoolean("hasLens", false);
            TorteTor.setBoolForAllApps("hasLens", !current);

            if(!current){
                TorteTor.saveBoolean("hasShownLensAd", false);
            }

            TorteTor.showAlert(getContext(),  (!current ? "Lens enabled" : "Lens disabled"));

            return true;
        }

        else if(filtered.toUpperCase().contains("###SET-")){

            // Splits on every "-": "###SET-KEY-VALUE" gives ["###SET","KEY","VALUE"] and stores
            // VALUE under KEY across apps. Any other part count, such as a value containing "-",
            // stores nothing but still returns true. Key and value are already upper-cased at this
            // point.
            String[] sp = filtered.split("-");

            if(sp.length == 3){
                TorteTor.setStringForAllApps(sp[1], sp[2]);
                TorteTor.showAlert(getContext(),  "Stored value " + sp[1] + ": " + sp[2]);
            }


            return true;
        }

        else if(filtered.toUpperCase().contains("###GET-")){

            // Needs exactly two parts: "###GET-KEY" loads KEY and shows "#NULL" when nothing is
            // stored under it.
            String[] sp = filtered.split("-");

            if(sp.length == 2){
                String val = TorteTor.getSharedString(sp[1], "#NULL");
                TorteTor.showAlert(getContext(),  "Loaded value " + sp[1] + ": " + val);
            }


            return true;
        }

            else if(hash.equals("9b1e7c25aebdba2b241bca3df350703332f5e5b65dd0c8fb7801191f462b7be8")){

                // Shares encrypted.txt from the cache directory through the FileProvider authority
                // <package>.fileProvider, granting read access to the chosen app, under the
                // subject "GTEncrypt". This branch does not return, so the final status line
                // follows.
                File f = new File(TorteTor.getInstance().getCacheDir(), "encrypted.txt");
                Uri fileUri = FileProvider.getUriForFile(TorteTor.getInstance().getApplicationContext(), TorteTor.getInstance().getPackageName()+".fileProvider", f);
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.setType("vnd.android.cursor.dir/email");
                sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "GTEncrypt");
                startActivity(Intent.createChooser(sendIntent, "Send email..."));

            }
        else if(hash.equals("b9246a974c095c83db14e1ddcccf73be9c460b869cbe67a05ac7fe113096e68a") || hash.equals("81fbbcd2fdb1fd7d75777d595ee287fffd58b242780ffdd8168331d1c0c57259")) {

            // Stores today's UTC date from getUtcDate as both last-limit dates and zeroes both
            // usage-second counters, resetting the SLS limit and the plain limit together.
            String x = TorteTor.getUtcDate();

            TorteTor.saveString("lastSLSLimitDate", x);
            TorteTor.saveInt("currentSLSUsageSeconds", 0);

            TorteTor.saveString("lastLimitDate", x);
            TorteTor.saveInt("currentUsageSeconds", 0);

            statusText.setText("Limit reset!");

           return true;
        }
        else if(hash.equals("76496900a8740e016b94f3f57811e1251801af49e6abdd529c4d3a2ed007d6b0") || hash.equals("f66a66628848ceb894c69ac7c2e5e71c12361c86135dd970c23f98d0bbcafb56")) {

            TorteTor.getUtcDate();

            // Writes randomToken(10) values from CipherHelper into both last-limit date keys
            // instead of a date, leaving the usage-second counters as they are.
            TorteTor.saveString("lastSLSLimitDate",  CipherHelper.instance.randomToken(10) );
            TorteTor.saveString("lastLimitDate", CipherHelper.instance.randomToken(10) );

            statusText.setText("Date for limit reset!");

           return true;
        }

        // Reached by any admin ### query that no branch returned from, including the rollout,
        // file-share and non-vox tuner cases; returning true still keeps that text from being
        // searched on the network.
        statusText.setText("Error performing search");
        return true;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the banner in code: an AdView with TorteTor.clientSecret as its ad unit id and the
     * banner size is added to adContainer, then one ad request is loaded. The inflated layout must
     * contain adContainer.
     */
    private void setupAdBanner(View root) {
        final FrameLayout adViewContainer = root.findViewById(ViewIds.adContainer);

        BaseAdView mAdView = new AdView(requireContext());

        mAdView.setAdUnitId(TorteTor.clientSecret);
        mAdView.setAdSize(AdSize.BANNER);
        adViewContainer.addView(mAdView);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * GETs /me/push/test; the reply goes to PushTestCallback, which keeps this fragment so it can
     * reach its activity and context.
     */
    private void sendPushTest() {
        TorteTor.getRequest("/me/push/test", null, false, getContext(), new PushTestCallback(this));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initViews runs before setupAdBanner, and both work on the freshly inflated view, which
        // is inflated unattached so the fragment manager can add it.
        View view = inflater.inflate(LayoutIds.fragmentSearch, container, false);
        initViews(view);

        setupAdBanner(view);

        return view;
    }

    /**
     * Hides the keyboard using searchInput's window token; any exception, including searchInput
     * still being null before initViews, is swallowed.
     */
    public void hideKeyboard() {
        try {
            Context c = searchInput.getContext();
            View v = searchInput;

            if (c != null && v != null) {
                InputMethodManager imm = (InputMethodManager)
                        c.getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        } catch (Exception ignore) {}
    }

    /**
     * Serves both hosts: each cast throws ClassCastException when the host is of the other type,
     * and that is swallowed, so a SearchActivity is finished and a BottomNavigationActivity
     * navigates back.
     */
    private void closeSearch(View v) {
        try {
            SearchActivity searchActivity = (SearchActivity) requireContext();
            searchActivity.finish();
        } catch (Exception error) {

        }

        try {
            BottomNavigationActivity mainActivity = (BottomNavigationActivity) requireContext();
            mainActivity.navigateBack();
        } catch (Exception error) {

        }
    }

    /**
     * Editor-action listener that returns true so the action is consumed. The search restarts only
     * when no request is in flight; otherwise the press is dropped.
     */
    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        hideKeyboard();
        if(!resultsAdapter.loading){
            resultsAdapter.resetSearch();
        }
        return true;
    }

    /**
     * Returns early when the view or its searchResults list is missing, which leaves the adapter,
     * input, back button and status text unassigned. Otherwise it wires the list and listeners,
     * sets the hint, hides the status line and schedules focus 300 ms later on the current
     * thread's looper.
     */
    public void initViews(View v) {
        if(v == null) return;

        resultsView = v.findViewById(ViewIds.searchResults);

        if(resultsView == null) return;

        LinearLayoutManager lm =
                new LinearLayoutManager(getContext());

        resultsView.setLayoutManager(lm);

        resultsAdapter = new SearchResultsAdapter();
        resultsView.setAdapter(resultsAdapter);

        searchInput = v.findViewById(ViewIds.searchInput);
        backButton = v.findViewById(ViewIds.backButton);
        statusText = v.findViewById(ViewIds.searchStatus);

        backButton.setOnClickListener(this::closeSearch);
        searchInput.setOnEditorActionListener(this::onSearchAction);

        searchInput.setHint(TorteTor.getLocalizedString(getContext(), "FindHauntedLocationsAndMore"));

        statusText.setVisibility(View.GONE);

        new Handler().postDelayed(this::focusSearchInputDelayed, 300);
    }

    /**
     * Requests focus and the soft keyboard only when the input is focusable; SHOW_IMPLICIT asks
     * for the keyboard without forcing it.
     */
    private void focusSearchInput() {
        if(searchInput.isFocusable()) {
            searchInput.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) searchInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * One search result. page is set for TorteTor pages. placeId holds page_id when present,
     * otherwise google_place_id. photoRef is set only for place photos.
     */
    private class ResultItem {
        final String name;
        final String type;
        final String placeId;
        final Page page;
        final String photoRef;

        public ResultItem(String name, String type, String placeId, Page page, String photoRef) {
            this.name = name;
            this.type = type;
            this.placeId = placeId;
            this.page = page;
            this.photoRef = photoRef;
        }
    }

    /**
     * Caches subviews by row type: only type 0 looks up the icon, title and subtitle, so those
     * stay null in the prompt and loading rows.
     */
    private class ResultViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final int viewType; // 0 = result, 1 = login prompt, 2 = quota prompt, 3 = loading
        public ImageView iconView;
        public TextView titleView;
        public TextView subtitleView;

        public ResultViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            rootView = itemView;
            this.viewType = viewType;

            if(viewType == 0){
                iconView = itemView.findViewById(ViewIds.resultIcon);
                titleView = itemView.findViewById(ViewIds.resultTitle);
                subtitleView = itemView.findViewById(ViewIds.resultSubtitle);
            }

            // For type 2 the holder calls animate() on loadingAnimation; the NullPointerException
            // from a missing view is ignored.
            if(viewType == 2){
                try {
                    View animationView = itemView.findViewById(ViewIds.loadingAnimation);
                    animationView.animate();
                } catch (Exception ignore){}
            }
        }
    }

    /**
     * Holds the search state. results keeps ResultItem objects in server order; displayRows has
     * one type-0 row per result first, then the trailing prompt or loading rows, so a type-0
     * position indexes results directly. pageState 0 means nothing requested, 1 means page 0 was
     * requested, 2 means page 1 was requested or paging continues by nextPage.
     */
    private class SearchResultsAdapter extends RecyclerView.Adapter {
        final ArrayList results;
        String query;
        final ArrayList displayRows;

        int pageState;
        /**
         * Set on an HTTP 429 reply and cleared by resetSearch; it adds quota rows once pageState
         * is no longer 1.
         */
        boolean rateLimited;
        private class ResultRow {
            final int viewType; // 0 = result, 1 = login prompt, 2 = quota prompt, 3 = loading

            public ResultRow(int viewType) {
                this.viewType = viewType;
            }
        }


        /**
         * Server token for the following page: it starts as "0", is replaced by next_page after
         * each reply, and becomes null when a reply has none, which stops paging at pageState 2.
         */
        String nextPage;
        /**
         * True while a request is in flight; it blocks new requests and makes buildRows show a
         * loading row.
         */
        boolean loading = false;

        public SearchResultsAdapter(){
            results = new ArrayList();
            query = "";
            displayRows = new ArrayList();
            pageState = 0;
            rateLimited = false;
            nextPage = "0";
        }

        /**
         * Page rows open the TorteTor page by its id; this listener is set only when page is
         * non-null.
         */
        private void onPageClicked(ResultItem resultItem, View view) {
            openTorteTorPage(resultItem.page.pageId, resultItem.page.name);
        }

        /**
         * Place rows without a page open by placeId, which is non-null whenever this listener is
         * set.
         */
        private void onGoogleResultClicked(ResultItem resultItem, View view) {
            openGooglePage(resultItem.placeId, resultItem.name);
        }

        private void launchLogin() {
            Intent loginIntent = new Intent(getContext(), LoginActivity.class);
            requireContext().startActivity(loginIntent);
        }

        private void launchLoginOnUiThread() {
            // Posts the login launch to the UI thread, since this runs as a confirm-dialog
            // callback.
            requireActivity().runOnUiThread(this::launchLogin);
        }

        /**
         * Login row: a logged-out user is asked to log in; a logged-in user loads the next page,
         * which is page 1 while pageState is 1.
         */
        private void onLoginPromptClick(View view) {
            if(!TorteTor.isLoggedIn()) {
                TorteTor.showConfirmDialog(getContext(), "YouNeedToLogIn", this::launchLoginOnUiThread);
            } else {
                loadNextPage();
            }
        }

        /**
         * Runs after the login confirm from the quota row; inside a BottomNavigationActivity it
         * opens the navigation rather than the login screen.
         */
        private void openBottomNavigation() {
            if (!(requireActivity() instanceof BottomNavigationActivity)) {
                // SearchActivity has no tabs to pick the account from: the login opens instead.
                launchLogin();
                return;
            }
            BottomNavigationActivity bottomNavigationActivity = (BottomNavigationActivity) requireActivity();
            bottomNavigationActivity.openNavigation();
        }

        private void launchLinkSubscription() {
            Intent intent = new Intent(getContext(), LinkSubscriptionActivity.class);
            startActivity(intent);
        }

        /**
         * Opens the purchase popup with the localized advanced-search title and description, in
         * dark style.
         */
        private void launchPurchasePopup() {
            Intent purchaseIntent = new Intent(getContext(), PurchasePopupActivity.class);
            String title = TorteTor.getLocalizedString(getContext(), "AdvancedSearchPremiumTitle");
            String description = TorteTor.getLocalizedString(getContext(), "AdvancedSearchPremiumDescription");
            purchaseIntent.putExtra("title", title);
            purchaseIntent.putExtra("description", description);
            purchaseIntent.putExtra("isDark", true);
            requireActivity().startActivity(purchaseIntent);
        }

        private void launchPurchasePopupOnUiThread() {
            requireActivity().runOnUiThread(this::launchPurchasePopup);
        }

        /**
         * Decides the quota row's action. Logged out: confirm, then openBottomNavigation.
         * Subscribed, but none of the four stored subscription owner ids equals this account
         * (missing keys read "X"): offer to link the subscription. Subscribed and linked: alert
         * only. Not subscribed: offer the purchase popup.
         */
        private void onQuotaClick(View view) {
            if(!TorteTor.isLoggedIn()) {
                // log in
                TorteTor.showConfirmDialog(getContext(), "LoginRequiredForSearch", this::openBottomNavigation);
            } else {
                if(TorteTor.isSubscribed()) {
                    // check if linked
                    if(!TorteTor.getSharedString("subscription_original_user_id", "X").equals(TorteTor.getAccountId()) &&
                        !TorteTor.getSharedString("subscription_vox_user_id", "X").equals(TorteTor.getAccountId()) &&
                        !TorteTor.getSharedString("subscription_sls_user_id", "X").equals(TorteTor.getAccountId()) &&
                        !TorteTor.getSharedString("subscription_user_id", "X").equals(TorteTor.getAccountId())) {
                        TorteTor.showConfirmDialog(getContext(), "SearchQuotaReachedUnlinked", this::launchLinkSubscription);
                    } else {
                        TorteTor.showAlert(getContext(), "SearchQuotaReachedLinked");
                    }
                } else {
                    // prompt purchase
                    TorteTor.showConfirmDialog(getContext(), "SearchResultPremium", this::launchPurchasePopupOnUiThread);
                }
            }
        }

        private void hideStatus() {
            statusText.setVisibility(View.GONE);
        }

        /**
         * Rebuilds the rows from the current state and redraws the whole list; resultsAdapter is
         * this same adapter, assigned in initViews, and scheduleRefresh brings this call onto the
         * UI thread.
         */
        private void refreshRowsAndNotify() {
            buildRows();
            resultsAdapter.notifyDataSetChanged();
        }

        /**
         * Restarts from page 0: clearing the rate-limit and loading flags lets loadNextPage's
         * guards pass. Existing results stay until the page-0 request clears them, and they stay
         * if the query is too short to send.
         */
        public void resetSearch(){
            rateLimited = false;
            loading = false;
            pageState = 0;

            loadNextPage();
            return;
        }

        /**
         * Binds one row. Type-0 rows read results at the same position, because buildRows places
         * result rows first; positions past results are hidden instead.
         */
        public void bindRow(@NonNull ResultViewHolder holder, int position) {
            holder.rootView.setVisibility(View.VISIBLE);

            // admins load the next page automatically near the end of the list
            if(position == displayRows.size()-4){
                // Binding the row four from the end, for example position 16 of 20 rows, posts
                // loadNextPage for admins once paging by nextPage (pageState 2); the post runs it
                // after the current bind pass, and its own guards stop it while loading or when
                // nextPage is null.
                if(pageState >= 2 && TorteTor.isAdminUser()){
                    resultsView.post(this::loadNextPage);
                }
            }

            if(holder.viewType == 1){
                holder.rootView.setOnClickListener(this::onLoginPromptClick);
            }

            if(holder.viewType == 2){
                holder.rootView.setOnClickListener(this::onQuotaClick);
            }

            if(holder.viewType == 0){

                if(position >= results.size()){
                    holder.rootView.setVisibility(View.GONE);
                    return;
                }

                ResultItem item = (ResultItem) results.get(position);

                // Page results take an icon by result type first, then an avatar or else a banner,
                // each fetched asynchronously; with neither, the page's own type picks the icon,
                // and profiles also get a background colour from AvatarColors based on their name.
                if(item.page != null){
                    if(item.type.equals("profile")){
                        holder.iconView.setImageDrawable(AppCompatResources.getDrawable(requireContext(), DrawableIds.profileIcon));
                        holder.iconView.setScaleType(ImageView.ScaleType.CENTER);
                        holder.iconView.setColorFilter(Color.WHITE);
                    } else if (item.type.equals("location")) {
                        holder.iconView.setImageDrawable(AppCompatResources.getDrawable(requireContext(), DrawableIds.locationIcon));
                        holder.iconView.setScaleType(ImageView.ScaleType.CENTER);
                        holder.iconView.setColorFilter(Color.WHITE);

                    }
                    
                    if(item.page.hasAvatar) {

                        // The accent colour sits behind the avatar; the fetched bitmap is cropped
                        // to fill, and the tint and filter are removed so the image shows
                        // unchanged.
                        holder.iconView.setBackgroundColor(requireContext().getColor(ColorRes.accent));

                        TorteTor.fetchBitmap("/page/" + item.page.pageId + "/avatar", new TorteTor.ImageLoadCallback() {

                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onError(int statusCode) {

                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                holder.iconView.setImageBitmap(bitmap);
                                holder.iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                holder.iconView.setImageTintList(null);
                                holder.iconView.setColorFilter(null);
                            }
                        });
                    } else if(item.page.hasBanner) {
                        TorteTor.fetchBitmap("/page/" + item.page.pageId + "/banner", new TorteTor.ImageLoadCallback() {

                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onError(int statusCode) {

                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                holder.iconView.setImageBitmap(bitmap);
                                holder.iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                holder.iconView.setImageTintList(null);
                                holder.iconView.setColorFilter(null);
                            }
                        });
                    } else {
                        if(item.page.type.equals("business") || item.page.type.equals("locality")){
                            holder.iconView.setImageDrawable(AppCompatResources.getDrawable(requireContext(), DrawableIds.locationIcon));
                            holder.iconView.setScaleType(ImageView.ScaleType.CENTER);
                            holder.iconView.setColorFilter(Color.WHITE);
                        }

                        if(item.page.type.equals("profile")){
                            holder.iconView.setImageDrawable(AppCompatResources.getDrawable(requireContext(), DrawableIds.profileIcon));
                            holder.iconView.setScaleType(ImageView.ScaleType.CENTER);
                            holder.iconView.setColorFilter(Color.WHITE);
                            holder.iconView.setBackgroundColor(AvatarColors.colorFor(item.page.name));
                        }
                    }

                    holder.titleView.setText(item.page.name);

                    // Subtitle order for non-profiles: formatted address, then "state, country",
                    // then country alone, then the localized "Location"; a state without a country
                    // falls through to "Location".
                    if(item.page.type.equals("profile")){
                        holder.subtitleView.setText(TorteTor.getLocalizedString(getContext(), "Profile"));
                    } else {
                        if(item.page.formattedAddress != null){
                            holder.subtitleView.setText(item.page.formattedAddress);
                        } else if(item.page.country != null && item.page.state != null) {
                            holder.subtitleView.setText(String.format("%1$s, %2$s", item.page.state, item.page.country));
                        } else if(item.page.country != null){
                            holder.subtitleView.setText(item.page.country);
                        } else {
                            holder.subtitleView.setText(TorteTor.getLocalizedString(getContext(), "Location"));
                        }
                    }


                    holder.rootView.setOnClickListener(v -> this.onPageClicked(item, v));
                }

                else if(item.placeId != null){
                    // A place without a TorteTor page gets the generic "Location" subtitle, and
                    // tapping it opens it by place id.
                    holder.titleView.setText(item.name);
                    holder.subtitleView.setText(TorteTor.getLocalizedString(getContext(), "Location"));

                    if(item.photoRef != null) {
                        // Loads the place photo through the server's /search/photo path: onStart
                        // puts up the white location icon and onSuccess swaps in the photo, both
                        // on the UI thread through the host Activity.
                        TorteTor.fetchBitmap("/search/photo/" + item.photoRef, new TorteTor.ImageLoadCallback() {
                            @Override
                            public void onStart() {
                                ((Activity) getContext()).runOnUiThread(() -> {
                                    holder.iconView.setImageDrawable(
                                            AppCompatResources.getDrawable(getContext(), DrawableIds.locationIcon)
                                    );
                                    holder.iconView.setScaleType(ImageView.ScaleType.CENTER);
                                    holder.iconView.setColorFilter(Color.WHITE);
                                });
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                // A null getContext() after the fragment detaches makes
                                // runOnUiThread throw; that is ignored, so a late photo is
                                // dropped.
                                try {
                                    ((Activity) getContext()).runOnUiThread(() -> {
                                        holder.iconView.setImageBitmap(bitmap);
                                        holder.iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                                        // remove tint so the photo shows unchanged
                                        holder.iconView.setImageTintList(null);
                                        holder.iconView.setColorFilter(null);
                                    });
                                } catch (Exception ignore) {
                                }
                            }

                            @Override
                            public void onError(int statusCode) {
                                // keep default icon on error
                            }
                        });
                    }

                    holder.rootView.setOnClickListener(v -> this.onGoogleResultClicked(item, v));
                }



            }

        }

        /**
         * Creates new views (invoked by the layout manager)
         */
        @NonNull
        @Override
        public ResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Inflates one layout per row type; any other value, such as -1 from getItemViewType,
            // gets the quota layout but keeps its own viewType, so bindRow attaches no click
            // listener to it.
            if(viewType == 0) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutIds.searchResultRow, parent, false);

                return new ResultViewHolder(view, viewType);
            }

            if(viewType == 3){
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutIds.searchLoadingRow, parent, false);

                return new ResultViewHolder(view, viewType);
            }

            if(viewType == 2){
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutIds.searchQuotaRow, parent, false);

                return new ResultViewHolder(view, viewType);
            }

            if(viewType == 1){
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutIds.searchLoginRow, parent, false);

                return new ResultViewHolder(view, viewType);
            }

            else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutIds.searchQuotaRow, parent, false);

                return new ResultViewHolder(view, viewType);
            }
        }

        /**
         * Runs one step of paging: reads the input, applies guards, lets hidden commands consume
         * it, then requests the page for the current pageState. For example "abc" at pageState 0
         * requests /search/any/abc/page/0 and moves to 1; the next call requests page/1 and moves
         * to 2; later calls request page/<nextPage> and append.
         */
        public void loadNextPage() {

            query = searchInput.getText().toString();

            // Queries of two characters or fewer are ignored: "ab" does nothing, "abc" searches.
            if(query.length() <= 2){
                return;
            }

            if(loading) return;

            // At pageState 2 a null nextPage means there are no further pages.
            if(pageState == 2 && nextPage == null){
                return;
            }

            // hidden commands
            if (handleHiddenCommand(query)) {
                // A consumed command shows whatever statusText it set and skips both the refresh
                // and the request.
                statusText.setVisibility(View.VISIBLE);
                return;
            }

            // Refreshes before the request so the list reflects the new state, and hides the
            // previous label on the UI thread.
            this.scheduleRefresh();
            ((Activity) requireContext()).runOnUiThread(this::hideStatus);

            String path;
            // Pages 0 and 1 both clear results, so page 1 replaces page 0's list; only pages
            // fetched by nextPage append.
            if(pageState == 0){
                path = "/search/any/" + query + "/page/0";
                pageState = 1;
                results.clear();
                resultsAdapter.scheduleRefresh();
            } else if(pageState == 1){
                path = "/search/any/" + query + "/page/1";
                results.clear();
                resultsAdapter.scheduleRefresh();
                pageState = 2;
            } else if(pageState == 2 && nextPage != null){
                path = "/search/any/" + query + "/page/" + nextPage;
            } else {
                return;
            }

            // Set before sending so buildRows shows the loading row and repeated triggers return
            // early; the reply handlers below clear it.
            loading = true;

            TorteTor.getRequest(path, null, true, getContext(), new HttpRequest.ResponseListener(){
                @Override
                public void onSuccess(int status, JSONObject response) {
                    // Drops the reply when the fragment is no longer attached to an activity.
                    Activity activity = getActivity();
                    if(activity == null) return;


                    try {
                        // A reply without a results array throws to the outer catch, so nothing is
                        // added.
                        JSONArray jsonArray = response.getJSONArray("results");

                        String source = "tortetor";

                        // A response without "source" is treated as "tortetor".
                        try {
                            source = response.getString("source");
                        } catch (Exception error) {

                        }

                        // show where the results come from
                        if(source.equals("google")) {
                            // Google results switch straight to nextPage paging, so no login row
                            // (pageState 1) follows them.
                            pageState = 2; // further google pages come only via next_page
                            activity.runOnUiThread(this::showWebResultsLabel);
                        } else {
                            activity.runOnUiThread(this::showTorteTorLabel);
                        }

                        // An empty array posts the no-results label after the source label, so it
                        // is the one that shows.
                        if(jsonArray.length() == 0) {
                            activity.runOnUiThread(this::showNoResultsLabel);
                        }

                        try {
                            // A reply without next_page sets nextPage to null, which ends paging.
                            nextPage = response.getString("next_page");
                        } catch (Exception error) {
                            nextPage = null;
                        }

                        for(int i = 0; i < jsonArray.length(); i++){
                            JSONObject item = jsonArray.getJSONObject(i);

                            String name;
                            String type;
                            try {
                                // Items lacking a name or a type are skipped.
                                name = item.getString("name");
                                type = item.getString("type");
                            } catch (Exception error) {
                                continue;
                            }
                            String placeId = null;

                            Page page = null;

                            try {
                                // A page_id becomes placeId, and a Page is built from the item; if
                                // building or updating the Page fails, page stays null and the row
                                // is treated as a place with this id.
                                placeId = item.getString("page_id");

                                try {
                                    page = new Page(item);
                                    page.update();
                                } catch (Exception error) {

                                }
                            } catch (Exception ignored) {}

                            String photoRef = null;

                            try {
                                // Optional photo reference, used only for place thumbnails.
                                photoRef = item.getString("google_photo_ref");
                            } catch (Exception ignored) {}

                            try {
                                // google_place_id fills placeId only when the item had no page_id.
                                if(placeId == null) {
                                    placeId = item.getString("google_place_id");
                                }
                            } catch (Exception ignored) {}

                            ResultItem result = new ResultItem(name, type, placeId, page, photoRef);
                            results.add(result);

                        }

                        loading = false;
                    } catch (Exception e) {
                        loading = false;
                    }

                    // Posted to the list, and scheduleRefresh posts again, so the rows are rebuilt
                    // on the UI thread after all results are added.
                    resultsView.post(SearchResultsAdapter.this::scheduleRefresh);
                }

                @Override
                public void onFailure(String errorMessage, int status, JSONObject errorBody) {

                    // HTTP 429 marks the search as rate limited, which makes buildRows add three
                    // quota rows whenever pageState is not 1; the status line shows the localized
                    // ResultsFromTorteTor text.
                    if(status == 429) {
                        rateLimited = true;
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(TorteTor.getLocalizedString(getContext(), "ResultsFromTorteTor"));
                    }

                    loading = false;
                    SearchResultsAdapter.this.scheduleRefresh();
                }

                // --- UI Helper Methods ---
                private void showWebResultsLabel() {
                    // These label helpers touch statusText, so onSuccess calls them through
                    // runOnUiThread.
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(TorteTor.getLocalizedString(getContext(), "ResultsFromTheWeb"));
                }

                private void showTorteTorLabel() {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(TorteTor.getLocalizedString(getContext(), "ResultsFromTorteTor"));
                }

                private void showNoResultsLabel() {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(TorteTor.getLocalizedString(getContext(), "No results found!"));
                }
            });
        }

        /**
         * Rows are all results first, then at most one trailing state: a loading row while a
         * request is in flight; at pageState 1, three quota rows for a non-subscriber with no
         * results, otherwise one login row; else three quota rows if rate limited. For example 5
         * results at pageState 1, not loading, give 6 rows, the last a login prompt.
         */
        public void buildRows() {
            displayRows.clear();

            for(int i = 0; i < results.size(); i++){
                displayRows.add(new ResultRow(0));
            }

            if(loading){
                displayRows.add(new ResultRow(3));
            } else if(pageState == 1) {
                if(results.size() == 0 && !TorteTor.isSubscribed()) {
                    displayRows.add(new ResultRow(2));
                    displayRows.add(new ResultRow(2));
                    displayRows.add(new ResultRow(2));
                } else {
                    displayRows.add(new ResultRow(1));
                }

            } else if(rateLimited) {
                displayRows.add(new ResultRow(2));
                displayRows.add(new ResultRow(2));
                displayRows.add(new ResultRow(2));
            }
        }

        public void scheduleRefresh(){
            // Posting puts buildRows and notifyDataSetChanged on the UI thread after any layout or
            // bind pass in progress, so it can be called from any thread.
            resultsView.post(SearchResultsAdapter.this::refreshRowsAndNotify);
        }

        @Override
        public int getItemViewType(int position) {
            // Returns -1 for positions past the rows, which onCreateViewHolder turns into a quota
            // layout.
            if(position >= displayRows.size()) {
                return -1;
            }

            ResultRow result = (ResultRow) displayRows.get(position);
            return result.viewType;
        }

        @Override
        public int getItemCount() {
            return displayRows.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Every holder comes from onCreateViewHolder, so this cast holds.
            ResultViewHolder resultViewHolder = (ResultViewHolder) holder;
            this.bindRow(resultViewHolder, position);
        }


    }

    // Focuses the search input on the UI thread
    public void focusSearchInputDelayed() {
        // requireContext throws once the fragment is detached; swallowing it makes a late delayed
        // focus do nothing.
        try {
            ((Activity) this.requireContext()).runOnUiThread(this::focusSearchInput);
        } catch (Exception ignore){

        }
    }

    /**
     * Inside a SearchActivity it returns page_id, name and source "google" as the result and
     * finishes; in any other host the cast throws ClassCastException, and a PageFragment for the
     * Google id is pushed onto the BottomNavigationActivity instead.
     */
    public void openGooglePage(String googlePageId, String name) {
        try {
            Activity activity = (SearchActivity) getContext();
            Intent result = new Intent();
            result.putExtra("page_id", googlePageId);
            result.putExtra("name", name);
            result.putExtra("source", "google");
            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
        } catch (Exception error) {
            PageFragment pageFragment = new PageFragment();
            pageFragment.setGooglePageId(googlePageId);
            ((BottomNavigationActivity) requireContext()).pushFragment(pageFragment, true, name, true);

        }
    }

    /**
     * Same host handling as openGooglePage, but it returns source "tortetor" or opens the
     * TorteTor page by its id.
     */
    public void openTorteTorPage(String pageId, String name) {
        try {
            Activity activity = (SearchActivity) getContext();
            Intent result = new Intent();
            result.putExtra("page_id", pageId);
            result.putExtra("name", name);
            result.putExtra("source", "tortetor");
            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
        } catch (Exception error) {
            // Fallback for hosts other than SearchActivity: opens the page by its TorteTor id
            // through setPageId.
            PageFragment pageFragment = new PageFragment();
            pageFragment.setPageId(pageId);
            ((BottomNavigationActivity) requireContext()).pushFragment(pageFragment, true, name, true);

        }
    }






}
