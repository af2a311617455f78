/*
 * Drives CommentsFragment inside a BottomNavigationActivity under Robolectric, against the
 * in-process Backend rule. Each test seeds accounts, posts and comments through backend.server,
 * opens the fragment for a post id, acts on its views and then checks both the screen and what the
 * server stored. The activity and fragment fields are shared by the helpers: open builds the host
 * once per test and puts a new fragment on it, so a later open in the same test keeps the host and
 * its current login. Loading is asynchronous, so each action is followed by idle and, where an
 * answer is involved, by await. The sheet and dialog helpers always act on the latest dialog
 * Robolectric recorded.
 */
package app.comments;

import static com.tortetor.host.Device.alertMessage;
import static com.tortetor.host.Device.await;
import static com.tortetor.host.Device.idle;
import static com.tortetor.host.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortetor.authentication.LoginActivity;
import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.community.CommentView;
import com.tortetor.community.PostMediaActivity;
import com.tortetor.community.PostView;
import com.tortetor.host.Backend;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.ui.ZoomableImageView;
import com.tortetor.utils.TorteTor;
import com.tortetor.vox.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.network.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A post and its comments as CommentsFragment shows them in the community host (a tall window: all rows bound). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h3000dp")
public class CommentsFragmentTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets a new Backend.
     */
    @Rule
    public final Backend backend = new Backend();
    /**
     * Kept across open calls within one test, so a second open stacks a new fragment on the same
     * host; tests that must start before any post exists build it themselves.
     */
    private BottomNavigationActivity activity;
    private CommentsFragment fragment;

    /** Shows the post's comments as PostView and NotificationView open them; waits for the post and its first comments. */
    private void open(String postId) throws Exception {
        // Built only on the first open of a test, so later opens reuse the host and whichever
        // account is logged in.
        if (activity == null) activity = Robolectric.buildActivity(BottomNavigationActivity.class).setup().get();
        fragment = new CommentsFragment();
        fragment.setPostId(postId);
        activity.showFragment(fragment, true, "", true);
        // Runs pending main-looper work so the fragment transaction is committed before the wait
        // starts.
        idle();
        awaitLoaded();
    }

    /** Waits until the post shows and no comments are loading. */
    private void awaitLoaded() throws Exception {
        // findViewById returns null only when no spinner view exists at all, so a spinner that is
        // merely hidden still counts as loading.
        await("the post and its comments", () -> postView() != null && postView().isShown() && postView().getPost() != null
                && fragment.getView().findViewById(R.id.loadingSpinner) == null);
    }

    private PostView postView() {
        // Returns null before the fragment has a view, which lets the await condition above return
        // false instead of throwing.
        return fragment.getView() == null ? null : fragment.getView().findViewById(R.id.postView);
    }

    /** The comment rows shown, top down. */
    private List<CommentView> commentViews() {
        List<CommentView> rows = new ArrayList<>();
        RecyclerView list = fragment.getView().findViewById(R.id.commentsList);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children the RecyclerView has laid out are seen, which the tall window makes
            // all rows; other row types and rows not VISIBLE are skipped.
            if (list.getChildAt(i) instanceof CommentView && list.getChildAt(i).getVisibility() == View.VISIBLE) rows.add((CommentView) list.getChildAt(i));
        }
        return rows;
    }

    private List<String> comments() {
        List<String> texts = new ArrayList<>();
        // Texts come out in screen order, so the tests compare them directly with expected lists.
        for (CommentView row : commentViews()) texts.add(row.comment.text);
        return texts;
    }

    private CommentView comment(String text) {
        for (CommentView row : commentViews()) {
            // With duplicate texts the topmost row wins.
            if (row.comment.text.equals(text)) return row;
        }
        // The message lists what is shown, so a failed lookup reports the actual rows.
        throw new AssertionError("no comment " + text + " in " + comments());
    }

    /**
     * Sets the input and taps send without waiting for the server, so callers await the visible
     * result or the stored comment themselves.
     */
    private void send(String text) {
        ((EditText) fragment.getView().findViewById(R.id.commentInput)).setText(text);
        fragment.getView().findViewById(R.id.sendButton).performClick();
        idle();
    }

    /** Taps the item with id in the bottom sheet on screen. */
    private static void sheetItem(int id) throws Exception {
        // Waits for the latest dialog to be showing; an item id missing from that dialog makes the
        // click throw.
        await("a menu", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(id).performClick();
        idle();
    }

    private static boolean sheetShows(int id) {
        // Checks the item's own visibility, not isShown, so it reads the sheet's setup even before
        // it is laid out.
        return ShadowDialog.getLatestDialog().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void confirm() throws Exception {
        // Confirms whichever alert was shown last by tapping its positive button, so an older
        // alert still showing would take the tap.
        await("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Wraps the server's checked exceptions in AssertionError so the call can sit inside await
     * lambdas and assertions with no throws clause.
     */
    private JSONObject backendComment(String id, String viewer) {
        try {
            return backend.server.getComment(id, viewer);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private JSONObject backendPost(String id, String viewer) {
        try {
            return backend.server.getPost(id, viewer);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private List<JSONObject> flags(String item) {
        try {
            return backend.server.getFlags(item);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String putComment(String text, String accountId, String parentId, String postId, long time) throws Exception {
        // A null parentId removes the key under Android's JSONObject.put, so a top-level comment
        // carries no parent_comment_id; time lets a test fix the order of the list.
        return backend.server.putComment(new JSONObject().put("text", text).put("parent_post_id", postId)
                .put("parent_comment_id", parentId).put("time", time), accountId);
    }

    private static byte[] png(int width, int height) {
        // Only the size matters: the tests tell the photos apart by intrinsic width, 40 and 30.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void swipeLeft(View view) {
        long now = SystemClock.uptimeMillis();
        // All three events use the view's own coordinates at half its height.
        float y = view.getHeight() / 2f;
        // For a view 400 pixels wide, x goes 360, 200, then 40: a leftward drag of 80% of the
        // width over 100 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() * 0.9f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, view.getWidth() * 0.5f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, view.getWidth() * 0.1f, y, 0));
        idle();
    }

    private boolean shows(ImageView view, int drawable) {
        // Two loads of one drawable resource are different objects that share a ConstantState, so
        // the states are compared instead of the drawables.
        return view.getDrawable().getConstantState().equals(activity.getDrawable(drawable).getConstantState());
    }

    @Test
    public void aPostIsLikedAndUnlikedOpensItsCommentsItsPhotosAndItsLink() throws Exception {
        // Bob writes the content and Ann is the logged-in viewer.
        String bob = backend.server.addAccount("bob@example.org", "secret", "Bob");
        String ann = backend.logIn("ann@example.org", "secret", "Ann");
        String photos = backend.server.putPost(new JSONObject().put("text", "Two photos"), bob);
        backend.server.addPhoto(photos, png(40, 20));
        backend.server.addPhoto(photos, png(30, 30));
        open(photos);
        PostView post = postView();
        assertEquals("Two photos", ((TextView) post.findViewById(R.id.postText)).getText().toString());
        assertEquals("Bob", ((TextView) post.findViewById(R.id.postAuthor)).getText().toString());

        post.likeButton.performClick();
        // Waits on the server's view of the like, then checks that the screen agrees with it.
        await("liked", () -> backendPost(photos, ann).optBoolean("is_liked"));
        assertEquals("1 likes", ((TextView) post.findViewById(R.id.postLikes)).getText().toString());
        assertTrue(shows(post.likeButton, app.resources.ids.DrawableIds.likedIcon));
        post.likeButton.performClick();
        // The -1 default keeps a missing field from passing as zero likes.
        await("unliked", () -> backendPost(photos, ann).optInt("total_likes", -1) == 0);
        assertEquals("0 likes", ((TextView) post.findViewById(R.id.postLikes)).getText().toString());
        assertTrue(shows(post.likeButton, app.resources.ids.DrawableIds.unlikedIcon));

        // The second photo slot gets a drawable while the third slot stays hidden, since the post
        // has two photos.
        await("photos shown", () -> ((ImageView) post.findViewById(R.id.postPhoto1)).getDrawable() != null);
        assertFalse(post.findViewById(R.id.postPhoto2).isShown());
        post.findViewById(R.id.postPhoto0).performClick();
        // Robolectric records the started viewer instead of running it, so the test builds
        // PostMediaActivity itself from that intent.
        Intent viewer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(photos, viewer.getStringExtra("post_id"));
        PostMediaActivity media = Robolectric.buildActivity(PostMediaActivity.class, viewer).setup().get();
        ZoomableImageView image = media.findViewById(R.id.zoomableImage);
        // The viewer opens on photo 0, the 40-pixel-wide one.
        await("photo 0", () -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 40);
        swipeLeft(image);
        await("photo 1", () -> image.getDrawable().getIntrinsicWidth() == 30);
        swipeLeft(image);
        // A swipe past the last photo leaves the index at 1.
        assertEquals("no photo after the last", 1, image.currentIndex);

        media.findViewById(R.id.commentsButton).performClick();
        assertTrue(media.isFinishing());
        // Handing the viewer's result back to the host is what makes the host open the comments.
        shadowOf(activity).receiveResult(viewer, Activity.RESULT_OK, shadowOf(media).getResultIntent());
        idle();
        CommentsFragment opened = (CommentsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigationContainer);
        // A new fragment for the same post, asked to show the keyboard, replaces the one on
        // screen.
        assertTrue(opened != fragment && photos.equals(opened.postId) && opened.showKeyboardOnStart);

        String link = backend.server.putPost(new JSONObject().put("text", "Read this").put("link", "https://news.example/story")
                .put("link_title", "A story").put("link_domain", "news.example"), bob);
        open(link);
        assertEquals("A story", ((TextView) postView().findViewById(R.id.postLinkTitle)).getText().toString());
        postView().findViewById(R.id.postLink).performClick();
        // A link tap also starts PostMediaActivity for a result, this time showing the page in its
        // WebView.
        PostMediaActivity page = Robolectric.buildActivity(PostMediaActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        WebView web = page.findViewById(R.id.webView);
        assertTrue(web.isShown());
        assertEquals("https://news.example/story", shadowOf(web).getLastLoadedUrl());

        // The comments button of the post shown at the top of the comments screen opens another
        // CommentsFragment for that post.
        postView().findViewById(R.id.commentsButton).performClick();
        idle();
        opened = (CommentsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigationContainer);
        assertEquals(link, opened.postId);
    }

    @Test
    public void commentsPageInRepliesOpenAndCommentsAndRepliesAreSent() throws Exception {
        String bob = backend.server.addAccount("bob@example.org", "secret", "Bob");
        String ann = backend.logIn("ann@example.org", "secret", "Ann");
        String post = backend.server.putPost(new JSONObject().put("text", "Hello"), bob);
        // The comments get times 1 to 25 ms past this base, so c25 is the newest; the replies to
        // c25 come later, at 30 and 31.
        long time = System.currentTimeMillis() - 100000;
        String last = null;
        for (int i = 1; i <= 25; i++) last = putComment("c" + i, bob, null, post, time + i);
        putComment("r1", bob, last, post, time + 30);
        putComment("r2", bob, last, post, time + 31);
        open(post);
        // Only after the second page arrives do all 25 top-level comments show; replies stay
        // folded until their thread is opened.
        await("both pages", () -> comments().size() == 25);
        assertEquals(Arrays.asList("c25", "c24", "c23"), comments().subList(0, 3));
        assertEquals("c1", comments().get(24));
        // The folded thread shows its reply count on the parent row.
        assertEquals("2 replies", comment("c25").repliesText.getText().toString());

        comment("c25").commentText.performClick();
        await("the replies", () -> comments().size() == 27);
        // The replies open under their parent, oldest first, ahead of the next top-level comment.
        assertEquals(Arrays.asList("c25", "r1", "r2", "c24"), comments().subList(0, 4));

        // The blank send comes first so the check that follows shows it stored nothing.
        send("   ");
        send("Nice");
        await("sent", () -> comments().get(0).equals("Nice"));
        // Id 28 comes right after the 27 seeded comments, so reading Nice there confirms the blank
        // send above took no id.
        assertEquals("Nice", backendComment("28", ann).getString("text"));
        assertFalse(backendComment("28", ann).has("parent_comment_id"));

        // The badge of a reply sets the reply target, and the label names that reply's author.
        comment("r2").badgeIcon.performClick();
        TextView replying = fragment.getView().findViewById(R.id.replyingToLabel);
        assertTrue(replying.isShown());
        assertEquals("Replying to Bob", replying.getText().toString());
        send("Thanks");
        // The reply joins the end of the open thread, after r2, while Nice stays on top.
        await("reply shown", () -> comments().subList(0, 5).equals(Arrays.asList("Nice", "c25", "r1", "r2", "Thanks")));
        assertFalse(replying.isShown());
        assertEquals("@Bob Thanks", backendComment("29", ann).getString("text"));
        // The reply is stored under c25, the thread's top comment, not under r2 whose badge was
        // tapped.
        assertEquals(last, backendComment("29", ann).getString("parent_comment_id"));
        send("Later");
        await("sent", () -> comments().get(0).equals("Later"));
        // Once a reply is sent the target is cleared, so the next send is top-level again.
        assertFalse("the reply target cleared", backendComment("30", ann).has("parent_comment_id"));
    }

    @Test
    public void pastTheQuotaAFreeUserIsOfferedThePurchaseAndLoggedOutTheLogin() throws Exception {
        String bob = backend.server.addAccount("bob@example.org", "secret", "Bob");
        String post = backend.server.putPost(new JSONObject().put("text", "Hello"), bob);
        // No one has logged in yet, so the first send is made logged out.
        open(post);
        send("Hi");
        assertEquals(text("YouNeedToLogIn"), alertMessage());
        confirm();
        // Confirming the login prompt starts LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        String ann = backend.logIn("ann@example.org", "secret", "Ann");
        // Ten comments already stored for Ann bring her to the quota, so the next send is refused.
        for (int i = 0; i < 10; i++) putComment("earlier " + i, ann, null, post, System.currentTimeMillis());
        send("One more");
        await("quota", () -> text("CommentQuotaReachedUnsubscribed").equals(alertMessage()));
        // The refusal leaves the input usable: the send button still shows.
        assertTrue(fragment.getView().findViewById(R.id.sendButton).isShown());
        confirm();
        // Confirming the quota alert starts the purchase popup.
        assertEquals(PurchasePopupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCommentsMenuDeletesOnesOwnFlagsBlocksAndCopies() throws Exception {
        String bob = backend.server.addAccount("bob@example.org", "secret", "Bob");
        String carl = backend.server.addAccount("carl@example.org", "secret", "Carl");
        String ann = backend.logIn("ann@example.org", "secret", "Ann");
        String post = backend.server.putPost(new JSONObject().put("text", "Hello"), bob);
        long time = System.currentTimeMillis() - 100000;
        // The times put the list in the order b2, c1, b1, mine, newest first.
        String mine = putComment("mine", ann, null, post, time);
        putComment("b1", bob, null, post, time + 1);
        String c1 = putComment("c1", carl, null, post, time + 2);
        putComment("b2", bob, null, post, time + 3);
        open(post);
        assertEquals(Arrays.asList("b2", "c1", "b1", "mine"), comments());

        // A long press on a comment's text copies it to the clipboard.
        comment("b2").commentText.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("b2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        comment("mine").moreButton.performClick();
        // On one's own comment the sheet hides flag and block and offers delete.
        assertFalse("no flag or block of one's own", sheetShows(R.id.flagButton) || sheetShows(R.id.blockButton));
        sheetItem(R.id.deleteButton);
        // The server marks the comment deleted, and the row leaves the list.
        await("deleted", () -> backendComment(mine, ann).optBoolean("is_deleted") && !comments().contains("mine"));

        comment("c1").moreButton.performClick();
        // A plain user sees neither delete nor the admin item on another's comment.
        assertFalse(sheetShows(R.id.deleteButton) || sheetShows(R.id.adminButton));
        sheetItem(R.id.flagButton);
        // Flag opens a second sheet of reasons; spam is stored as the flag's reason.
        sheetItem(R.id.spamButton);
        await("flagged", () -> flags("comment/" + c1).size() == 1 && !comments().contains("c1"));
        assertEquals("spam", flags("comment/" + c1).get(0).getString("reason"));
        assertEquals(text("ThanksForFeedback"), alertMessage());
        // Dismissed so the thank-you alert is no longer showing when confirm waits for the block
        // dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        comment("b1").moreButton.performClick();
        sheetItem(R.id.blockButton);
        confirm();
        // Blocking hides b1 at once but leaves b2 from the same author until the next load.
        await("b1 hidden", () -> comments().equals(Arrays.asList("b2")));
        // The pull reloads from the server, after which Bob's b2 is gone too and the list is
        // empty.
        fragment.onRefresh();
        idle();
        awaitLoaded();
        assertEquals("the author's comments gone", Arrays.asList(), comments());
    }

    @Test
    public void moderatorsFlagByBanningAndAdminsBanAccountsAndPages() throws Exception {
        String bob = backend.server.addAccount("bob@example.org", "secret", "Bob");
        String carl = backend.server.addAccount("carl@example.org", "secret", "Carl");
        backend.logIn("ann@example.org", "secret", "Ann");
        String post = backend.server.putPost(new JSONObject().put("text", "Hello"), bob);
        String b1 = putComment("b1", bob, null, post, System.currentTimeMillis() - 1000);
        String c1 = putComment("c1", carl, null, post, System.currentTimeMillis());
        open(post);
        comment("b1").moreButton.performClick();
        // Ann is a plain user, so the sheet has neither the admin item nor delete.
        assertFalse("a plain user's menu", sheetShows(R.id.adminButton) || sheetShows(R.id.deleteButton));
        assertEquals("Flag", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.flagButton)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        String mod = backend.server.addAccount("mod@example.org", "secret", "Mod");
        backend.server.setRole(mod, "moderator");
        // Logging in as the moderator and opening again gives a new fragment for the new account
        // on the same host.
        backend.logIn("mod@example.org", "secret");
        open(post);
        comment("b1").moreButton.performClick();
        // The moderator's sheet adds delete but has neither the admin item nor block.
        assertTrue(sheetShows(R.id.deleteButton) && !sheetShows(R.id.adminButton) && !sheetShows(R.id.blockButton));
        sheetItem(R.id.flagButton);
        sheetItem(R.id.nudityButton);
        // A moderator's flag bans the author and deletes the comment, and no flag is stored.
        await("banned and deleted", () -> backend.server.getBanEnd(bob) > System.currentTimeMillis() && backendComment(b1, null).optBoolean("is_deleted"));
        assertTrue(flags("comment/" + b1).isEmpty());

        String admin = backend.server.addAccount("admin@example.org", "secret", "Admin");
        backend.server.setRole(admin, "admin");
        backend.logIn("admin@example.org", "secret");
        open(post);
        comment("c1").moreButton.performClick();
        sheetItem(R.id.adminButton);
        // The admin sheet is kept because the Success alert becomes the latest dialog, and its
        // second button is still needed.
        Dialog adminSheet = ShadowDialog.getLatestDialog();
        adminSheet.findViewById(R.id.banPageButton).performClick();
        await("page banned", () -> backend.server.isPageBanned(carl) && text("Success").equals(alertMessage()));
        adminSheet.findViewById(R.id.banAccountButton).performClick();
        await("account banned", () -> backend.server.getBanEnd(carl) > System.currentTimeMillis() && backendComment(c1, null).optBoolean("is_deleted"));
    }

    @Test
    public void aPullLoadsAPostThatFailedBeforeAndATapOpensRepliesWhileTheNextCommentIsNotStored() throws Exception {
        String bob = backend.server.addAccount("bob@example.org", "secret", "Bob");
        // Built here instead of with open, which would wait for a post that does not exist yet.
        activity = Robolectric.buildActivity(BottomNavigationActivity.class).setup().get();
        fragment = new CommentsFragment();
        fragment.setPostId("late");
        activity.showFragment(fragment, true, "", true);
        idle();
        // The id late has no post yet, so the fragment shows its error row.
        await("the error row", () -> fragment.getView().findViewById(R.id.errorTitle) != null);
        // The post is created under the very id the fragment asked for.
        String post = backend.server.putPost(new JSONObject().put("post_id", "late").put("text", "Back"), bob);
        long time = System.currentTimeMillis();
        String first = putComment("c1", bob, null, post, time);
        String second = putComment("c2", bob, null, post, time + 1);
        putComment("r1", bob, second, post, time + 2);
        // The pull reloads the post and its comments, now found.
        fragment.onRefresh();
        awaitLoaded();
        await("the comments", () -> comments().equals(Arrays.asList("c2", "c1")));
        // Removes c1, the comment below c2, from the imageCache under its /comment/ key, so the
        // tap on c2 runs while that next comment is not stored.
        TorteTor.getInstance().imageCache.remove("/comment/" + first);
        comment("c2").commentText.performClick();
        // The reply shows under c2 even so.
        await("the reply", () -> comments().equals(Arrays.asList("c2", "r1")));
    }

    @Test
    public void aLateAvatarGoesToTheCommentThatAskedForItWhateverTheRowShowsNow() throws Exception {
        String ann = backend.logIn("ann@example.org", "secret", "Ann");
        String bob = backend.server.addAccount("bob@example.org", "secret", "Bob");
        // Ann owns the page Shop, whose avatar is uploaded; Bob has none.
        String shop = backend.server.putPage(new JSONObject().put("name", "Shop"), ann);
        activity = Robolectric.buildActivity(BottomNavigationActivity.class).setup().get();
        File file = File.createTempFile("avatar", ".png");
        Files.write(file.toPath(), png(8, 8));
        // The listeners do nothing; the test waits on the server instead.
        TorteTor.postRequest("/page/" + shop + "/avatar", null, new String[]{file.getPath()}, activity, new HttpRequest.ResponseListener() {
            public void onSuccess(int code, JSONObject json) {
            }

            public void onFailure(String message, int code, JSONObject json) {
            }
        });
        await("the avatar up", () -> backend.server.getAvatar(shop) != null);
        // Comments k0 to k2 are saved locally with authors Shop, Bob and Shop, each marked as
        // having an avatar.
        String[] authors = {shop, bob, shop};
        for (int i = 0; i < 3; i++) new Comment(new JSONObject().put("comment_id", "k" + i).put("text", "Hi")
                .put("author", new JSONObject().put("page_id", authors[i]).put("name", "A").put("has_avatar", true))).save();
        CommentView row = new CommentView(activity, null);
        // Binding k0 and then unbinding leaves Shop's avatar request for k0 in flight while the
        // row shows nothing.
        row.setComment(Comment.fetch("k0"));
        row.setComment(null);
        await("the avatar in", () -> TorteTor.getInstance().imageCache.getBitmap("/page/" + shop + "/avatar") != null);
        // The row is bound to Bob's k1 and then to Shop's k2 while the avatar answers arrive.
        row.setComment(Comment.fetch("k1"));
        row.setComment(Comment.fetch("k2"));
        // Waits until one of the two comments loses its avatar mark; Bob has no avatar on the
        // server.
        await("no avatar", () -> !Comment.fetch("k1").author.hasAvatar || !Comment.fetch("k2").author.hasAvatar);
        // The missing avatar is recorded on k1, which asked for it, not on k2, which the row shows
        // now.
        assertTrue("the other author keeps the avatar", Comment.fetch("k2").author.hasAvatar);
    }
}
