/*
 * Models a tour with an event id, name, website, domain, image URL and banner flag; Page holds an
 * array of them and nests each one's toJson in its own. fromJson and toJson use the same keys, and
 * the parcel form is that JSON as one string, which CREATOR parses back.
 */
package app.comments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Tour implements Parcelable {

    /**
     * On a parse failure a default tour is returned, with an empty event id and name and null
     * links.
     */
    public static final Parcelable.Creator<Tour> CREATOR = new Parcelable.Creator<Tour>(){

        public Tour createFromParcel(Parcel parcel) {
            try {
                JSONObject json = new JSONObject(parcel.readString());
                return new Tour(json);
            } catch (JSONException e) {
                return new Tour();
            }
        }

        public Tour[] newArray(int size) {
            return new Tour[size];
        }
    };


    public String eventId;
    public String name;
    public String website;
    public String domain;
    public String imageUrl;
    public boolean hasBanner;

    /**
     * Defaults come first, so any key fromJson cannot read keeps them; eventId and name default to
     * "" while the links stay null.
     */
    public Tour(JSONObject json) {
        this.eventId = "";
        this.name = "";
        this.website = null;
        this.domain = null;
        this.imageUrl = null;
        this.hasBanner = false;
        this.fromJson(json);
    }

    public Tour() {
        this.eventId = "";
        this.name = "";
        this.website = null;
        this.domain = null;
        this.imageUrl = null;
        this.hasBanner = false;
    }

    public void fromJson(JSONObject object) {

        try { this.eventId = object.getString("event_id"); } catch (Exception e) { }

        try { this.name = object.getString("name"); } catch (Exception e) { }
        try { this.website = object.getString("website"); } catch (Exception e) { }
        try { this.domain = object.getString("domain"); } catch (Exception e) { }
        try { this.imageUrl = object.getString("image_url"); } catch (Exception e) { }
        try { this.hasBanner = object.getBoolean("has_banner"); } catch (Exception e) { }

    }

    /**
     * Writes each field under the keys fromJson reads. Any exception is swallowed and the partial
     * object is returned.
     */
    public JSONObject toJson() {

        JSONObject json = new JSONObject();
        try {

            json.put("event_id", this.eventId);

            json.put("name", this.name);
            json.put("website", this.website);
            json.put("image_url", this.imageUrl);
            json.put("domain", this.domain);
            json.put("has_banner", this.hasBanner);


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
