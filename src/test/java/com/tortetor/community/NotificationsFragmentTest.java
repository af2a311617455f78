/*
 * Robolectric tests of the notifications tab in the bottom-navigation host. rows() collects the
 * NotificationView children of the list, titles() renders each as "title / subtitle", and
 * row(type) picks the first row of a notification type. The main test creates accounts, a post, a
 * comment and notifications on the backend's server, then switches tabs so the list reloads. It
 * then checks each row's action through the server state that action should change, polled with
 * await.
 */
package com.tortetor.community;

import static com.tortetor.host.Device.await;
import static com.tortetor.host.Device.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.comments.CommentsFragment;
import app.comments.Notification;
import app.comments.PageFragment;

import com.tortetor.host.Backend;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.vox.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The Notifications tab, opened as the main screen opens it (the "notifications" extra). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class NotificationsFragmentTest {
    @Rule
    public final Backend backend = new Backend();
    private BottomNavigationActivity activity;

    /**
     * Every child of the list is cast to NotificationView, so the list must hold only notification
     * rows.
     */
    private List<NotificationView> rows() {
        List<NotificationView> rows = new ArrayList<>();
        ViewGroup list = activity.findViewById(R.id.notificationsList);
        for (int i = 0; i < list.getChildCount(); i++) rows.add((NotificationView) list.getChildAt(i));
        return rows;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (NotificationView row : rows()) titles.add(row.titleView.getText() + " / " + row.subtitleView.getText());
        return titles;
    }

    /**
     * Returns the first row whose notification has the given type, and fails the test if there is
     * none; the main test has one comment row and one follow row.
     */
    private NotificationView row(String type) {
        for (NotificationView row : rows()) {
            if (row.notification.type.equals(type)) return row;
        }
        throw new AssertionError("no " + type + " row");
    }

    /** What the backend answers, its checked exceptions failing the test. */
    private static <T> T backendState(Callable<T> read) {
        try {
            return read.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private boolean has(String accountId, String notificationId) {
        // Searches the JSON text of the account's notifications for the exact quoted
        // "notification_id":"<id>" pair, instead of parsing the list.
        return backendState(() -> backend.server.getNotifications(accountId)).toString().contains("\"notification_id\":\"" + notificationId + "\"");
    }

    private JSONObject page(String pageId, String viewerId) {
        return backendState(() -> backend.server.getPage(pageId, viewerId));
    }

    /** Taps the row's content; returns the screen it opened, then goes back. */
    private Fragment open(NotificationView row) {
        // Clicks the content area, not a button. The top fragment is read before going back, so
        // the caller gets the opened screen while the list is shown again for the next step.
        row.contentRow.performClick();
        idle();
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.navigationContainer);
        activity.navigateBack();
        idle();
        return top;
    }

    @Test
    public void theTabListsTheNotificationsWithTheirActions() throws Exception {
        activity = Robolectric.buildActivity(BottomNavigationActivity.class, new Intent().putExtra("notifications", true)).setup().get();
        idle();
        // Before anyone logs in, the tab shows this message instead of rows.
        assertEquals("Log in to see your notifications.", ((android.widget.TextView) activity.findViewById(R.id.notificationsMessage)).getText().toString());

        // Bob, Carl and Dave are only created on the server; Ann is the one logged in, and every
        // notification goes to her.
        String bob = backend.server.addAccount("bob@example.org", "secret", "Bob");
        String carl = backend.server.addAccount("carl@example.org", "secret", "Carl");
        String dave = backend.server.addAccount("dave@example.org", "secret", "Dave");
        String ann = backend.logIn("ann@example.org", "secret", "Ann");
        String post = backend.server.putPost(new JSONObject().put("text", "Hello"), ann);
        String comment = backend.server.putComment(new JSONObject().put("text", "Nice").put("parent_post_id", post), bob);
        String follow = backend.server.addNotification(ann, new JSONObject().put("type", "follow").put("from", bob).put("name", "Bob")).getString("notification_id");
        String request = backend.server.requestFollow(carl, ann).getString("notification_id");
        String declined = backend.server.requestFollow(dave, ann).getString("notification_id");
        backend.server.addNotification(ann, new JSONObject().put("type", "comment").put("parent_type", "post").put("parent", post)
                .put("child", comment).put("from", bob).put("name", "Bob").put("description", "Nice").put("count", 1));
        backend.server.addNotification(ann, new JSONObject().put("type", "like").put("parent_type", "post").put("parent", post)
                .put("from", bob).put("name", "Bob").put("description", "Hello").put("count", 3));
        // Leaving for the feed tab and coming back makes the tab load the notifications that were
        // added after it first opened.
        activity.bottomNavigation.setSelectedItemId(R.id.navigationFeed);
        activity.bottomNavigation.setSelectedItemId(R.id.navigationNotifications);
        await("listed", () -> rows().size() == 5);
        // Rows come in the reverse of their creation order: like, comment, Dave's then Carl's
        // request, then the follow. The like with count 3 reads "Bob and 2 others", and the follow
        // has an empty subtitle.
        assertEquals(Arrays.asList("Bob and 2 others liked your post / Hello", "Bob commented / Nice",
                "Dave wants to follow you / Accept to let them follow your page.", "Carl wants to follow you / Accept to let them follow your page.",
                "Bob followed you / "), titles());

        Fragment opened = open(row("comment"));
        // A comment notification opens the comments of its parent post; a follow notification
        // opens the follower's page.
        assertTrue(opened instanceof CommentsFragment && post.equals(((CommentsFragment) opened).postId));
        opened = open(row("follow"));
        assertTrue(opened instanceof PageFragment && bob.equals(((PageFragment) opened).locationId));

        // The like button on the comment row likes the child comment, which then shows as is_liked
        // for Ann.
        row("comment").likeButton.performClick();
        await("comment liked", () -> backendState(() -> backend.server.getComment(comment, ann)).optBoolean("is_liked"));

        // By the order checked above, index 3 is Carl's request; the view is kept so its buttons
        // can be checked after accepting.
        NotificationView carlsRequest = rows().get(3);
        carlsRequest.acceptButton.performClick();
        // Accepting makes Carl a follower of Ann and removes the request notification from the
        // server.
        await("accepted", () -> page(ann, carl).optBoolean("is_followed") && !has(ann, request));
        assertTrue(carlsRequest.followButton.isShown());
        assertFalse(carlsRequest.acceptButton.isShown());
        // Index 2 is Dave's request; dismissing it removes the notification without adding the
        // follow.
        rows().get(2).dismissButton.performClick();
        await("declined", () -> !has(ann, declined));
        assertFalse(page(ann, dave).optBoolean("is_followed"));

        // Following back from Bob's follow makes Ann follow Bob and removes that notification, and
        // the button then reads "Following".
        row("follow").followButton.performClick();
        await("followed back", () -> page(bob, ann).optBoolean("is_followed") && !has(ann, follow));
        assertEquals("Following", row("follow").followButton.getText().toString());
    }

    @Test
    public void aReusedRowShowsTheOtherLikersOfACommentAndItsText() throws Exception {
        activity = Robolectric.buildActivity(BottomNavigationActivity.class).setup().get();
        // The same view shows one notification and then another, so every text from the first must
        // be replaced.
        new Notification(new JSONObject().put("notification_id", "1").put("type", "post").put("name", "Bob").put("description", "Earlier")).save();
        new Notification(new JSONObject().put("notification_id", "2").put("type", "like").put("parent_type", "comment")
                .put("name", "Bob").put("description", "Nice").put("count", 3)).save();
        NotificationView row = new NotificationView(activity, null);
        row.setNotification("1");
        row.setNotification("2");
        // A count of 3 gives "Bob and 2 others", the parent_type "comment" gives "your comment",
        // and the description becomes the subtitle.
        assertEquals("Bob and 2 others liked your comment / Nice", row.titleView.getText() + " / " + row.subtitleView.getText());
    }
}
