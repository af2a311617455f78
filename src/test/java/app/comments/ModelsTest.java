/*
 * Checks that Post, Comment, Notification and Page each save to and fetch back from the shared
 * store by id. It also checks that update merges a partial page into the saved one, and that
 * Notification and Post survive a round trip through a Parcel.
 */
package app.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The models keep themselves in the one store keyed by path, where the backend's replies are cached. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    @Test
    public void eachModelComesBackFromItsPathAndAPartialPageKeepsTheSavedFields() throws Exception {
        JSONObject author = new JSONObject().put("page_id", "1").put("name", "Ann");
        new Post(new JSONObject().put("post_id", "7").put("text", "Hi").put("total_likes", 2).put("author", author)).save();
        // author is rebuilt from the nested JSON object, so its name reads back as Ann.
        assertEquals("Ann", Post.fetch("7").author.name);
        assertEquals(2, Post.fetch("7").totalLikes);
        new Comment(new JSONObject().put("comment_id", "8").put("text", "Nice").put("parent_post_id", "7").put("author", author)).save();
        assertEquals("7", Comment.fetch("8").parentPostId);
        new Notification(new JSONObject().put("notification_id", "9").put("title", "New follower").put("from", "1")).save();
        assertEquals("New follower", Notification.fetch("9").title);
        // Id 8 was saved as a Comment, not a Post, so the Post lookup finds nothing, because each
        // model keeps its own path.
        assertNull(Post.fetch("8"));

        new Page(new JSONObject().put("page_id", "5").put("name", "Cafe").put("website", "https://cafe.example").put("slug", "cafe")).save();
        // update, unlike the save above, keeps the fields the new JSON leaves out: the name
        // changes while website and slug stay.
        new Page(new JSONObject().put("page_id", "5").put("name", "Corner Cafe")).update();
        Page page = Page.fetch("5");
        assertEquals("Corner Cafe", page.name);
        assertEquals("https://cafe.example", page.website);
        assertEquals("cafe", page.slug);
    }

    @Test
    public void aDeletedNotificationAndALinksDescriptionOutliveTheStoreAndAParcel() throws Exception {
        new Notification(new JSONObject().put("notification_id", "3").put("deleted", true)).save();
        assertEquals(true, Notification.fetch("3").deleted);
        android.os.Parcel parcel = android.os.Parcel.obtain();
        // Both objects go into one parcel back to back, so after rewinding to 0 they must be read
        // in the same order they were written.
        Notification.fetch("3").writeToParcel(parcel, 0);
        new Post(new JSONObject().put("post_id", "4").put("link", "https://a.example").put("link_description", "About")).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(true, Notification.CREATOR.createFromParcel(parcel).deleted);
        assertEquals("About", Post.CREATOR.createFromParcel(parcel).linkDescription);
        // Saving the same post checks that linkDescription survives the store as well as the
        // parcel.
        new Post(new JSONObject().put("post_id", "4").put("link", "https://a.example").put("link_description", "About")).save();
        assertEquals("About", Post.fetch("4").linkDescription);
    }
}
