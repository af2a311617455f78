/*
 * Robolectric tests that drive ShareExperienceActivity as a user would and then check what the
 * backend stored and what the app cached. The user steps are picking photos through the picker and
 * the photo editor, typing links into a dialog, choosing a place from search, and submitting. Each
 * test first logs in through the Backend rule, which points the app's base URL at a fresh local
 * server. open builds the activity and drains the main looper, and await polls a condition while
 * running the looper, for work the app does on other threads. The helpers act on an activity that
 * open returned, reading its shadow's queue of started activities and its latest dialog.
 */
package com.tortetor.community;

import static com.tortetor.host.Device.alertMessage;
import static com.tortetor.host.Device.await;
import static com.tortetor.host.Device.idle;
import static com.tortetor.host.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.comments.Post;

import com.sun.net.httpserver.HttpServer;
import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.host.Backend;
import com.tortetor.media.PhotoEditActivity;
import com.tortetor.utils.TorteTor;
import com.tortetor.vox.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Native graphics mode gives Bitmap real pixels, which jpeg's compression and the colour check of
 * the edited post's second photo rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareExperienceActivityTest {
    /**
     * A new backend server for each test, started before it and stopped after it; its server field
     * seeds and reads accounts, pages and posts.
     */
    @Rule
    public final Backend backend = new Backend();

    /**
     * A null intent opens a new post, and an intent with post_id opens that post for editing.
     * setup runs the activity up to resumed, and idle then runs what it posted to the main looper
     * meanwhile.
     */
    private static ShareExperienceActivity open(Intent intent) {
        ShareExperienceActivity share = Robolectric.buildActivity(ShareExperienceActivity.class, intent).setup().get();
        idle();
        return share;
    }

    /**
     * A single-colour image, so one pixel still tells which photo it is after JPEG loss, for
     * example blue above 200 and red below 60 for Color.BLUE.
     */
    private static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A picture picked from the gallery and passed through the photo editor, as the user does it. */
    private static void addPhoto(ShareExperienceActivity share, int color) throws Exception {
        // The picked file lies in the activity's cache directory and comes back as a file Uri, as
        // a gallery pick would.
        File picture = File.createTempFile("picked", ".jpg", share.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(jpeg(1600, 1200, color));
        }
        share.findViewById(R.id.add_photo_button).performClick();
        ShadowActivity shadow = shadowOf(share);
        // The click must first start the picker for a result; the ACTION_PICK check pins the order
        // of picker first, then editor.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // Answering the picker makes the activity start the photo editor for a result, which is
        // taken next.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent edit = shadow.getNextStartedActivityForResult().intent;
        // The editor really runs with the intent the share screen built, and done(null) gives it a
        // result that is forwarded back as a device would forward it.
        PhotoEditActivity editor = Robolectric.buildActivity(PhotoEditActivity.class, edit).setup().get();
        idle();
        editor.done(null);
        shadow.receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
    }

    /** Types url into the add-link dialog and saves it. */
    private static void addLink(ShareExperienceActivity share, String url) {
        share.findViewById(R.id.add_link_button).performClick();
        // The latest alert dialog is the one this click just showed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_input)).setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Also works for EditText, which is a TextView, as with the message input when an existing
     * post is opened.
     */
    private static String label(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Does not wait; callers then await finishing or an alert.
     */
    private static void submit(ShareExperienceActivity share, String message) {
        ((EditText) share.findViewById(R.id.message_input)).setText(message);
        share.findViewById(R.id.submit_button).performClick();
    }

    @Test
    public void aPostWithTwoPhotosAndAPlaceIsCreatedWithItsPhotosAndAnsweredToTheFeed() throws Exception {
        // The returned account id is what reads the stored post as Ann.
        String ann = backend.logIn("ann@example.com", "secret", "Ann");
        // The place the search screen names with source "google" is looked up under this id.
        backend.server.putGooglePlace("g-mill", new JSONObject().put("name", "Old Mill").put("formatted_address", "1 River Rd"));
        ShareExperienceActivity share = open(null);
        addPhoto(share, Color.RED);
        addPhoto(share, Color.BLUE);
        assertEquals(2, share.getPhotoFiles().size());
        assertTrue(share.findViewById(R.id.photo_container_2).isShown());

        // The location comes back from the search screen as SearchFragment answers it for a Google place.
        share.findViewById(R.id.location_button).performClick();
        Intent search = shadowOf(share).getNextStartedActivityForResult().intent;
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        shadowOf(share).receiveResult(search, Activity.RESULT_OK,
                new Intent().putExtra("page_id", "g-mill").putExtra("name", "Old Mill").putExtra("source", "google"));
        // The location becomes non-empty only when the place's page arrives, so it is compared
        // later with the stored page_id rather than with "g-mill".
        await("the place's page", () -> share.getLocation() != null && !share.getLocation().isEmpty());
        assertEquals("Old Mill", label(share, R.id.location_name));
        assertFalse(share.findViewById(R.id.location_button).isShown());

        submit(share, "Footsteps upstairs");
        // Finishing marks the post as done, and the result carries its post_id.
        await("posted", share::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        String postId = shadowOf(share).getResultIntent().getStringExtra("post_id");
        JSONObject stored = backend.server.getPost(postId, ann);
        assertEquals("Footsteps upstairs", stored.getString("text"));
        assertEquals(share.getLocation(), stored.getJSONObject("location").getString("page_id"));
        assertEquals(2, stored.getInt("total_photos"));
        // What the feed reads for the new post: its cached copy, and the photos in the image cache.
        Post cached = Post.fetch(postId);
        assertEquals("Ann", cached.author.name);
        assertEquals("Old Mill", cached.location.name);
        assertEquals(2, cached.totalPhotos);
        // Photo keys count from 0, as the fetch loop in the edit test shows, so photo/1 is the
        // second of the two photos.
        assertNotNull(TorteTor.getInstance().imageCache.getBitmap("/post/" + postId + "/photo/1"));
    }

    @Test
    public void aLinkShowsThePagesPreviewAndAYouTubeLinkGoesByItsId() throws Exception {
        // A green 400x300 PNG that the page names as its og:image.
        Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A web site on this machine; as the http proxy it also answers for other hosts.
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 on the loopback address lets the system choose a free port.
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            // The <title> "Mill" differs from og:title "The Old Mill", so the title assertion
            // shows which of the two the preview uses.
            String page = "<html><head><title>Mill</title><meta property=\"og:title\" content=\"The Old Mill\">"
                    + "<meta name=\"description\" content=\"A haunted mill by the river.\"><meta property=\"og:image\" content=\"http://127.0.0.1:"
                    + exchange.getLocalAddress().getPort() + "/mill.png\"></head><body></body></html>";
            // A path ending in .png gets the image, and any other path gets the page.
            boolean isImage = exchange.getRequestURI().getPath().endsWith(".png");
            byte[] body = isImage ? png.toByteArray() : page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", isImage ? "image/png" : "text/html");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        site.start();
        // Saved so that the finally block restores it for later tests.
        String proxyPort = System.getProperty("http.proxyPort");
        try {
            backend.logIn("ann@example.com", "secret", "Ann");
            ShareExperienceActivity share = open(null);
            addLink(share, "http://127.0.0.1:" + site.getAddress().getPort() + "/mill.html");
            // The preview counts only when it is shown and its image has loaded as well.
            await("the preview", () -> share.findViewById(R.id.link_view).isShown()
                    && ((ImageView) share.findViewById(R.id.link_image)).getDrawable() != null);
            assertEquals("The Old Mill", label(share, R.id.link_title));
            assertEquals("A haunted mill by the river.", label(share, R.id.link_description));
            // The domain is the link's host, without port or path.
            assertEquals("127.0.0.1", label(share, R.id.link_domain));
            assertFalse(share.findViewById(R.id.add_link_button).isShown());

            // https fails (outside hosts are closed here); the code's retry over http reaches the site as the proxy.
            share.findViewById(R.id.clear_all_button).performClick();
            idle();
            // From here on, http requests go to the site as the proxy, so the retried http request
            // lands in asked.
            System.setProperty("http.proxyPort", String.valueOf(site.getAddress().getPort()));
            addLink(share, "https://www.youtube.com/watch?v=Ab3_x-9Qz0k");
            await("the title call's answer", () -> alertMessage() != null && !share.findViewById(R.id.progress_bar).isShown());
            assertTrue(asked.contains("http://www.youtube.com/watch?v=Ab3_x-9Qz0k"));
            assertEquals("https://i.ytimg.com/vi/Ab3_x-9Qz0k/maxresdefault.jpg", share.getLinkImageUrl());
            // The title comes only from YouTube's title call, which this machine can't reach.
            assertEquals(text("ThereWasAnError"), alertMessage());
            // With the title call failed, no link is kept.
            assertNull(share.getLinkUrl());
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
            site.stop(0);
        }
    }

    @Test
    public void anOwnPostOpensWithItsContentAndIsSavedWithPatch() throws Exception {
        String ann = backend.logIn("ann@example.com", "secret", "Ann");
        // putPage returns the page id, which the post uses as its location.
        String mill = backend.server.putPage(new JSONObject().put("name", "Old Mill").put("type", "business"), null);
        String postId = backend.server.putPost(new JSONObject().put("text", "Cold spot").put("location", mill)
                .put("link", "http://127.0.0.1/mill").put("link_title", "The Old Mill"), ann);
        backend.server.addPhoto(postId, jpeg(320, 240, Color.RED));
        backend.server.addPhoto(postId, jpeg(320, 240, Color.BLUE));
        // What the post's view has before it offers the edit: the post and its photos, cached.
        TorteTor.getRequest("/post/" + postId, null, true, null, (app.network.HttpRequest.ErrorListener) (error, code, json) -> { });
        // n = 0 and 1 cache both photos; the callbacks are empty because the await polls the image
        // cache.
        for (int n = 0; n < 2; n++) {
            TorteTor.fetchBitmap("/post/" + postId + "/photo/" + n, new TorteTor.ImageLoadCallback() {
                public void onStart() {
                }

                public void onSuccess(Bitmap bitmap) {
                }

                public void onError(int code) {
                }
            });
        }
        await("cached", () -> Post.fetch(postId) != null && TorteTor.getInstance().imageCache.getBitmap("/post/" + postId + "/photo/1") != null);

        // A post_id extra switches the screen to editing, which the UpdatePost title confirms.
        ShareExperienceActivity share = open(new Intent().putExtra("post_id", postId));
        assertEquals(text("UpdatePost"), label(share, R.id.title_label));
        assertEquals("Cold spot", label(share, R.id.message_input));
        assertEquals(2, share.getPhotoFiles().size());
        // Pixel (5,5) of the second file must be the blue photo added second, so the photos keep
        // their order.
        int second = BitmapFactory.decodeFile(share.getPhotoFiles().get(1).getPath()).getPixel(5, 5);
        assertTrue(Color.blue(second) > 200 && Color.red(second) < 60);
        assertEquals("The Old Mill", label(share, R.id.link_title));
        assertEquals("Old Mill", label(share, R.id.location_name));

        submit(share, "Cold spot by the stairs");
        await("saved", share::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        // The same post id now holds the new text, and the link, location and photo count are
        // kept, so the post was updated in place.
        JSONObject stored = backend.server.getPost(postId, ann);
        assertEquals("Cold spot by the stairs", stored.getString("text"));
        assertEquals("http://127.0.0.1/mill", stored.getString("link"));
        assertEquals(mill, stored.getJSONObject("location").getString("page_id"));
        assertEquals(2, stored.getInt("total_photos"));
        assertEquals("Cold spot by the stairs", Post.fetch(postId).text);
    }

    @Test
    public void anEmptyPostIsRefusedAndPastTheQuotaTheSubscriptionIsOffered() throws Exception {
        String ann = backend.logIn("ann@example.com", "secret", "Ann");
        // Three posts already exist, so the fourth is past the quota.
        for (int i = 0; i < 3; i++) backend.server.putPost(new JSONObject().put("text", "Post " + i), ann);
        ShareExperienceActivity share = open(null);
        // The empty message is refused at once, with no await, so the check happens before any
        // request.
        submit(share, "");
        assertEquals(text("MissingInformation"), alertMessage());
        // Dismissed so that alertMessage returns null until the next dialog; the await below
        // depends on this.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        submit(share, "A fourth today");
        await("the quota's answer", () -> alertMessage() != null);
        assertEquals(text("PostQuotaReachedUnsubscribed"), alertMessage());
        // In these tests posts get ids counting from "1", so "4" would be the refused fourth post.
        assertNull(backend.server.getPost("4", ann));
        // The positive button opens the purchase popup, whose title extra says what it unlocks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent offer = shadowOf(share).getNextStartedActivity();
        assertEquals(PurchasePopupActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("UnlockExplore", offer.getStringExtra("title"));
    }

    @Test
    public void aBannedAccountIsTurnedAway() throws Exception {
        String ann = backend.logIn("ann@example.com", "secret", "Ann");
        // Banned for one hour from now (3600_000 ms).
        backend.server.banAccount(ann, System.currentTimeMillis() + 3600_000);
        ShareExperienceActivity share = open(null);
        submit(share, "Boo");
        // The refusal first locks the app, and only then is the NotAuthorised alert shown.
        await("refused", TorteTor::isLocked);
        await("the refusal shown", () -> text("NotAuthorised").equals(alertMessage()));

        // A second opening reports the ban at once, without any submit, and its positive button
        // finishes the activity.
        ShareExperienceActivity again = open(null);
        assertEquals(text("YourAccountIsBanned"), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(again.isFinishing());
    }

    @Test
    public void aPostWhosePhotoUploadFailedIsSavedAgainOnTheNextSubmitNotPostedTwice() throws Exception {
        String ann = backend.logIn("ann@example.com", "secret", "Ann");
        ShareExperienceActivity share = open(null);
        addPhoto(share, Color.RED);
        // Deleting the picked file makes the photo upload fail after the post itself is created;
        // assertTrue confirms the file was deleted.
        assertTrue("the upload then fails", share.getPhotoFiles().get(0).delete());
        submit(share, "Footsteps");
        // The submit button shows again once the attempt has ended.
        await("the upload's error", () -> alertMessage() != null && share.findViewById(R.id.submit_button).isShown());
        // Dismissed so that the next await waits for a new dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        submit(share, "Footsteps upstairs");
        await("the second answer", () -> alertMessage() != null && share.findViewById(R.id.submit_button).isShown());
        // The second submit updated post "1" instead of creating post "2", so the activity kept
        // the id of the post it had created.
        assertEquals("Footsteps upstairs", backend.server.getPost("1", ann).getString("text"));
        assertNull(backend.server.getPost("2", ann));
    }

    @Test
    public void aReplyToThePostThatIsNotJsonShowsAnError() throws Exception {
        backend.logIn("ann@example.com", "secret", "Ann");
        HttpServer portal = Backend.serve(200, "<html>Welcome</html>");
        try {
            ShareExperienceActivity share = open(null);
            // Moved only after open, so the opening still uses the real backend and only the
            // submit reaches the HTML portal.
            TorteTor.baseUrl = "http://127.0.0.1:" + portal.getAddress().getPort();
            submit(share, "Boo");
            await("the error", () -> text("ThereWasAnError").equals(alertMessage()));
            // After the error the submit button shows again for another try.
            assertTrue(share.findViewById(R.id.submit_button).isShown());
        } finally {
            portal.stop(0);
        }
    }
}
