/*
 * Models a page (a profile or a business) with contact links, location, counters, blog and setup
 * flags, and an array of Tour objects. It converts between a JSONObject, a cached JSON entry keyed
 * "/page/" plus pageId, and a Parcel carrying the JSON as one string. Constructors set defaults,
 * and fromJson overwrites only the keys it finds; toJson writes the same keys back, nesting each
 * Tour's own toJson. For business pages, the starred flag is also mirrored in a shared string
 * "starred_locations" of ids each followed by "|". loadStarred and syncStarred read that list,
 * toggleStar changes it and tells the server, and the last two can write the page back to the
 * cache.
 */
package app.comments;

import android.os.Parcel;
import android.os.Parcelable;

import com.tortetor.utils.TorteTor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Page implements Parcelable {


    /**
     * Reads the single JSON string written by writeToParcel. On a parse failure it falls back to a
     * default page with type "profile" and no tours.
     */
    public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>(){

        public Page createFromParcel(Parcel parcel) {
            try {
                JSONObject json = new JSONObject(parcel.readString());
                return new Page(json);
            } catch (JSONException e) {
                return new Page();
            }
        }

        public Page[] newArray(int size) {
            return new Page[size];
        }
    };


    public String pageId;
    public String name;
    public String blurb;
    public String overview;
    public boolean isPrivate;
    public boolean isOwned;
    public boolean isClaimed;
    public String owner;
    public String type;
    public String formattedAddress;
    public String city;
    public String state;
    public String town;
    public String country;
    public String latitude;
    public String longitude;
    /**
     * Starts as an empty array, and fromJson replaces it only after every tour has parsed.
     */
    public Tour[] tours;
    public String website;
    public String phone;
    public String instagram;
    public String tiktok;
    public String youtube;
    public String twitter;
    public String facebook;
    public String email;
    public boolean isFollowed;
    public boolean starred;
    public boolean isLimited;
    public boolean canEdit;
    public boolean blocked;
    public boolean hasBanner;
    public boolean hasAvatar;
    public int totalFollowers;
    public int totalPosts;
    public String blog;
    public String blogDescription;
    public String blogDomain;
    public String blogTitle;
    public boolean isGoogleBanner;
    public String bannerUrl;
    // What the page screen edits (its owner) and shows.
    public String headline;
    public String summary;
    public String slug;
    public String linkedinUrl;
    public String accessCode;
    public boolean requiresAccess;
    public boolean bannerUploading;
    public boolean setupComplete;
    public boolean published;

    /**
     * Only pageId (""), type ("profile") and tours (empty) get non-null defaults. The fields from
     * headline onward are not assigned here, so they start at Java's null or false until fromJson
     * finds their keys.
     */
    public Page(JSONObject json) {
        this.pageId = "";
        this.name = null;
        this.blurb = null;
        this.overview = null;
        this.isPrivate = false;
        this.isOwned = false;
        this.isClaimed = false;
        this.owner = null;
        this.type = "profile";
        this.formattedAddress = null;
        this.city = null;
        this.state = null;
        this.town = null;
        this.country = null;
        this.latitude = null;
        this.longitude = null;
        this.tours = new Tour[0];
        this.website = null;
        this.phone = null;
        this.instagram = null;
        this.tiktok = null;
        this.youtube = null;
        this.twitter = null;
        this.facebook = null;
        this.email = null;
        this.isFollowed = false;
        this.starred = false;
        this.isLimited = false;
        this.canEdit = false;
        this.blocked = false;
        this.hasBanner = false;
        this.hasAvatar = false;
        this.totalFollowers = 0;
        this.totalPosts = 0;
        this.blog = null;
        this.blogDescription = null;
        this.blogDomain = null;
        this.blogTitle = null;
        this.isGoogleBanner = false;
        this.bannerUrl = null;
        this.fromJson(json);
    }

    public Page() {
        this.pageId = "";
        this.name = null;
        this.blurb = null;
        this.overview = null;
        this.isPrivate = false;
        this.isOwned = false;
        this.isClaimed = false;
        this.owner = null;
        this.type = "profile";
        this.formattedAddress = null;
        this.city = null;
        this.state = null;
        this.town = null;
        this.country = null;
        this.latitude = null;
        this.longitude = null;
        this.tours = new Tour[0];
        this.website = null;
        this.phone = null;
        this.instagram = null;
        this.tiktok = null;
        this.youtube = null;
        this.twitter = null;
        this.facebook = null;
        this.email = null;
        this.isFollowed = false;
        this.starred = false;
        this.isLimited = false;
        this.canEdit = false;
        this.blocked = false;
        this.hasBanner = false;
        this.hasAvatar = false;
        this.totalFollowers = 0;
        this.totalPosts = 0;
        this.blog = null;
        this.blogDescription = null;
        this.blogDomain = null;
        this.blogTitle = null;
        this.isGoogleBanner = false;
        this.bannerUrl = null;
    }


    /**
     * Returns null when the cache yields nothing for "/page/" plus the id; otherwise builds the
     * page from the cached JSON.
     */
    public static Page fetch(String pageId) {

        JSONObject json = TorteTor.getInstance().imageCache.getCachedJson("/page/"+pageId);
        if (json == null) { return null; }

        return new Page(json);

    }

    /**
     * save and update both store toJson under "/page/" plus the current pageId, so pageId must be
     * set first; they differ only in which cache method receives the JSON.
     */
    public void save() {

        TorteTor.getInstance().imageCache.cacheJson("/page/"+this.pageId, toJson());

    }

    public void update() {

        TorteTor.getInstance().imageCache.updateJson("/page/"+this.pageId, toJson());

    }

    /**
     * starred_locations holds ids each followed by "|", e.g. "a1|b2|". The check looks for the
     * whole "|id|" in "|" plus that string.
     */
    public void loadStarred() {

        // Non-business pages return at once and keep whatever starred value they had. Example:
        // list "a1|b2|" and id "b2" give "|a1|b2|", which contains "|b2|", so starred becomes
        // true; id "2" looks for "|2|" and is not matched.
        if (!this.type.equals("business")) { return; }
        starred = ("|" + TorteTor.getSharedString("starred_locations", "")).contains("|" + pageId + "|");

    }

    /**
     * Uses the same membership test as loadStarred, but calls save only when the shared list and
     * the flag disagree, so a page already in step causes no cache write.
     */
    public void syncStarred() {

        if (!this.type.equals("business")) { return; }

        if (("|" + TorteTor.getSharedString("starred_locations", "")).contains("|" + pageId + "|")) {
            if (!starred) {
                starred = true;
                save();
            }
        } else {
            if (starred) {
                starred = false;
                save();
            }
        }

    }

    public int describeContents() {
        return 0;
    }

    /**
     * Each key is read in its own try, so missing or mistyped keys leave the current value. Called
     * with null, every read throws and is absorbed, leaving the page unchanged.
     */
    public void fromJson(JSONObject object) {

        try { this.pageId = object.getString("page_id"); } catch (Exception e) { }
        try { this.name = object.getString("name"); } catch (Exception e) { }
        try { this.blurb = object.getString("blurb"); } catch (Exception e) { }
        try { this.formattedAddress = object.getString("formatted_address"); } catch (Exception e) { }
        try { this.city = object.getString("city"); } catch (Exception e) { }
        try { this.town = object.getString("town"); } catch (Exception e) { }
        try { this.state = object.getString("state"); } catch (Exception e) { }
        try { this.country = object.getString("country"); } catch (Exception e) { }
        try { this.longitude = object.getString("longitude"); } catch (Exception e) { }
        try { this.latitude = object.getString("latitude"); } catch (Exception e) { }
        // A geography object, when present, overrides the plain longitude and latitude read just
        // above, turning each double into text; for example, 48.85 becomes "48.85". If geography
        // has longitude but lacks latitude, only longitude is replaced before the catch.
        try { 
          JSONObject geography = object.getJSONObject("geography"); 
          this.longitude = ""+ geography.getDouble("longitude"); 
          this.latitude = ""+ geography.getDouble("latitude"); 
       } catch (Exception e) { }
       
        
        try { this.overview = object.getString("overview"); } catch (Exception e) { }
        try { this.website = object.getString("website"); } catch (Exception e) { }
        try { this.phone = object.getString("phone"); } catch (Exception e) { }
        try { this.facebook = object.getString("facebook"); } catch (Exception e) { }
        try { this.instagram = object.getString("instagram"); } catch (Exception e) { }
        try { this.tiktok = object.getString("tiktok"); } catch (Exception e) { }
        try { this.youtube = object.getString("youtube"); } catch (Exception e) { }
        try { this.twitter = object.getString("twitter"); } catch (Exception e) { }
        try { this.email = object.getString("email"); } catch (Exception e) { }
        try { this.isFollowed = object.getBoolean("is_followed"); } catch (Exception e) { }
        try { this.starred = object.getBoolean("starred"); } catch (Exception e) { }
        try { this.hasBanner = object.getBoolean("has_banner"); } catch (Exception e) { }
        try { this.type = object.getString("type"); } catch (Exception e) { }
        try { this.isPrivate = object.getBoolean("is_private"); } catch (Exception e) { }
        try { this.isLimited = object.getBoolean("is_limited"); } catch (Exception e) { }
        try { this.isClaimed = object.getBoolean("is_claimed"); } catch (Exception e) { }
        try { this.canEdit = object.getBoolean("can_edit"); } catch (Exception e) { }
        try { this.blocked = object.getBoolean("blocked"); } catch (Exception e) { }
        try { this.hasAvatar = object.getBoolean("has_avatar"); } catch (Exception e) { }
        try { this.isOwned = object.getBoolean("is_owned"); } catch (Exception e) { }
        try { this.totalFollowers = object.getInt("total_followers"); } catch (Exception e) { }
        try { this.totalPosts = object.getInt("total_posts"); } catch (Exception e) { }
        try { this.owner = object.getString("owner"); } catch (Exception e) { }
        try { this.blog = object.getString("blog"); } catch (Exception e) { }
        try { this.blogDescription = object.getString("blog_description"); } catch (Exception e) { }
        try { this.blogDomain = object.getString("blog_domain"); } catch (Exception e) { }
        try { this.blogTitle = object.getString("blog_title"); } catch (Exception e) { }
        try { this.isGoogleBanner = object.getBoolean("is_google_banner"); } catch (Exception e) { }
        try { this.bannerUrl = object.getString("banner_url"); } catch (Exception e) { }
        try { this.headline = object.getString("headline"); } catch (Exception e) { }
        try { this.summary = object.getString("summary"); } catch (Exception e) { }
        try { this.slug = object.getString("slug"); } catch (Exception e) { }
        try { this.linkedinUrl = object.getString("linkedin"); } catch (Exception e) { }
        try { this.accessCode = object.getString("access_code"); } catch (Exception e) { }
        try { this.requiresAccess = object.getBoolean("requires_access"); } catch (Exception e) { }
        try { this.bannerUploading = object.getBoolean("banner_uploading"); } catch (Exception e) { }
        try { this.setupComplete = object.getBoolean("setup_complete"); } catch (Exception e) { }
        try { this.published = object.getBoolean("published"); } catch (Exception e) { }
        
        
        // The new array is assigned only after every element has parsed. A non-object entry
        // therefore abandons the whole list and keeps the previous tours, and a missing "tours"
        // key does the same.
        try {

            JSONArray tourArray = object.getJSONArray("tours");
            List<Tour> tourList = new ArrayList<Tour>();

            for (int i = 0; i < tourArray.length(); i++)
            {

                JSONObject tourJson = tourArray.getJSONObject(i);
                Tour t = new Tour(tourJson);
                tourList.add(t);

            }

            this.tours = new Tour[tourList.size()];
            tourList.toArray(this.tours);

        } catch (Exception e) { }

    }

    /**
     * Only business pages can be starred; others return without change. The flag is flipped first,
     * then the server request and the shared list follow the new value, and save stores the result
     * in the cache. No listener is passed, so nothing here reacts to the server's reply.
     */
    public void toggleStar() {

        if (!this.type.equals("business")) { return; }

        starred = !starred;

        if (starred) {

            TorteTor.postRequest("/page/"+this.pageId+"/star", null, null, TorteTor.getInstance().getApplicationContext(), null);
            String starredLocations = TorteTor.getSharedString("starred_locations", "");
            // Appends only when the id is absent, so starring twice never duplicates it; for
            // example, "a1|" with id "b2" becomes "a1|b2|".
            if (!("|" + starredLocations).contains("|" + pageId + "|")) {
                TorteTor.setStringForAllApps("starred_locations", starredLocations + pageId + "|");
            }

        } else {

            TorteTor.deleteRequest("/page/"+this.pageId+"/star", null, null, null);
            // Example: removing "a1" from "a1|b2|" gives "|a1|b2|", then "|b2|", then "b2|". An
            // empty list stays empty, because "|" has no match and substring(1) leaves "".
            String starredLocations = TorteTor.getSharedString("starred_locations", "");
            // Removes the whole "|id|" from "|" plus the list, then drops the added leading "|".
            TorteTor.setStringForAllApps("starred_locations",  ("|" + starredLocations).replace("|"+pageId+"|", "|").substring(1));

        }

        save();

    }

    /**
     * Writes the same keys fromJson reads, with linkedinUrl under "linkedin" and each tour nested
     * through Tour.toJson. Any exception is swallowed and the object built so far is returned.
     */
    public JSONObject toJson() {

        JSONObject json = new JSONObject();

        try {

            json.put("page_id", this.pageId);
            json.put("name", this.name);
            json.put("blurb", this.blurb);
            json.put("formatted_address", this.formattedAddress);
            json.put("city", this.city);
            json.put("town", this.town);
            json.put("state", this.state);
            json.put("country", this.country);
            json.put("longitude", this.longitude);
            json.put("latitude", this.latitude);

            json.put("overview", this.overview);
            json.put("phone", this.phone);
            json.put("facebook", this.facebook);
            json.put("website", this.website);
            json.put("instagram", this.instagram);
            json.put("tiktok", this.tiktok);
            json.put("youtube", this.youtube);
            json.put("twitter", this.twitter);
            json.put("email", this.email);
            json.put("is_followed", this.isFollowed);
            json.put("starred", this.starred);
            json.put("has_banner", this.hasBanner);
            json.put("type", this.type);

            json.put("is_private", this.isPrivate);
            json.put("is_limited", this.isLimited);
            json.put("is_claimed", this.isClaimed);
            json.put("can_edit", this.canEdit);
            json.put("blocked", this.blocked);
            json.put("has_avatar", this.hasAvatar);
            json.put("is_owned", this.isOwned);
            json.put("total_followers", this.totalFollowers);
            json.put("total_posts", this.totalPosts);
            json.put("owner", this.owner);
            json.put("blog", this.blog);
            json.put("blog_description", this.blogDescription);
            json.put("blog_domain", this.blogDomain);
            json.put("blog_title", this.blogTitle);
            json.put("is_google_banner", this.isGoogleBanner);
            json.put("banner_url", this.bannerUrl);
            json.put("headline", this.headline);
            json.put("summary", this.summary);
            json.put("slug", this.slug);
            json.put("linkedin", this.linkedinUrl);
            json.put("access_code", this.accessCode);
            json.put("requires_access", this.requiresAccess);
            json.put("banner_uploading", this.bannerUploading);
            json.put("setup_complete", this.setupComplete);
            json.put("published", this.published);

            JSONArray tourJson = new JSONArray();
            // If tours were null this loop would throw, and the catch would return the JSON
            // without a "tours" key while keeping the keys already put.
            for (Tour pageTour : tours) {
                tourJson.put(pageTour.toJson());
            }
            json.put("tours", tourJson);

        } catch (Exception e) { }
        return json;

    }

    public String toJsonString()
    {
        return toJson().toString();
    }

    /**
     * Writes the whole page, tours included, as one JSON string, which CREATOR parses back.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(toJsonString());
    }

}
