/*
 * Models a feed post with text, an optional link preview, like and comment counts, and author and
 * location pages. It converts between a JSONObject, a cached JSON entry keyed "/post/" plus
 * postId, and a Parcel holding the JSON as one string. toggleLike changes the like state and count
 * locally, tells the server, and saves the post back to the cache. save also stores a fresh random
 * number with the JSON.
 */
package app.comments;

import app.network.HttpRequest;

import android.os.Parcel;
import android.os.Parcelable;

import com.tortetor.utils.TorteTor;

import org.json.JSONObject;

public class Post implements Parcelable {


    /**
     * Unlike the other models here, parcel decoding lives in the Post(Parcel) constructor rather
     * than in the creator.
     */
    public static final Parcelable.Creator<Post> CREATOR = new Parcelable.Creator<Post>(){

        public Post createFromParcel(Parcel parcel) {
            return new Post(parcel);
        }

        public Post[] newArray(int size) {
            return new Post[size];
        }
    };



    public String postId;
    public long time;
    public String text;
    public String link;
    public String linkTitle;
    public String linkDescription;
    public String linkImageUrl;
    public String linkDomain;
    public String account;

    public int totalLikes;
    public int totalComments;
    public boolean isLiked;
    public boolean needsReview;
    public boolean hasVideo;
    public int totalPhotos;
    public boolean deleted;
    public boolean canEdit;

    public Page author;
    public Page location;

    public int random;

    /**
     * If the parcel string fails to parse, fromJson never runs. postId and every other string,
     * author and location then stay null rather than taking fromJson's fallbacks.
     */
    public Post(Parcel parcel) {

        this.time = 0;
        this.totalLikes = 0;
        this.totalComments = 0;
        this.isLiked = false;
        this.needsReview = false;
        this.hasVideo = false;
        this.totalPhotos = 0;
        this.deleted = false;
        this.canEdit = false;
        this.random = 0;

        String jsonString = parcel.readString();
        try {
            JSONObject json = new JSONObject(jsonString);
            fromJson(json);
        } catch (Exception e) { }

    }

    public Post(JSONObject json) {
        this.time = 0;
        this.totalLikes = 0;
        this.totalComments = 0;
        this.isLiked = false;
        this.needsReview = false;
        this.hasVideo = false;
        this.totalPhotos = 0;
        this.deleted = false;
        this.canEdit = false;
        this.random = 0;
        this.fromJson(json);
    }


    /**
     * Returns null when the cache yields nothing for "/post/" plus the id; otherwise builds the
     * post from the cached JSON.
     */
    public static Post fetch(String postId) {

        JSONObject json = TorteTor.getInstance().imageCache.getCachedJson("/post/"+postId);
        if (json == null) { return null; }

        return new Post(json);

    }

    public void save() {

        // Math.random() is in [0, 1), so random ranges from 0 to 9999; toJson writes it and
        // fromJson reads it back.
        this.random = (int)(Math.random()*10000);

        TorteTor.getInstance().imageCache.cacheJson("/post/"+this.postId, toJson());

    }

    /**
     * Flips isLiked and moves totalLikes by one to match; for example, 4 likes and not liked
     * becomes 5 and liked, and a POST or DELETE then goes to the like endpoint. The listeners do
     * nothing, so a failed request leaves the local count and flag changed. save then caches them
     * and the new state is returned.
     */
    public boolean toggleLike() {

        isLiked = !isLiked;
        if (isLiked) {

            this.totalLikes += 1;

            TorteTor.postRequest("/post/"+this.postId+"/like",  null,
             null, null, new HttpRequest.ResponseListener() {
                @Override
                    public void onSuccess(int responseCode, JSONObject json) {

                    }
                    @Override
                    public void onFailure(String errorResponse, int responseCode, JSONObject json) {

                    }
                });

        } else {

            this.totalLikes -= 1;


            TorteTor.deleteRequest("/post/"+this.postId+"/like",  null,
             null,  new HttpRequest.ResponseListener() {
                @Override
                    public void onSuccess(int responseCode, JSONObject json) {

                    }
                    @Override
                    public void onFailure(String errorResponse, int responseCode, JSONObject json) {

                    }
                });


        }

        save();
        return isLiked;

    }

    /**
     * Keys are read one by one: postId falls back to "", the two totals fall back to 0, and every
     * other missing key keeps its current value. Author and location are rebuilt as Page objects
     * only when their nested objects exist.
     */
    public void fromJson(JSONObject json) {

        try { this.postId = json.getString("post_id"); } catch (Exception e) { this.postId = ""; }
        try { this.time = json.getLong("time"); } catch (Exception e) { }
        try { this.text = json.getString("text"); } catch (Exception e) { }
        try { this.totalLikes = json.getInt("total_likes"); } catch (Exception e) { this.totalLikes = 0; }
        try { this.totalComments = json.getInt("total_comments"); } catch (Exception e) { this.totalComments = 0; }

        try {
            JSONObject authorObject = json.getJSONObject("author");
            this.author = new Page(authorObject);
        } catch (Exception e) { }


        try {
            JSONObject locationObject = json.getJSONObject("location");
            this.location = new Page(locationObject);
        } catch (Exception e) { }


        try { this.link = json.getString("link"); } catch (Exception e) { }
        try { this.linkTitle = json.getString("link_title"); } catch (Exception e) { }
        try { this.linkDescription = json.getString("link_description"); } catch (Exception e) { }
        try { this.linkImageUrl = json.getString("link_image_url"); } catch (Exception e) { }
        try { this.linkDomain = json.getString("link_domain"); } catch (Exception e) { }

        try { this.isLiked = json.getBoolean("is_liked"); } catch (Exception e) { }
        try { this.needsReview = json.getBoolean("needs_review"); } catch (Exception e) { }
        try { this.hasVideo = json.getBoolean("has_video"); } catch (Exception e) { }
        try { this.totalPhotos = json.getInt("total_photos"); } catch (Exception e) { }
        try { this.canEdit = json.getBoolean("can_edit"); } catch (Exception e) { }
        try { this.account = json.getString("account"); } catch (Exception e) { }
        try { this.deleted = json.getBoolean("deleted"); } catch (Exception e) { }
        try { this.random = json.getInt("random"); } catch (Exception e) { }
    }

    public int describeContents() {
     return 0;
    }

    public JSONObject toJson() {

        JSONObject json = new JSONObject();

        try {
            json.put("post_id", this.postId);
            json.put("time", this.time);
            json.put("text", this.text);
            json.put("total_likes", this.totalLikes);
            json.put("total_comments", this.totalComments);

            // A null author or location is left out, so fromJson on the output keeps those fields
            // as they were.
            if (this.author != null) {
                json.put("author", this.author.toJson());
            }

            if (this.location != null) {
                json.put("location", this.location.toJson());
            }

            // Link title, description, image and domain are written only with a non-empty link, so
            // without a link they are dropped from the JSON.
            if (this.link != null && !this.link.equals("")) {

                json.put("link", this.link);
                json.put("link_title", this.linkTitle);
                json.put("link_description", this.linkDescription);
                json.put("link_image_url", this.linkImageUrl);
                json.put("link_domain", this.linkDomain);

            }

            json.put("is_liked", this.isLiked);

            json.put("needs_review", this.needsReview);
            json.put("has_video", this.hasVideo);
            json.put("total_photos", this.totalPhotos);
            json.put("can_edit", this.canEdit);
            json.put("account", this.account);
            json.put("deleted", this.deleted);
            json.put("random", this.random);

        } catch (Exception e) { e.printStackTrace(); }
        return json;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // The parcel constructor reads this back as JSON
        parcel.writeString(toJson().toString());
    }


}
