/*
 * Drives PageFragment inside a BottomNavigationActivity against the Backend rule's server. The
 * cases are a page loaded by id or by Google place, the error for an unknown id, a logged-in
 * visitor's follow, star and suggest actions, the owner's field edits and their failures, and the
 * owner's pictures, publishing, setup and access reset. Helpers read views by id, answer the
 * latest AlertDialog, and read the server's copy of a page through backendPage. Await conditions
 * poll both the screen and the server until the asynchronous requests land. A last test calls
 * toggleStar on a Page directly and checks that the shared starred string is edited by whole ids.
 */
package app.comments;

import static com.tortetor.host.Device.await;
import static com.tortetor.host.Device.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageFragmentTest {
    @Rule
    public final Backend backend = new Backend();
    /**
     * Created on the first open and then reused, so later opens in one test replace the fragment
     * in the same activity.
     */
    private BottomNavigationActivity activity;

    /** Shows the page screen in the community host as CommentView does; waits for the backend's answer. */
    private PageFragment open(PageFragment fragment) throws Exception {
        if (activity == null) activity = Robolectric.buildActivity(BottomNavigationActivity.class).setup().get();
        activity.showFragment(fragment, true, "", true);
        idle();
        // The adapter sets either page or errorKey when loading ends, so waiting on both covers
        // success and failure.
        await("the page or its error", () -> fragment.adapter.page != null || fragment.adapter.errorKey != null);
        return fragment;
    }

    private PageFragment open(String pageId) throws Exception {
        PageFragment fragment = new PageFragment();
        // The id is set before open, while the place variant uses setGooglePageId instead.
        fragment.setPageId(pageId);
        return open(fragment);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The field rows as "label: value". */
    private List<String> fields() {
        List<String> rows = new ArrayList<>();
        ViewGroup fields = activity.findViewById(R.id.pageFields);
        for (int i = 0; i < fields.getChildCount(); i++) {
            View row = fields.getChildAt(i);
            // Label and value are joined as shown, so a row reads, for example, "Headline: Fresh
            // coffee".
            rows.add(((TextView) row.findViewById(R.id.pageFieldLabel)).getText() + ": " + ((TextView) row.findViewById(R.id.pageFieldValue)).getText());
        }
        return rows;
    }

    /** Types value into the text dialog that is showing, and saves it. */
    private static void answer(String value) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A closed dialog can still be the latest one, so isShowing decides whether an alert is
        // really up.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    private JSONObject backendPage(String pageId, String viewerId) {
        try {
            return backend.server.getPage(pageId, viewerId);
        } catch (Exception e) {
            // Any failure is rethrown as an unchecked AssertionError, which fails the test and
            // lets callers use this without a throws clause.
            throw new AssertionError(e);
        }
    }

    private String business(String website) throws Exception {
        // Returns the new page's id: a business page with a headline, the given website and 3
        // posts.
        return backend.server.putPage(new JSONObject().put("name", "Corner Cafe").put("type", "business")
                .put("formatted_address", "1 Main St").put("headline", "Fresh coffee").put("website", website).put("total_posts", 3), null);
    }

    @Test
    public void showsAPageByIdAndByGooglePlaceAndTheErrorOfAnUnknownPage() throws Exception {
        open(business("https://cafe.example"));
        assertEquals("Corner Cafe", text(R.id.pageName));
        assertEquals("1 Main St", text(R.id.pageDetails));
        // No one follows the new page, so the counts read 0 followers alongside the 3 posts set in
        // business.
        assertEquals("0 followers  ·  3 posts", text(R.id.pageCounts));
        // Only the fields this page has get a row here, Headline before Website.
        assertEquals(Arrays.asList("Headline: Fresh coffee", "Website: https://cafe.example"), fields());
        assertFalse("logged out, nothing to follow or edit", shown(R.id.followButton) || shown(R.id.pageOwnerActions));

        backend.server.putGooglePlace("place-1", new JSONObject().put("name", "Harbour Museum").put("formatted_address", "2 Quay"));
        PageFragment place = new PageFragment();
        place.setGooglePageId("place-1");
        open(place);
        assertEquals("Harbour Museum", text(R.id.pageName));
        // Opening by place sets locationId to a new page's id, and under that id the page is
        // stored locally and kept on the server as a business.
        assertEquals("the place's page, saved", "Harbour Museum", Page.fetch(place.locationId).name);
        assertEquals("business", backendPage(place.locationId, null).getString("type"));

        open("nope");
        // An unknown id shows the error text and hides the content.
        assertTrue(shown(R.id.pageError));
        assertEquals("This page was not found.", text(R.id.pageError));
        assertFalse(shown(R.id.pageContent));
    }

    @Test
    public void othersFollowStarAndSuggestAChange() throws Exception {
        String bob = backend.logIn("bob@example.org", "secret", "Bob");
        String id = business("https://cafe.example");
        open(id);
        assertFalse(shown(R.id.pageOwnerActions));

        click(R.id.followButton);
        // Follow updates the button and the count at once, while the server's state and the
        // "Done." alert are awaited afterwards.
        assertEquals("Unfollow", text(R.id.followButton));
        assertEquals("1 followers  ·  3 posts", text(R.id.pageCounts));
        await("followed and told", () -> backendPage(id, bob).optBoolean("is_followed") && "Done.".equals(alert()));
        click(R.id.followButton);
        assertEquals("Follow", text(R.id.followButton));
        await("unfollowed", () -> !backendPage(id, bob).optBoolean("is_followed") && backendPage(id, bob).optInt("total_followers") == 0);

        click(R.id.starButton);
        assertEquals("Unstar", text(R.id.starButton));
        // Starring appends the id and "|" to the shared starred string, and unstarring removes it,
        // leaving the string empty.
        assertEquals(id + "|", TorteTor.getSharedString("starred_locations", ""));
        await("starred", () -> backendPage(id, bob).optBoolean("starred"));
        click(R.id.starButton);
        assertEquals("Star", text(R.id.starButton));
        assertEquals("", TorteTor.getSharedString("starred_locations", ""));
        await("unstarred", () -> !backendPage(id, bob).optBoolean("starred"));

        click(R.id.suggestButton);
        // The suggest button opens a text dialog, and the saved text becomes the page's first
        // contribution on the server.
        answer("They open at 8 now");
        await(() -> "Thank you! Your contribution will be reviewed.".equals(alert()));
        assertEquals("They open at 8 now", backend.server.getContributions(id).get(0).getString("text"));
    }

    @Test
    public void theOwnerEditsEachFieldAndFailuresAreReported() throws Exception {
        String ann = backend.logIn("ann@example.org", "secret", "Ann");
        // The account id from logIn is also the id of Ann's own page, so she sees it as owner,
        // with owner actions and no Follow button.
        open(ann);
        assertTrue(shown(R.id.pageOwnerActions));
        assertFalse(shown(R.id.followButton));
        // One value per field row, in the order of PageFragment.FIELDS, so row i is edited with
        // values[i].
        String[] values = {"Hello", "About me", "ann", "+1 555 0100", "https://ann.example", "https://facebook.example/ann",
                "@ann", "@ann.tt", "https://youtube.example/ann", "https://linkedin.example/ann"};
        for (int i = 0; i < values.length; i++) {
            ((ViewGroup) activity.findViewById(R.id.pageFields)).getChildAt(i).performClick();
            answer(values[i]);
            // FIELDS[i] holds the JSON key at 0 and the label's string key at 1, so each edit is
            // checked both on the server and in the row text.
            String key = PageFragment.FIELDS[i][0];
            String label = TorteTor.getLocalizedString(activity, PageFragment.FIELDS[i][1]);
            String value = values[i];
            // These are effectively final copies, because the lambda below cannot capture the
            // changing loop index.
            int row = i;
            await(key, () -> value.equals(backendPage(ann, ann).optString(key)) && fields().get(row).equals(label + ": " + value));
        }

        // With the e-mail unverified, the edit is refused and a dialog titled "Verify your e-mail"
        // appears.
        backend.server.setEmailVerified(ann, false);
        ((ViewGroup) activity.findViewById(R.id.pageFields)).getChildAt(0).performClick();
        answer("Bye");
        await("asks to verify", () -> alert() != null && "Verify your e-mail".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        backend.server.setEmailVerified(ann, true);
        // Putting the page under another account makes Ann's next edit fail, which is reported as
        // a generic error alert.
        backend.server.putPage(backendPage(ann, ann), "another account");
        ((ViewGroup) activity.findViewById(R.id.pageFields)).getChildAt(0).performClick();
        answer("Bye");
        await(() -> "There was an error. Please try again.".equals(alert()));
        // After the failed edits, both the server and the row still hold the first value, "Hello".
        assertEquals("Hello", backendPage(ann, null).getString("headline"));
        assertEquals("Headline: Hello", fields().get(0));
    }

    /** Picks a picture (a small PNG) in the picker that the view with id opens. */
    private void pickPicture(int id, int color) throws Exception {
        click(id);
        // The click must start an ACTION_GET_CONTENT request for a result, which is then answered
        // with the file's Uri as if the user had picked it.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // A 40 by 20 picture filled with one color and written out as a PNG to a temporary file.
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    @Test
    public void theOwnerUploadsPicturesPublishesCompletesSetupAndResetsAccess() throws Exception {
        String ann = backend.logIn("ann@example.org", "secret", "Ann");
        backend.server.putPage(new JSONObject().put("page_id", ann).put("name", "Ann").put("requires_access", true).put("access_code", "1234"), ann);
        open(ann);
        // The access code put on the server comes through into the stored Page.
        assertEquals("1234", Page.fetch(ann).accessCode);

        pickPicture(R.id.bannerButton, Color.RED);
        // Waits until the server has the banner and the local Page no longer marks it as
        // uploading.
        await("banner up", () -> backendPage(ann, ann).optBoolean("has_banner") && !Page.fetch(ann).bannerUploading);
        // The uploaded banner is cached under the page's banner path, and its width of 40 matches
        // the picked picture.
        Bitmap banner = TorteTor.getInstance().imageCache.getBitmap("/page/" + ann + "/banner");
        assertEquals(40, banner.getWidth());
        pickPicture(R.id.avatarButton, Color.BLUE);
        await("avatar up and shown", () -> backendPage(ann, ann).optBoolean("has_avatar")
                && ((ImageView) activity.findViewById(R.id.pageAvatar)).getDrawable() != null);

        click(R.id.publishButton);
        // Publish toggles: the button then reads Unpublish, and the next click unpublishes.
        await("published", () -> backendPage(ann, ann).optBoolean("published") && "Unpublish".equals(text(R.id.publishButton)) && "Done.".equals(alert()));
        click(R.id.publishButton);
        await("unpublished", () -> !backendPage(ann, ann).optBoolean("published") && "Publish".equals(text(R.id.publishButton)));

        assertTrue(shown(R.id.setupButton));
        click(R.id.setupButton);
        // Completing setup on the server also hides the setup button.
        await("setup complete", () -> backendPage(ann, ann).optBoolean("setup_complete") && !shown(R.id.setupButton));

        assertTrue(shown(R.id.accessButton));
        click(R.id.accessButton);
        // Resetting access clears requires_access, removes the access code on the server and
        // locally, and hides the button.
        await("access reset", () -> !backendPage(ann, ann).optBoolean("requires_access") && !shown(R.id.accessButton));
        assertFalse(backendPage(ann, ann).has("access_code"));
        assertEquals(null, Page.fetch(ann).accessCode);
    }

    @Test
    public void starringAndUnstarringAPageLeaveAnotherStarThatHoldsItsIdWhole() throws Exception {
        String bob = backend.logIn("bob@example.org", "secret", "Bob");
        String id = business("https://cafe.example");
        // The stored string already holds the token "x" + id, which contains this page's id but is
        // a different id.
        TorteTor.setStringForAllApps("starred_locations", "x" + id + "|");
        Page page = new Page(backendPage(id, null));
        page.toggleStar();
        // With an id of 12, the string goes from "x12|" to "x12|12|", because the existing token
        // is not mistaken for this page.
        assertEquals("x" + id + "|" + id + "|", TorteTor.getSharedString("starred_locations", ""));
        await("starred", () -> backendPage(id, bob).optBoolean("starred"));
        page.toggleStar();
        // Unstarring removes only the whole token, going back to "x12|" and leaving the other star
        // intact.
        assertEquals("x" + id + "|", TorteTor.getSharedString("starred_locations", ""));
        await("unstarred", () -> !backendPage(id, bob).optBoolean("starred"));
    }
}
