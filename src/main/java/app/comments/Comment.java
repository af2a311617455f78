/*
 * Holds one comment's fields and moves them between three forms: a JSONObject (parse and toJson),
 * a cache entry keyed by "/comment/<id>" (fetch and save), and a Parcel that carries the same JSON
 * as a single string. toggleLike changes the local like state at once, sends the matching network
 * request and writes the result back to the cache, so a later fetch sees the new count.
 */
package app.comments;

import app.network.HttpRequest;

import android.os.Parcel;
import android.os.Parcelable;

import com.tortetor.utils.TorteTor;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Parcelable {

    /**
     * Rebuilds a Comment from the JSON string written by writeToParcel. If that string cannot be
     * parsed, the result is a Comment with every field at its default, not null.
     */
    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            try {
                JSONObject json = new JSONObject(in.readString());
                return new Comment(json);
            } catch (JSONException e) {
                return new Comment();
            }
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object travels as one JSON string, so any field that toJson leaves out is lost
        // across the parcel.
        dest.writeString(toJsonString());
    }

    /**
     * These defaults are the values that parse keeps for any key that is missing or has the wrong
     * type.
     */
    public String commentId = "";
    public long timestamp = 0;
    public String text = "";
    public int totalLikes = 0;
    public int totalComments = 0;
    public Page author = null;
    public String parentCommentId = null;
    public String parentPostId = null;
    public boolean isDeleted = false;
    public boolean isLiked = false;
    public String account = null;

    /**
     * Reads only the local cache and makes no network request. Returns null when nothing was saved
     * under this id.
     */
    public static Comment fetch(String commentId) {
        JSONObject commentJson = TorteTor.getInstance().imageCache.getCachedJson("/comment/" + commentId);
        if (commentJson == null) {
            return null;
        }
        return new Comment(commentJson);
    }

    public Comment(JSONObject commentJson) {
        this.parse(commentJson);
    }

    public Comment() {}

    public void save() {
        TorteTor.getInstance().imageCache.cacheJson("/comment/" + commentId, toJson());
    }

    /**
     * Optimistic toggle: isLiked false with totalLikes 3 becomes true with 4 and sends a POST to
     * /comment/<id>/like. A second call goes back to false with 3 and sends a DELETE. Both
     * listeners ignore the outcome, so a failed request leaves the local count changed.
     */
    public boolean toggleLike() {
        isLiked = !isLiked;
        if (isLiked) {
            totalLikes++;
            TorteTor.postRequest("/comment/" + commentId + "/like", null, null, null,
                new HttpRequest.ResponseListener() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject responseBody) {}

                    @Override
                    public void onFailure(String errorMessage, int statusCode, JSONObject responseBody) {}
                });
        } else {
            totalLikes--;
            TorteTor.deleteRequest("/comment/" + commentId + "/like", null, null,
                new HttpRequest.ResponseListener() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject responseBody) {}

                    @Override
                    public void onFailure(String errorMessage, int statusCode, JSONObject responseBody) {}
                });
        }
        // Saving after the change makes later fetch calls return the toggled state and count.
        save();
        return isLiked;
    }

    /**
     * Each key sits in its own try, so one missing or mistyped key leaves that field unchanged and
     * the rest still load. On an existing object, fields absent from the JSON keep their previous
     * values.
     */
    public void parse(JSONObject commentJson) {
        try {
            commentId = commentJson.getString("comment_id");
        } catch (Exception ignored) {
        }
        try {
            timestamp = commentJson.getLong("time");
        } catch (Exception ignored) {
        }
        try {
            text = commentJson.getString("text");
        } catch (Exception ignored) {
        }
        try {
            totalLikes = commentJson.getInt("total_likes");
        } catch (Exception ignored) {
        }
        try {
            totalComments = commentJson.getInt("total_comments");
        } catch (Exception ignored) {
        }
        try {
            parentPostId = commentJson.getString("parent_post_id");
        } catch (Exception ignored) {
        }
        try {
            parentCommentId = commentJson.getString("parent_comment_id");
        } catch (Exception ignored) {
        }
        try {
            isLiked = commentJson.getBoolean("is_liked");
        } catch (Exception ignored) {
        }
        try {
            isDeleted = commentJson.getBoolean("is_deleted");
        } catch (Exception ignored) {
        }
        try {
            account = commentJson.getString("account");
        } catch (Exception ignored) {
        }
        try {
            // author is replaced only when an "author" object is present.
            author = new Page(commentJson.getJSONObject("author"));
        } catch (Exception ignored) {
        }
    }

    /**
     * The keys match those parse reads, so toJson followed by parse carries the fields across.
     */
    public JSONObject toJson() {
        JSONObject commentJson = new JSONObject();
        try {
            commentJson.put("comment_id", commentId);
            commentJson.put("time", timestamp);
            commentJson.put("text", text);
            commentJson.put("total_likes", totalLikes);
            commentJson.put("total_comments", totalComments);
            commentJson.put("parent_post_id", parentPostId);
            commentJson.put("parent_comment_id", parentCommentId);
            commentJson.put("is_liked", isLiked);
            commentJson.put("is_deleted", isDeleted);
            commentJson.put("account", account);
            // author goes last because a null author throws here. The catch then drops only the
            // "author" key, and every earlier key is already in place.
            commentJson.put("author", author.toJson());
        } catch (Exception ignored) {
        }
        return commentJson;
    }

    public String toJsonString() {
        return toJson().toString();
    }
}
