/*
 * Robolectric tests of search, both as a fragment in the bottom-navigation host and as
 * SearchActivity, against pages, places and roles on the backend's server. search() types a query
 * and fires the keyboard's search action. The tests then read the RecyclerView through rows(),
 * row() and title(); row() scrolls first so that a holder exists at the position. Results come in
 * stages: pages from the app's own backend plus a row for more, then a full search that adds web
 * results. The full search depends on login, subscription and a search quota, and the tests check
 * which alert each stage shows and which activity confirming it starts.
 */
package com.tortetor.community;

import static com.tortetor.host.Device.alertMessage;
import static com.tortetor.host.Device.await;
import static com.tortetor.host.Device.idle;
import static com.tortetor.host.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.comments.PageFragment;

import com.tortetor.authentication.LinkSubscriptionActivity;
import com.tortetor.authentication.LoginActivity;
import com.tortetor.billing.BillingManager;
import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.billing.TestStore;
import com.tortetor.host.Backend;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;
import com.tortetor.vox.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchFragmentTest {
    @Rule
    public final Backend backend = new Backend();
    private FragmentActivity activity;

    /** Opens the search in the community host, as the feed's search row does. */
    private void openSearch() {
        BottomNavigationActivity host = Robolectric.buildActivity(BottomNavigationActivity.class).setup().get();
        host.showFragment(new SearchFragment(), true, "Search", true);
        idle();
        activity = host;
    }

    private void pages(int count) throws Exception {
        for (int i = 1; i <= count; i++) {
            // Creates count business pages named "Haunted House i" at "i Elm St", with i counting
            // from 1.
            backend.server.putPage(new JSONObject().put("name", "Haunted House " + i).put("type", "business").put("formatted_address", i + " Elm St"), null);
        }
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.searchResults);
    }

    private int rows() {
        return list().getAdapter().getItemCount();
    }

    private View row(int position) {
        list().scrollToPosition(position);
        idle();
        // Scrolling to the position and idling makes the RecyclerView bind a holder there;
        // findViewHolderForAdapterPosition gives null for positions that are not laid out.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.resultTitle)).getText().toString();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.searchStatus)).getText().toString();
    }

    /** Types the query and searches, as the keyboard's search key does. */
    private void search(String query) {
        EditText input = activity.findViewById(R.id.searchInput);
        input.setText(query);
        // The action is sent straight to the field, so the search starts without any keyboard.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String started() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Returns the class name of the next activity the screen started, or null; each call uses
        // up one started intent.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void findsPagesThenTheWebAPageAtATimeAndOpensAResult() throws Exception {
        // Eleven pages match "haunted", so the first answer has 11 rows, and row 10 is the row for
        // more.
        pages(11);
        backend.server.putGooglePlace("place-1", new JSONObject().put("name", "Haunted Hotel"));
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // A 30 by 20 PNG becomes the place's photo; its width later tells the loaded photo apart
        // from the placeholder.
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        backend.server.putPlacePhoto("place-1", photo.toByteArray());
        // The admin role goes to account id "1", the id the test expects Ann's account to get, so
        // Ann searches as an admin.
        backend.server.setRole("1", "admin");
        backend.logIn("ann@example.com", "secret", "Ann");
        openSearch();

        search("haunted");
        await("the first results and the row for more", () -> rows() == 11);
        assertEquals(text("ResultsFromTorteTor"), status());
        assertEquals("Haunted House 1", title(0));
        assertEquals("1 Elm St", ((TextView) row(0).findViewById(R.id.resultSubtitle)).getText().toString());

        row(10).performClick();
        // The full search replaces them, from the web too; an admin gets its further pages as the list nears its end.
        await("the full search", () -> rows() >= 10 && text("ResultsFromTheWeb").equals(status()));
        // Scrolling to row 9, near the end, makes the list load its next page, which brings the
        // count to 12 with the web place last.
        row(9);
        await("the next page", () -> rows() == 12);
        assertEquals("Haunted Hotel", title(11));
        await("the place's photo, not its placeholder", () -> ((ImageView) row(11).findViewById(R.id.resultIcon)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) row(11).findViewById(R.id.resultIcon)).getDrawable()).getBitmap().getWidth() == 30);

        row(0).performClick();
        idle();
        PageFragment page = (PageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigationContainer);
        // The opened page's id is read back from the server to confirm that it is Haunted House 1.
        assertEquals("Haunted House 1", backend.server.getPage(page.locationId, null).getString("name"));
    }

    @Test
    public void inTheSearchActivityATwoWordQueryFindsItsPageAndItIsReturned() throws Exception {
        pages(1);
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Both words of "haunted house" match the single page; the two rows are that page and the
        // row for more.
        search("haunted house");
        await("the result", () -> rows() == 2);
        row(0).performClick();
        idle();
        // In the activity, picking a result finishes it with RESULT_OK and returns the page's
        // name, its id, and the source "tortetor".
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Haunted House 1", result.getStringExtra("name"));
        assertEquals("tortetor", result.getStringExtra("source"));
        assertEquals("Haunted House 1", backend.server.getPage(result.getStringExtra("page_id"), null).getString("name"));
    }

    @Test
    public void inTheSearchActivityALoggedOutUserPastTheFreeSearchIsSentToLogIn() throws Exception {
        pages(1);
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // "nowhere" matches no page; the await expects three rows, and for a logged-out user the
        // first leads to the login alert.
        search("nowhere");
        await("the rows past the free search", () -> rows() == 3);
        row(0).performClick();
        assertEquals(text("LoginRequiredForSearch"), alertMessage());
        confirm();
        assertEquals(LoginActivity.class.getName(), started());
    }

    @Test
    public void noResultsSaysSoAndALoggedOutUserIsSentToLogIn() throws Exception {
        pages(1);
        openSearch();
        search("house");
        await("the result", () -> rows() == 2);
        // Row 1 is the row for more; a logged-out user is asked to log in, and confirming starts
        // LoginActivity.
        row(1).performClick();
        assertEquals(text("YouNeedToLogIn"), alertMessage());
        confirm();
        assertEquals(LoginActivity.class.getName(), started());

        search("nowhere");
        await("the rows past the free search", () -> rows() == 3);
        assertEquals("No results found!", status());
        row(0).performClick();
        assertEquals(text("LoginRequiredForSearch"), alertMessage());
        confirm();
        // In the tab host, confirming the alert for the row past the free search leaves the search
        // for the tab's root screen instead.
        assertTrue("the tabs show, to pick the account", ((BottomNavigationActivity) activity).bottomNavigation.isShown());
        assertTrue("back at the tab's own level", activity.getSupportFragmentManager().findFragmentById(R.id.navigationContainer) instanceof com.tortetor.videolibrary.LibraryFragment);
    }

    @Test
    public void pastTheFreeSearchesAFreeUserIsOfferedTheSubscriptionAndASubscriberItsLink() throws Exception {
        pages(1);
        String ann = backend.logIn("ann@example.com", "secret", "Ann");
        openSearch();
        // Four full searches (the app keeps each answer, so each another query).
        for (String query : new String[]{"house", "hous", "haunt", "haunted"}) {
            search(query);
            // View type 1 marks the row for more at position 1. After its click, view type 2 at
            // position 0 marks a refusal, while a single row of type 0 is a full-search result.
            await("the result", () -> rows() == 2 && list().getAdapter().getItemViewType(1) == 1);
            row(1).performClick();
            idle();
            await("the full search, or its refusal", () -> list().getAdapter().getItemViewType(0) == 2
                    || list().getAdapter().getItemViewType(0) == 0 && rows() == 1);
        }
        // Three full searches pass and the fourth is refused; a free user's refused row offers the
        // subscription.
        assertEquals("the fourth is refused", 2, list().getAdapter().getItemViewType(0));
        row(0).performClick();
        assertEquals(text("SearchResultPremium"), alertMessage());
        confirm();
        assertEquals(PurchasePopupActivity.class.getName(), started());

        // The TestStore constructor sets up BillingManager with its own key, and subscribe()
        // records a signed purchase that is not yet linked to Ann's account.
        TestStore store = new TestStore();
        store.subscribe("monthly_subscription_vox");
        row(0).performClick();
        // A subscriber who is past the quota, with the subscription unlinked, is offered the link.
        assertEquals(text("SearchQuotaReachedUnlinked"), alertMessage());
        confirm();
        assertEquals(LinkSubscriptionActivity.class.getName(), started());

        // Linked as LinkSubscriptionActivity records it.
        BillingManager.getInstance().recordSubscription("monthly_subscription_vox", "GPA.0001", System.currentTimeMillis(),
                ann, "ann@example.com", true, TorteTor.appVariant, TorteTor.appVariant);
        // Once the subscription is recorded as linked to Ann, the quota alert switches to the
        // linked text.
        row(0).performClick();
        assertEquals(text("SearchQuotaReachedLinked"), alertMessage());
    }

    @Test
    public void anAdminCommandIsRefusedForAPlainUser() throws Exception {
        backend.logIn("ann@example.com", "secret", "Ann");
        openSearch();
        // The "###" query is handled as a command; for a plain user it stores nothing and shows no
        // alert.
        search("###SET-COLOR-RED");
        // "#NULL" is the default, so it comes back only while COLOR has never been stored.
        assertEquals("#NULL", TorteTor.getSharedString("COLOR", "#NULL"));
        assertNull(alertMessage());

        // Account "2" becomes admin; after logging out and in as Bob, the same command stores
        // COLOR as RED and reports it in an alert.
        backend.server.setRole("2", "admin");
        TorteTor.logoutWithError();
        backend.logIn("bob@example.com", "secret", "Bob");
        search("###SET-COLOR-RED");
        assertEquals("RED", TorteTor.getSharedString("COLOR", "#NULL"));
        assertEquals("Stored value COLOR: RED", alertMessage());
    }
}
