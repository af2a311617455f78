/*
 * Drives FeedFragment as the Feed tab of a BottomNavigationActivity under Robolectric, against the
 * in-process Backend rule. Tests seed posts or bans on the server, select the tab, and read the
 * list through the adapter's view types and positions, row 3 being the first post. Scrolling binds
 * rows, and binding near the end asks for the next page, so scrollDown and pulls through onRefresh
 * drive the paging. Taps that start other activities are replayed by building those activities
 * from the recorded intent and handing their results back to the host. The opens and share helpers
 * return to the feed or deliver a result, so a test can chain several screens.
 */
package app.comments;

import static com.tortetor.host.Device.alertMessage;
import static com.tortetor.host.Device.await;
import static com.tortetor.host.Device.idle;
import static com.tortetor.host.Device.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortetor.authentication.LoginActivity;
import com.tortetor.community.MapsFragment;
import com.tortetor.community.PostMediaActivity;
import com.tortetor.community.PostPlaybackActivity;
import com.tortetor.community.PostView;
import com.tortetor.community.SearchFragment;
import com.tortetor.community.ShareExperienceActivity;
import com.tortetor.host.Backend;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.vox.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;

/** The Feed tab as the community host opens it: search, locations, the share button, then the posts (rows 3 on). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedFragmentTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets its own Backend.
     */
    @Rule
    public final Backend backend = new Backend();
    private BottomNavigationActivity activity;

    /**
     * Each call builds a new host; selecting the Feed item puts FeedFragment in the navigation
     * container.
     */
    private void open() {
        activity = Robolectric.buildActivity(BottomNavigationActivity.class).setup().get();
        activity.bottomNavigation.setSelectedItemId(R.id.navigationFeed);
        idle();
    }

    private Object shown() {
        // Typed as Object because after a tap the container may hold any fragment, which the tests
        // check by class.
        return activity.getSupportFragmentManager().findFragmentById(R.id.navigationContainer);
    }

    private RecyclerView list() {
        return ((FeedFragment) shown()).getView().findViewById(R.id.feedList);
    }

    /** The rows of the given type (7: a post, 11: the end of the feed). */
    private int rows(int type) {
        int count = 0;
        // Counts over all adapter items, bound or not; type 1 is the row the tests watch while a
        // page is being asked for.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) if (list().getAdapter().getItemViewType(i) == type) count++;
        return count;
    }

    /** The view of the row at position, when it is on screen. */
    private View row(int position) {
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        // Null when the position is not laid out.
        return holder == null ? null : holder.itemView;
    }

    private String firstPost() {
        // Null until row 3 is a PostView bound to a post.
        return row(3) instanceof PostView && ((PostView) row(3)).getPost() != null ? ((PostView) row(3)).getPost().text : null;
    }

    /** Scrolls to the fourth row from the end, whose binding asks for the next page. */
    private void scrollDown() {
        // With 24 items the list scrolls to position 20.
        list().scrollToPosition(list().getAdapter().getItemCount() - 4);
        idle();
    }

    /** Taps target, checks the screen that it opens and goes back to the feed; returns the screen's title. */
    private String opens(View target, Class<?> screen) {
        target.performClick();
        idle();
        assertEquals(screen, shown().getClass());
        // The title is read before going back, while the opened screen is still shown.
        String title = activity.getTitle().toString();
        activity.onBackPressed();
        idle();
        return title;
    }

    /** Writes text in the share screen that the feed started and sends it; the feed gets its answer. */
    private void share(Intent started, String text) throws Exception {
        // The share screen is built by hand from the intent the feed started.
        ShareExperienceActivity share = Robolectric.buildActivity(ShareExperienceActivity.class, started).setup().get();
        ((EditText) share.findViewById(R.id.message_input)).setText(text);
        share.findViewById(R.id.submit_button).performClick();
        await("sent", share::isFinishing);
        // Relaying the result code and intent to the host is what the feed reacts to.
        shadowOf(activity).receiveResult(started, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        idle();
    }

    @Test
    public void postsPageInAsTheListScrollsAPullReloadsAndTheEndShows() throws Exception {
        String bob = openOnTwentyFivePosts();
        // No end row exists until the list scrolls and the later pages arrive.
        assertEquals("the rest waits for the list to scroll", 0, rows(11));
        await("the rest as the list scrolls", () -> {
            // Scrolling is repeated inside the wait because each scroll binds near the end once,
            // asking for the next page.
            scrollDown();
            return rows(7) == 25 && rows(11) == 1;
        });
        list().scrollToPosition(list().getAdapter().getItemCount() - 1);
        idle();
        // The end message sits in the second-to-last row.
        View end = row(list().getAdapter().getItemCount() - 2);
        assertEquals(text("YouveReachedTheEndOfYourFeed"), ((TextView) end.findViewById(R.id.message)).getText().toString());

        // A new newest post makes the reload visible: it must head the list.
        backend.server.putPost(new JSONObject().put("text", "fresh"), bob);
        ((FeedFragment) shown()).onRefresh();
        list().scrollToPosition(0);
        // The reload starts again from the first page, so the end row is gone.
        await("reloaded from the first page", () -> "fresh".equals(firstPost()) && rows(11) == 0);
    }

    @Test
    public void aPullWhileALaterPageLoadsReloadsFromTheFirstPage() throws Exception {
        openOnTwentyFivePosts();
        // Holding the server's monitor keeps its second-page answer back, so the pull runs while
        // that page is still pending.
        synchronized (backend.server) { // the backend answers once the pull is made
            scrollDown();
            // Exactly one loading row shows that the second page was asked for.
            assertEquals("the second page asked for", 1, rows(1));
            ((FeedFragment) shown()).onRefresh();
            idle();
        }
        await("reloaded from the first page", () -> {
            // Scrolling to the top inside the wait keeps row 3 bound for firstPost.
            list().scrollToPosition(0);
            return "p25".equals(firstPost()) && rows(1) == 0;
        });
    }

    /** Bob's 25 posts, the feed open on the first page of them; returns Bob's id. */
    private String openOnTwentyFivePosts() throws Exception {
        String bob = backend.server.addAccount("bob@example.org", "secret", "Bob");
        long time = System.currentTimeMillis() - 100000;
        // Post i gets time base+i, so p25 is the newest and heads the feed.
        for (int i = 1; i <= 25; i++) backend.server.putPost(new JSONObject().put("text", "p" + i).put("time", time + i), bob);
        open();
        await("the first page", () -> "p25".equals(firstPost()) && rows(1) == 0);
        return bob;
    }

    @Test
    public void theRowsOpenTheSearchTheLocationListsTheMapAndAPostsComments() throws Exception {
        String bob = backend.server.addAccount("bob@example.org", "secret", "Bob");
        // The link tap starts PostMediaActivity for a result, replayed below.
        String postId = backend.server.putPost(new JSONObject().put("text", "Read this").put("link", "http://127.0.0.1/story"), bob);
        open();
        await("the post", () -> "Read this".equals(firstPost()));
        row(3).findViewById(R.id.postLink).performClick();
        Intent media = shadowOf(activity).getNextStartedActivityForResult().intent;
        PostMediaActivity viewer = Robolectric.buildActivity(PostMediaActivity.class, media).setup().get();
        viewer.findViewById(R.id.commentsButton).performClick();
        shadowOf(activity).receiveResult(media, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        idle();
        // The viewer's comments result opens that post's comments in the host.
        assertEquals(postId, ((CommentsFragment) shown()).postId);
        activity.onBackPressed();
        idle();

        // Row 0 opens the search and row 1 holds the location buttons and the map.
        opens(row(0), SearchFragment.class);
        // Both location buttons open LocationsFragment, told apart only by the title.
        assertEquals(text("StarredLocations"), opens(row(1).findViewById(R.id.starredButton), LocationsFragment.class));
        assertEquals(text("Nearby"), opens(row(1).findViewById(R.id.nearbyButton), LocationsFragment.class));
        opens(row(1).findViewById(R.id.mapImage), MapsFragment.class);
    }

    @Test
    public void aBlockedAccountSeesItsMessageAndTheDaysLeft() throws Exception {
        String ann = backend.logIn("ann@example.org", "secret", "Ann");
        // The ban ends 36 hours ahead, that is 1.5 days, which the message shows as 2 days.
        backend.server.banAccount(ann, System.currentTimeMillis() + 36 * 3600_000L);
        open();
        // A banned account gets a single row and nothing else.
        await("only the blocked row", () -> list().getAdapter().getItemCount() == 1 && row(0) != null);
        assertEquals(text("YourAccountHasBeenBlocked"), ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Your account will be restored in 2 days.", ((TextView) row(0).findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void aSharedPostShowsFirstAndLoggedOutTheLoginIsOffered() throws Exception {
        String bob = backend.server.addAccount("bob@example.org", "secret", "Bob");
        backend.server.putPost(new JSONObject().put("text", "Earlier"), bob);
        open();
        await("the feed", () -> "Earlier".equals(firstPost()));
        // Row 2 is the share row; logged out, it shows the login prompt instead.
        row(2).performClick();
        assertEquals(text("YouNeedToLogIn"), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        String ann = backend.logIn("ann@example.org", "secret", "Ann");
        row(2).performClick();
        share(shadowOf(activity).getNextStartedActivityForResult().intent, "Footsteps upstairs");
        // The new post goes first, making two posts in the feed.
        await("the new post first", () -> rows(7) == 2 && "Footsteps upstairs".equals(firstPost()));
        // The server stores the shared post under Ann's account.
        assertEquals(ann, backend.server.getPost(((PostView) row(3)).getPost().postId, ann).getString("account"));
    }

    @Test
    public void aPostsVideoPlaysAndOnesOwnPostIsEditedFromItsView() throws Exception {
        String ann = backend.logIn("ann@example.org", "secret", "Ann");
        String postId = backend.server.putPost(new JSONObject().put("text", "Cold spot"), ann);
        // The raw video resource is stored as the post's video.
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.hauntd)) {
            backend.server.putVideo(postId, in.readAllBytes());
        }
        open();
        await("the post", () -> "Cold spot".equals(firstPost()));
        // The first media slot of a video post starts PostPlaybackActivity for a result.
        row(3).findViewById(R.id.postPhoto0).performClick();
        Intent play = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<PostPlaybackActivity> playback = Robolectric.buildActivity(PostPlaybackActivity.class, play).setup();
        // The comment handler is called directly, with no view.
        playback.get().commentButton(null);
        shadowOf(activity).receiveResult(play, Activity.RESULT_OK, shadowOf(playback.get()).getResultIntent());
        // The playback activity is destroyed once its result has been handed over.
        playback.destroy();
        idle();
        assertEquals(postId, ((CommentsFragment) shown()).postId);

        activity.onBackPressed();
        idle();
        ((PostView) row(3)).moreButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.editButton).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(postId, edit.getStringExtra("post_id"));
        share(edit, "Cold spot by the stairs");
        // After the edit is shared, the row shows the new text.
        assertEquals("Cold spot by the stairs", ((TextView) row(3).findViewById(R.id.postText)).getText().toString());
    }
}
