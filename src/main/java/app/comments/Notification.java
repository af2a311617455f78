/*
 * Models one notification as a flat set of public fields that move between three forms: a
 * JSONObject, a cached JSON entry keyed "/notification/" plus its id, and a Parcel carrying that
 * same JSON as one string. Both constructors set the same defaults, and the JSON constructor then
 * lets fromJson overwrite whatever keys are present. toJson writes those keys back under the same
 * names, so fetch and save round-trip through fromJson and toJson.
 */
package app.comments;

import android.os.Parcel;
import android.os.Parcelable;

import com.tortetor.utils.TorteTor;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification implements Parcelable {


    /**
     * Reverses writeToParcel, since the parcel holds one JSON string. If that string fails to
     * parse, a blank notification with the default values is returned instead of an exception.
     */
    public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>(){

        public Notification createFromParcel(Parcel parcel) {
            try {
                JSONObject json = new JSONObject(parcel.readString());
                return new Notification(json);
            } catch (JSONException e) {
                return new Notification();
            }
        }

        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };


    public String notificationId;
    public long time;
    public String title;
    public String description;
    public String name;
    public int count;
    public String type;
    public String parentType;
    public String parent;
    public String child;
    public boolean deleted;
    public boolean liked;
    public String from;
    public boolean approved;

    /**
     * Defaults are set first so that any key missing from json keeps its default. Called with
     * null, fromJson throws inside each try and the catches absorb it, so every default stays.
     */
    public Notification(JSONObject json) {
        this.notificationId = "";
        this.time = 0;
        this.title = "";
        this.description = "";
        this.name = "";
        this.count = 0;
        this.type = "";
        this.parentType = "";
        this.parent = "";
        this.child = "";
        this.deleted = false;
        this.liked = false;
        this.from = "";
        this.approved = false;
        this.fromJson(json);
    }

    public Notification() {
        this.notificationId = "";
        this.time = 0;
        this.title = "";
        this.description = "";
        this.name = "";
        this.count = 0;
        this.type = "";
        this.parentType = "";
        this.parent = "";
        this.child = "";
        this.deleted = false;
        this.liked = false;
        this.from = "";
        this.approved = false;

    }


    /**
     * Returns null when the cache yields nothing for "/notification/" plus the id; otherwise
     * builds a notification from the cached JSON.
     */
    public static Notification fetch(String notificationId) {

        JSONObject json = TorteTor.getInstance().imageCache.getCachedJson("/notification/"+notificationId);
        if (json == null) { return null; }

        return new Notification(json);

    }

    /**
     * Stores under the current notificationId, so the id must be set first; an empty id stores
     * under "/notification/" alone.
     */
    public void save() {

        TorteTor.getInstance().imageCache.cacheJson("/notification/"+notificationId, toJson());

    }

    /**
     * Each key is read in its own try, so a missing or mistyped key skips only that field and
     * leaves its earlier value. notification_id alone is reset to an empty string on failure.
     */
    public void fromJson(JSONObject json) {

        try { this.notificationId = json.getString("notification_id"); } catch (Exception e) { this.notificationId = ""; }
        try { this.time = json.getLong("time"); } catch (Exception e) { }
        try { this.title = json.getString("title"); } catch (Exception e) { }
        try { this.description = json.getString("description"); } catch (Exception e) { }
        try { this.name = json.getString("name"); } catch (Exception e) { }
        try { this.count = json.getInt("count"); } catch (Exception e) { }
        try { this.type = json.getString("type"); } catch (Exception e) { }
        try { this.parentType = json.getString("parent_type"); } catch (Exception e) { }
        try { this.parent = json.getString("parent"); } catch (Exception e) { }
        try { this.child = json.getString("child"); } catch (Exception e) { }
        try { this.deleted = json.getBoolean("deleted"); } catch (Exception e) { }
        try { this.from = json.getString("from"); } catch (Exception e) { }
        try { this.liked = json.getBoolean("liked"); } catch (Exception e) { }
        try { this.approved = json.getBoolean("approved"); } catch (Exception e) { }
    }

    /**
     * Null string fields are skipped rather than written, while primitives are written
     * unconditionally. Any exception is swallowed and the object built so far is returned.
     */
    public JSONObject toJson() {

        JSONObject json = new JSONObject();
        try {
            json.put("notification_id", this.notificationId);
            json.put("time", this.time);
            if (this.title != null) { json.put("title", this.title); }
            if (this.description != null) { json.put("description", this.description); }
            if (this.name != null) { json.put("name", this.name); }
            json.put("count", this.count);
            if (this.type != null) { json.put("type", this.type); }
            if (this.parentType != null) { json.put("parent_type", this.parentType); }
            if (this.parent != null) { json.put("parent", this.parent); }
            if (this.child != null) { json.put("child", this.child); }
            json.put("deleted", this.deleted);
            if (this.from != null) { json.put("from", this.from); }
            json.put("liked", this.liked);
            json.put("approved", this.approved);
        } catch (Exception e) { }
        return json;
    }

    public int describeContents() {
     return 0;
    }

    public String toJsonString()
    {
        return toJson().toString();
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(toJsonString());
    }



}
