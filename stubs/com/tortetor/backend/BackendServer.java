/*
 * Stands in for the app's own backend (the server behind TorteTor.baseUrl), which cannot be had
 * here. A small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that keeps its state in
 * memory and does the work of each endpoint the app calls so far:
 *   POST /auth                        login with Basic e-mail:password, answers a new session
 *   DELETE /auth                      logout: ends the session of the Basic id:token
 *   GET  /me/notifications/page/<n>   the logged-in account's notifications, 20 a page, newest first
 *   POST /error                       keeps an error report
 *   GET  /stations/<version>          the station changes made after <version>
 *   POST /checkin                     records the device's check-in, answers what the app is to show
 *   GET  /page/<id>                   a page as the viewer sees it (followed, editable, counts)
 *   GET  /page/<id>/avatar            the page's avatar image; POST uploads it (multipart, the owner)
 *   GET  /post/<id>, /posts?post_ids= a post, or several, as the viewer sees them (author and
 *                                     location pages, likes, editable)
 *   GET  /post/<id>/photo/<n>         a post's photo
 *   POST/DELETE /post/<id>/like       like and unlike a post (also as /like/post/<id>)
 *   POST /account                     sign-up: a new account (with its profile page), answers its session
 *   POST /account/<id>/password       changes the password (the old one checked)
 *   POST /account/<id>/email          changes the e-mail (one no other account has)
 *   DELETE /account/<id>              deletes the account, its sessions and page (the password checked)
 *   POST /account/<id>/subscription   links a store subscription (by order id) to the account
 *   GET/POST/DELETE /me/push          the account's push notifications: status, on, off
 *   GET  /page/google/<place id>      the page of a Google place (made from the place on first ask)
 *   POST|DELETE /page/<id>/follow     follow or unfollow the page
 *   POST|DELETE /page/<id>/star       star or unstar a business page
 *   POST /page/<id>                   the owner changes fields (headline, summary, slug, links, ...)
 *   GET  /page/<id>/banner            the page's banner image; POST uploads it (multipart, the owner)
 *   POST|DELETE /page/<id>/publish    the owner publishes or unpublishes the page
 *   POST /page/<id>/setup             the owner marks the page's setup complete
 *   DELETE /page/<id>/access          the owner drops the page's access code
 *   POST /page/<id>/contribution      a suggested change to the page, kept for review
 *   POST /page/<id>/owner             a claim of an unclaimed business page; e-mails the claimant
 *   GET  /search/any/<query>/page/<n> the pages (page 0), then pages and Google places (1 on, a
 *                                     free user's full searches limited a day: 429) named like query
 *   GET  /search/photo/<ref>          the photo of a Google place
 *   POST /checkin/nearby              the pages near a location, nearest first
 *   GET  /me/push/test                an admin's test push (to the account's device)
 *   GET  /ping                        answers that the server is up
 *   GET  /me/feed/page/<n>            the viewer's feed: ids of the posts, newest first, 10 a page
 *   GET  /post/<id>/comments/page/<n> ids of a post's comments, newest first, 20 a page
 *   GET  /comment/<id>/comments/page/<n>  ids of a comment's replies, oldest first, 20 a page
 *   GET  /comments?comment_ids=       comments as the viewer sees them (author, likes, replies)
 *   POST /comment                     a comment or reply (signed; a daily quota, 429 past it)
 *   DELETE /comment/<id>, /post/<id>  delete (its author or a moderator)
 *   POST|DELETE /comment/<id>/like    like and unlike a comment
 *   POST /comment|post/<id>/flag/<reason>  flag for review
 *   POST /page/<id>/block             the viewer no longer sees the page's posts and comments
 *   POST /account/<id>/ban            a moderator locks the account for a week (403 with "locked")
 *   POST /page/<id>/ban               an admin bans a page: its posts and comments are left out
 *   DELETE /notification/<id>         removes one of the account's notifications
 *   POST /page/<id>/follow_request/<from>  the owner accepts a follow request
 *   POST /post                        a new post (a daily quota per account: 429 past it)
 *   PATCH /post/<id>                  the author changes the post's text, link, location, photo count
 *   POST /post/<id>/files             the post's photos (multipart), replacing those before
 *   GET  /post/<id>/video             the post's video
 * Every request must carry the "validation" hash that HttpRequest makes, but for images (the app's
 * image loader asks for them with a plain GET). Changes need a session, and those that others see
 * an account whose e-mail is verified (405 otherwise). Tests and the launcher
 * start it in-process on a free port, fill its state and read it back.
 */
package com.tortetor.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
    /** Notifications per page of /me/notifications/page/<n>. */
    static final int PAGE_SIZE = 20;
    /** How long a client waits before it asks for station changes again. */
    static final long STATION_CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000;

    private static class Account {
        final String id;
        String email;
        String password;
        final String name;
        /** Whether push notifications are on (sign-up turns them on when the device has a token). */
        boolean push;
        /** Newest last. */
        final List<JSONObject> notifications = new ArrayList<>();
        /** notification_id of those already shown on a page. */
        final List<String> read = new ArrayList<>();

        Account(String id, String email, String password, String name) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.name = name;
        }
    }

    private static class PageEntry {
        /** The page's own fields, under the names the app's Page reads (page_id, name, type, ...). */
        JSONObject page;
        /** The account that owns and edits the page; null for a page nobody owns. */
        String owner;
        /** Ids of the accounts that follow the page. */
        final Set<String> followers = new LinkedHashSet<>();
        byte[] avatar;
        byte[] banner;
        /** Ids of the accounts that starred the page (a business). */
        final Set<String> stars = new LinkedHashSet<>();
        /** Suggested changes (account, text), oldest first. */
        final List<JSONObject> contributions = new ArrayList<>();
    }

    private static class PostEntry {
        /** The post's own fields as the app's Post reads them (post_id, time, text, link, ...). */
        JSONObject post;
        /** The account that posted it, the page it shows as its author, the page it is about. */
        String accountId;
        String authorPageId;
        String locationPageId;
        /** Ids of the accounts that like it. */
        final Set<String> likes = new LinkedHashSet<>();
        final List<byte[]> photos = new ArrayList<>();
        boolean deleted;
    }

    private static class StationEntry {
        JSONObject station;
        boolean deleted;
        /** The station list version in which this entry last changed. */
        int version;
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final String validationSalt;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /** session token -> account id */
    private final Map<String, String> sessions = new HashMap<>();
    private final List<JSONObject> errorReports = new ArrayList<>();
    private final Map<String, StationEntry> stations = new LinkedHashMap<>();
    private int stationVersion = 0;
    /** What a check-in answers: recommendedVideo, recommendedLink, globalMessage (each optional). */
    private JSONObject announcements = new JSONObject();
    private final List<JSONObject> checkIns = new ArrayList<>();
    private int nextNotificationId = 1;
    /** Pages by page_id; each account's own profile page has the account's id. */
    private final Map<String, PageEntry> pages = new LinkedHashMap<>();
    /** Posts by post_id, oldest first. */
    private final Map<String, PostEntry> posts = new LinkedHashMap<>();
    /** How many accounts were made, deleted ones included. */
    private int accountsMade;
    /** Linked store subscriptions: order id -> account id. */
    private final Map<String, String> linkedOrders = new HashMap<>();

    private BackendServer(String validationSalt) throws IOException {
        this.validationSalt = validationSalt;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /**
     * Starts a server on a free port of 127.0.0.1. validationSalt is the app's
     * (TorteTor.validationSalt): requests whose "validation" hash does not match are refused.
     */
    public static BackendServer start(String validationSalt) throws IOException {
        BackendServer backend = new BackendServer(validationSalt);
        backend.server.start();
        return backend;
    }

    /** What TorteTor.baseUrl is set to, e.g. "http://127.0.0.1:40123". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- State that tests fill and read

    /** Adds an account that can log in with email and password; returns its id. */
    public synchronized String addAccount(String email, String password, String name) {
        // Counted, not the map's size: ids of deleted accounts are not given again.
        String id = String.valueOf(++accountsMade);
        accounts.put(id, new Account(id, email, password, name));
        try {
            putPage(new JSONObject().put("page_id", id).put("name", name).put("type", "profile"), id);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return id;
    }

    /**
     * Adds or replaces a page (the app's Page fields; page_id is made when absent) owned by the
     * account ownerId (null: nobody); returns its id.
     */
    public synchronized String putPage(JSONObject page, String ownerId) throws JSONException {
        JSONObject stored = new JSONObject(page.toString());
        if (!stored.has("page_id")) stored.put("page_id", "p" + (pages.size() + 1));
        String id = stored.getString("page_id");
        PageEntry entry = pages.computeIfAbsent(id, key -> new PageEntry());
        entry.page = stored;
        entry.owner = ownerId;
        return id;
    }

    /** The page as the account viewerId (null: nobody logged in) sees it; null for no such page. */
    public synchronized JSONObject getPage(String pageId, String viewerId) throws JSONException {
        PageEntry entry = pages.get(pageId);
        if (entry == null) return null;
        JSONObject page = new JSONObject(entry.page.toString());
        page.put("is_followed", viewerId != null && entry.followers.contains(viewerId));
        page.put("total_followers", entry.followers.size());
        page.put("can_edit", viewerId != null && viewerId.equals(entry.owner));
        page.put("has_avatar", entry.avatar != null);
        page.put("has_banner", entry.banner != null);
        page.put("starred", viewerId != null && entry.stars.contains(viewerId));
        page.put("is_claimed", entry.owner != null);
        if (viewerId == null || !viewerId.equals(entry.owner)) page.remove("access_code");
        return page;
    }

    /**
     * Adds a post (the app's Post fields; post_id and time are made when absent) by the account
     * accountId, shown with the account's own page as author; "location" may name a page id.
     * Returns its id.
     */
    public synchronized String putPost(JSONObject post, String accountId) throws JSONException {
        JSONObject stored = new JSONObject(post.toString());
        if (!stored.has("post_id")) stored.put("post_id", String.valueOf(posts.size() + 1));
        if (!stored.has("time")) stored.put("time", System.currentTimeMillis());
        PostEntry entry = new PostEntry();
        entry.accountId = accountId;
        entry.authorPageId = stored.optString("post_as", accountId);
        entry.locationPageId = stored.optString("location", null);
        stored.remove("location");
        stored.remove("post_as");
        entry.post = stored;
        posts.put(stored.getString("post_id"), entry);
        return stored.getString("post_id");
    }

    /** Adds a photo to the post (served as /post/<id>/photo/<n>, n counting from 0). */
    public synchronized void addPhoto(String postId, byte[] image) {
        PostEntry entry = posts.get(postId);
        entry.photos.add(image);
        try {
            entry.post.put("total_photos", entry.photos.size());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The post as the account viewerId (null: nobody logged in) sees it; null for no such post. */
    public synchronized JSONObject getPost(String postId, String viewerId) throws JSONException {
        PostEntry entry = posts.get(postId);
        if (entry == null) return null;
        JSONObject post = new JSONObject(entry.post.toString());
        post.put("account", entry.accountId);
        post.put("author", getPage(entry.authorPageId, viewerId));
        if (entry.locationPageId != null) post.put("location", getPage(entry.locationPageId, viewerId));
        post.put("total_likes", entry.likes.size());
        post.put("is_liked", viewerId != null && entry.likes.contains(viewerId));
        post.put("can_edit", viewerId != null && viewerId.equals(entry.accountId));
        post.put("deleted", entry.deleted);
        post.put("total_comments", visibleComments(postId, null, viewerId).size());
        return post;
    }

    /** The page's avatar as uploaded; null when it has none. */
    public synchronized byte[] getAvatar(String pageId) {
        PageEntry entry = pages.get(pageId);
        return entry == null ? null : entry.avatar;
    }

    /** Whether token is the token of a session that has not ended. */
    public synchronized boolean hasSession(String token) {
        return sessions.containsKey(token);
    }

    /**
     * Gives the account a notification (the app's Notification fields: title, description, type,
     * from, ...). notification_id and time are filled in when absent. Returns the stored copy.
     */
    public synchronized JSONObject addNotification(String accountId, JSONObject notification) throws JSONException {
        Account account = accounts.get(accountId);
        if (account == null) throw new IllegalArgumentException("no account " + accountId);
        JSONObject stored = new JSONObject(notification.toString());
        if (!stored.has("notification_id")) stored.put("notification_id", String.valueOf(nextNotificationId++));
        if (!stored.has("time")) stored.put("time", System.currentTimeMillis());
        account.notifications.add(stored);
        return new JSONObject(stored.toString());
    }

    /** The error reports received so far, oldest first (copies). */
    public synchronized List<JSONObject> getErrorReports() throws JSONException {
        List<JSONObject> copies = new ArrayList<>();
        for (JSONObject report : errorReports) copies.add(new JSONObject(report.toString()));
        return copies;
    }

    /**
     * Adds or replaces a station (id, name, language, frequency, band, url, format) in a new
     * version of the station list; returns that version.
     */
    public synchronized int putStation(JSONObject station) throws JSONException {
        String id = station.getString("id");
        StationEntry entry = stations.get(id);
        if (entry == null) {
            entry = new StationEntry();
            stations.put(id, entry);
        }
        entry.station = new JSONObject(station.toString());
        entry.deleted = false;
        entry.version = ++stationVersion;
        return stationVersion;
    }

    /** Deletes a station in a new version of the list; returns that version (or the current one). */
    public synchronized int removeStation(String id) {
        StationEntry entry = stations.get(id);
        if (entry == null || entry.deleted) return stationVersion;
        entry.deleted = true;
        entry.version = ++stationVersion;
        return stationVersion;
    }

    /** Sets what later check-ins answer (recommendedVideo, recommendedLink, globalMessage). */
    public synchronized void setAnnouncements(JSONObject announcements) throws JSONException {
        this.announcements = new JSONObject(announcements.toString());
    }

    /** The check-ins received so far, oldest first (copies). */
    public synchronized List<JSONObject> getCheckIns() throws JSONException {
        List<JSONObject> copies = new ArrayList<>();
        for (JSONObject checkIn : checkIns) copies.add(new JSONObject(checkIn.toString()));
        return copies;
    }

    // ---- HTTP

    private static class Reply {
        final int status;
        final JSONObject body;
        /** A reply that is not JSON (an image) and its content type; null for a JSON reply. */
        byte[] bytes;
        String contentType;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Reply image(byte[] bytes) {
        if (bytes == null) return error(404, "NotFound");
        Reply reply = new Reply(200, null);
        reply.bytes = bytes;
        reply.contentType = java.net.URLConnection.guessContentTypeFromName(".png");
        return reply;
    }

    private static Reply error(int status, String message) {
        JSONObject body = new JSONObject();
        try {
            body.put("error", message);
        } catch (JSONException ignored) {
        }
        return new Reply(status, body);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] requestBody;
            try (InputStream in = exchange.getRequestBody()) {
                requestBody = in.readAllBytes();
            }
            reply = route(exchange, requestBody);
        } catch (Exception e) {
            reply = error(500, e.toString());
        }
        byte[] bytes = reply.bytes != null ? reply.bytes : reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.bytes != null ? reply.contentType : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(HttpExchange exchange, byte[] raw) throws JSONException {
        String body = new String(raw, StandardCharsets.UTF_8);
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();

        if (!validRequest(exchange) && !isImageRequest(method, path)) return error(403, "InvalidRequest");

        String[] credentials = basicCredentials(exchange.getRequestHeaders().getFirst("Authorization"));

        if (path.equals("/auth") && method.equals("POST")) {
            return login(credentials);
        }
        if (path.equals("/auth") && method.equals("DELETE")) {
            return logout(credentials);
        }
        if (path.equals("/error") && method.equals("POST")) {
            return keepErrorReport(body, exchange.getRequestHeaders().getFirst("device"));
        }
        if (path.startsWith("/stations/") && method.equals("GET")) {
            return stationChanges(path.substring("/stations/".length()));
        }
        if (path.equals("/checkin") && method.equals("POST")) {
            return checkIn(body);
        }
        if (path.startsWith("/me/notifications/page/") && method.equals("GET")) {
            Account account = sessionAccount(credentials);
            if (account == null) return error(401, "NotLoggedIn");
            return notificationPage(account, path.substring("/me/notifications/page/".length()));
        }
        String[] parts = path.split("/");
        if (path.equals("/posts") && method.equals("GET")) {
            return postsById(sessionAccount(credentials), query(exchange, "post_ids"));
        }
        if (parts.length >= 3 && (parts[1].equals("post") || path.startsWith("/like/post/"))) {
            Account account = sessionAccount(credentials);
            String postId = parts[1].equals("post") ? parts[2] : parts[3];
            if (parts.length == 3 && method.equals("GET")) {
                JSONObject post = getPost(postId, account == null ? null : account.id);
                return post == null ? error(404, "NotFound") : new Reply(200, post);
            }
            if (parts.length == 5 && parts[3].equals("photo") && method.equals("GET")) {
                return photo(postId, parts[4]);
            }
            if ((path.endsWith("/like") || path.startsWith("/like/post/")) && (method.equals("POST") || method.equals("DELETE"))) {
                return like(account, postId, method.equals("POST"));
            }
        }
        if (parts.length >= 3 && parts[1].equals("page")) {
            Account account = sessionAccount(credentials);
            String pageId = parts[2];
            if (parts.length == 3 && method.equals("GET")) {
                JSONObject page = getPage(pageId, account == null ? null : account.id);
                return page == null ? error(404, "NotFound") : new Reply(200, page);
            }
            if (parts.length == 4 && parts[3].equals("avatar") && method.equals("GET")) {
                return image(getAvatar(pageId));
            }
            if (parts.length == 4 && parts[3].equals("avatar") && method.equals("POST")) {
                return uploadAvatar(account, pageId, multipart(exchange, raw).get("file0"));
            }
        }
        Reply communityReply = communityRoute(exchange, method, path, body, sessionAccount(credentials));
        if (communityReply != null) return communityReply;
        // ---- accounts
        if (path.equals("/account") && method.equals("POST")) {
            return signUp(new JSONObject(body.isEmpty() ? "{}" : body));
        }
        if (path.equals("/me/push")) {
            return push(sessionAccount(credentials), method);
        }
        if (parts.length >= 3 && parts[1].equals("account")) {
            return changeAccount(sessionAccount(credentials), parts, method, new JSONObject(body.isEmpty() ? "{}" : body));
        }
        Reply searchReply = searchRoute(exchange, method, path, body, sessionAccount(credentials));
        if (searchReply != null) return searchReply;
        Reply pageReply = pageRoute(exchange, method, path, body, raw, sessionAccount(credentials));
        if (pageReply != null) return pageReply;
        Reply postReply = postRoute(exchange, method, parts, body, raw, sessionAccount(credentials));
        if (postReply != null) return postReply;
        return error(404, "NotFound");
    }

    /**
     * The "validation" header must be the SHA-256 hex of device + salt + app version (from the
     * User-Agent "android/<variant>/<version>") + the "timestamp" header.
     */
    private boolean validRequest(HttpExchange exchange) {
        String validation = exchange.getRequestHeaders().getFirst("validation");
        String timestamp = exchange.getRequestHeaders().getFirst("timestamp");
        String device = exchange.getRequestHeaders().getFirst("device");
        String agent = exchange.getRequestHeaders().getFirst("User-Agent");
        if (validation == null || timestamp == null || device == null || agent == null) return false;
        String[] parts = agent.split("/");
        if (parts.length != 3 || !parts[0].equals("android")) return false;
        return validation.equals(sha256Hex(device + validationSalt + parts[2] + timestamp));
    }

    /** [user, password] from a Basic Authorization header, or null. */
    private static String[] basicCredentials(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0) return null;
        return new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    private synchronized Account sessionAccount(String[] credentials) {
        if (credentials == null) return null;
        String accountId = sessions.get(credentials[1]);
        if (accountId == null || !accountId.equals(credentials[0])) return null;
        return accounts.get(accountId);
    }

    private synchronized Reply login(String[] credentials) throws JSONException {
        if (credentials == null) return error(401, "InvalidLogin");
        for (Account account : accounts.values()) {
            if (account.email.equalsIgnoreCase(credentials[0]) && account.password.equals(credentials[1])) {
                byte[] bytes = new byte[24];
                random.nextBytes(bytes);
                String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                sessions.put(token, account.id);
                JSONObject reply = new JSONObject();
                reply.put("user_id", account.id);
                reply.put("session_token", token);
                reply.put("email", account.email);
                reply.put("name", account.name);
                reply.put("page_id", account.id);
                reply.put("role", roles.getOrDefault(account.id, "user"));
                return new Reply(200, reply);
            }
        }
        return error(401, "InvalidLogin");
    }

    private synchronized Reply logout(String[] credentials) throws JSONException {
        Account account = sessionAccount(credentials);
        if (account == null) return error(401, "NotLoggedIn");
        sessions.remove(credentials[1]);
        JSONObject reply = new JSONObject();
        reply.put("user_id", account.id);
        return new Reply(200, reply);
    }

    /** A query parameter of the request, "" when absent. */
    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query == null) return "";
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return "";
    }

    /** The posts of a comma-separated id list that exist, in the list's order, under "posts". */
    private synchronized Reply postsById(Account account, String ids) throws JSONException {
        JSONArray list = new JSONArray();
        for (String id : ids.split(",")) {
            JSONObject post = getPost(id, account == null ? null : account.id);
            if (post != null) list.put(post);
        }
        return new Reply(200, new JSONObject().put("posts", list));
    }

    private synchronized Reply photo(String postId, String index) {
        PostEntry entry = posts.get(postId);
        int n;
        try {
            n = Integer.parseInt(index);
        } catch (NumberFormatException e) {
            return error(400, "BadIndex");
        }
        if (entry == null || n < 0 || n >= entry.photos.size()) return error(404, "NotFound");
        return image(entry.photos.get(n));
    }

    /** Likes or unlikes the post for the account; the post as the account sees it after. */
    private synchronized Reply like(Account account, String postId, boolean liked) throws JSONException {
        if (account == null) return error(401, "NotLoggedIn");
        PostEntry entry = posts.get(postId);
        if (entry == null || entry.deleted) return error(404, "NotFound");
        if (liked) entry.likes.add(account.id);
        else entry.likes.remove(account.id);
        return new Reply(200, getPost(postId, account.id));
    }

    /** The owner's new avatar for the page; the page as its owner sees it after. */
    private synchronized Reply uploadAvatar(Account account, String pageId, byte[] image) throws JSONException {
        if (account == null) return error(401, "NotLoggedIn");
        PageEntry entry = pages.get(pageId);
        if (entry == null) return error(404, "NotFound");
        if (!account.id.equals(entry.owner)) return error(403, "NotOwner");
        if (image == null || image.length == 0) return error(400, "MissingFile");
        entry.avatar = image;
        return new Reply(200, getPage(pageId, account.id));
    }

    /**
     * The parts of a multipart/form-data body by field name (text fields and files alike, as
     * bytes); empty when the request is not multipart.
     */
    private static Map<String, byte[]> multipart(HttpExchange exchange, byte[] raw) {
        Map<String, byte[]> fields = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) return fields;
        byte[] delimiter = ("\r\n--" + type.substring(at + "boundary=".length())).getBytes(StandardCharsets.ISO_8859_1);
        // Seen from the body's start, the first delimiter has no line break before it.
        int start = indexOf(raw, java.util.Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (start >= 0) {
            int headersStart = start + (start == 0 ? delimiter.length - 2 : delimiter.length) + 2;
            int headersEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0) break;
            int end = indexOf(raw, delimiter, headersEnd);
            if (end < 0) break;
            String headers = new String(raw, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                fields.put(name, java.util.Arrays.copyOfRange(raw, headersEnd + 4, end));
            }
            start = end;
        }
        return fields;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private synchronized Reply checkIn(String body) throws JSONException {
        checkIns.add(new JSONObject(body.isEmpty() ? "{}" : body));
        JSONObject reply = new JSONObject(announcements.toString());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        reply.put("nextCheckInDate", day.format(new Date(System.currentTimeMillis() + STATION_CHECK_INTERVAL_MS)));
        return new Reply(200, reply);
    }

    private synchronized Reply keepErrorReport(String body, String device) throws JSONException {
        JSONObject report;
        try {
            report = new JSONObject(body);
        } catch (JSONException e) {
            return error(400, "BadRequest");
        }
        report.put("id", errorReports.size() + 1);
        report.put("device", device);
        report.put("received", System.currentTimeMillis());
        errorReports.add(report);
        JSONObject reply = new JSONObject();
        reply.put("id", report.getInt("id"));
        return new Reply(200, reply);
    }

    /**
     * The stations changed after the client's version, each with "isDeleted" ("true"/"false"), the
     * version the client has after applying them, and when to ask again.
     */
    private synchronized Reply stationChanges(String versionText) throws JSONException {
        int since;
        try {
            since = Integer.parseInt(versionText);
        } catch (NumberFormatException e) {
            return error(400, "BadVersion");
        }
        JSONArray changes = new JSONArray();
        for (StationEntry entry : stations.values()) {
            if (entry.version <= since) continue;
            JSONObject station = new JSONObject(entry.station.toString());
            station.put("isDeleted", entry.deleted ? "true" : "false");
            changes.put(station);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject reply = new JSONObject();
        reply.put("version", String.valueOf(stationVersion));
        reply.put("nextCheckInDate", format.format(new Date(System.currentTimeMillis() + STATION_CHECK_INTERVAL_MS)));
        reply.put("stations", changes);
        return new Reply(200, reply);
    }

    /**
     * One page of the account's notifications, newest first, with the total "count" and the
     * number "unread" before this page was shown; the page's notifications count as read after.
     */
    private synchronized Reply notificationPage(Account account, String pageText) throws JSONException {
        int page = pageNumber(pageText);
        if (page < 0) return error(400, "BadPage");
        int total = account.notifications.size();
        int unread = 0;
        for (JSONObject notification : account.notifications) {
            if (!account.read.contains(notification.getString("notification_id"))) unread++;
        }
        JSONArray list = new JSONArray();
        for (int i = total - 1 - page * PAGE_SIZE; i >= 0 && list.length() < PAGE_SIZE; i--) {
            JSONObject notification = account.notifications.get(i);
            list.put(new JSONObject(notification.toString()));
            String id = notification.getString("notification_id");
            if (!account.read.contains(id)) account.read.add(id);
        }
        JSONObject reply = new JSONObject();
        reply.put("page", page);
        reply.put("count", total);
        reply.put("unread", unread);
        reply.put("notifications", list);
        return new Reply(200, reply);
    }

    private static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- Accounts: sign-up, password, e-mail, delete, push settings, subscription link

    /** The account whose e-mail is email (any case), or null. */
    private Account accountByEmail(String email) {
        for (Account account : accounts.values()) {
            if (account.email.equalsIgnoreCase(email)) return account;
        }
        return null;
    }

    /**
     * A new account from name, email and password, signed with "hash": the SHA-256 hex of
     * "0:<app>:<device>:<salt>". Answers its new session as /auth does.
     */
    private synchronized Reply signUp(JSONObject form) throws JSONException {
        String name = form.optString("name", "");
        String email = form.optString("email", "");
        String password = form.optString("password", "");
        if (name.isEmpty() || email.isEmpty() || password.isEmpty()) return error(400, "MissingInformation");
        String signed = "0:" + form.optString("app") + ":" + form.optString("device") + ":" + form.optString("salt");
        if (!sha256Hex(signed).equals(form.optString("hash"))) return error(403, "InvalidRequest");
        if (accountByEmail(email) != null) return error(409, "DuplicateEmail");
        accounts.get(addAccount(email, password, name)).push = !form.optString("push_token", "").isEmpty();
        return login(new String[]{email, password});
    }

    /** /account/<id>[/password|/email|/subscription] for the logged-in account <id> itself. */
    private synchronized Reply changeAccount(Account account, String[] parts, String method, JSONObject form) throws JSONException {
        if (account == null) return error(401, "NotLoggedIn");
        if (!account.id.equals(parts[2])) return error(403, "NotAuthorised");
        String action = parts.length == 4 ? parts[3] : "";
        JSONObject reply = new JSONObject().put("user_id", account.id);
        if (action.isEmpty() && method.equals("DELETE")) {
            if (!account.password.equals(form.optString("password"))) return error(403, "UsernameOrPasswordIncorrect");
            accounts.remove(account.id);
            sessions.values().removeIf(account.id::equals);
            pages.remove(account.id);
            return new Reply(200, reply);
        }
        if (action.equals("password") && method.equals("POST")) {
            if (!account.password.equals(form.optString("old_password"))) return error(403, "UsernameOrPasswordIncorrect");
            if (form.optString("password").isEmpty()) return error(400, "MissingInformation");
            account.password = form.getString("password");
            return new Reply(200, reply);
        }
        if (action.equals("email") && method.equals("POST")) {
            String email = form.optString("email");
            if (!email.contains("@")) return error(400, "InvalidEmailAddress");
            Account owner = accountByEmail(email);
            if (owner != null && owner != account) return error(409, "DuplicateEmail");
            account.email = email;
            return new Reply(200, reply.put("email", email));
        }
        if (action.equals("subscription") && method.equals("POST")) {
            String orderId = form.optString("order_id");
            if (orderId.isEmpty() || form.optString("product").isEmpty()) return error(400, "MissingInformation");
            String owner = linkedOrders.get(orderId);
            if (owner != null && !owner.equals(account.id)) return error(409, "SubscriptionLinkedToAnotherAccount");
            linkedOrders.put(orderId, account.id);
            return new Reply(200, reply.put("email", account.email).put("order_id", orderId).put("product", form.getString("product")));
        }
        return error(404, "NotFound");
    }

    /** GET: {"status": on or off}; POST turns push notifications on, DELETE off. */
    private synchronized Reply push(Account account, String method) throws JSONException {
        if (account == null) return error(401, "NotLoggedIn");
        if (method.equals("POST")) account.push = true;
        else if (method.equals("DELETE")) account.push = false;
        else if (!method.equals("GET")) return error(404, "NotFound");
        return new Reply(200, new JSONObject().put("status", account.push));
    }

    /** Whether push notifications are on for the account. */
    public synchronized boolean hasPush(String accountId) {
        return accounts.get(accountId).push;
    }

    /** The account's e-mail and password as the backend keeps them; null when there is no such account. */
    public synchronized String[] getLogin(String accountId) {
        Account account = accounts.get(accountId);
        return account == null ? null : new String[]{account.email, account.password};
    }

    // ---- Pages: Google places, follow, star, the owner's changes, suggested changes, claims

    /** What POST /page/<id> may change, under the names of the app's Page JSON. */
    private static final List<String> PAGE_FIELDS = java.util.Arrays.asList(
            "headline", "summary", "slug", "phone", "website", "facebook", "instagram", "tiktok", "youtube", "linkedin");
    /** The page requests of pageRoute, as "METHOD action" (action: the path's part after the id). */
    private static final List<String> PAGE_ACTIONS = java.util.Arrays.asList("POST follow", "DELETE follow",
            "POST star", "DELETE star", "POST contribution", "POST owner", "POST ", "POST banner",
            "POST publish", "DELETE publish", "POST setup", "DELETE access");
    /** Google places by place id (name, formatted_address, website, phone, latitude, longitude, ...). */
    private final Map<String, JSONObject> googlePlaces = new HashMap<>();
    /** place id -> page_id of the page made for the place. */
    private final Map<String, String> googlePages = new HashMap<>();
    /** Ids of the accounts whose e-mail address is not verified yet. */
    private final Set<String> unverifiedAccounts = new LinkedHashSet<>();
    /** The e-mails sent (to, subject, page_id, account), oldest first. */
    private final List<JSONObject> sentEmails = new ArrayList<>();

    /** Makes a Google place known (what the place lookup would answer for placeId). */
    public synchronized void putGooglePlace(String placeId, JSONObject place) throws JSONException {
        googlePlaces.put(placeId, new JSONObject(place.toString()));
    }

    /** Accounts start verified; an unverified one may follow and star, but change nothing others see. */
    public synchronized void setEmailVerified(String accountId, boolean verified) {
        if (verified) unverifiedAccounts.remove(accountId);
        else unverifiedAccounts.add(accountId);
    }

    /** The suggested changes to the page (account, text), oldest first (copies). */
    public synchronized List<JSONObject> getContributions(String pageId) throws JSONException {
        List<JSONObject> copies = new ArrayList<>();
        for (JSONObject contribution : pages.get(pageId).contributions) copies.add(new JSONObject(contribution.toString()));
        return copies;
    }

    /** The e-mails sent so far, oldest first (copies). */
    public synchronized List<JSONObject> getSentEmails() throws JSONException {
        List<JSONObject> copies = new ArrayList<>();
        for (JSONObject mail : sentEmails) copies.add(new JSONObject(mail.toString()));
        return copies;
    }

    private static boolean isImageRequest(String method, String path) {
        return method.equals("GET") && (path.matches("/page/[^/]+/(avatar|banner)|/post/[^/]+/(photo/\\d+|video)") || path.startsWith("/search/photo/"));
    }

    /** The page requests past GET /page/<id> and the avatar; null for a path that is none of them. */
    private synchronized Reply pageRoute(HttpExchange exchange, String method, String path, String body, byte[] raw, Account account) throws JSONException {
        String[] parts = path.split("/");
        if (parts.length < 3 || parts.length > 4 || !parts[1].equals("page")) return null;
        if (parts.length == 4 && parts[2].equals("google") && method.equals("GET")) {
            return googlePage(parts[3], account);
        }
        String pageId = parts[2];
        PageEntry entry = pages.get(pageId);
        if (parts.length == 4 && parts[3].equals("banner") && method.equals("GET")) {
            return image(entry == null ? null : entry.banner);
        }
        String action = method + " " + (parts.length == 4 ? parts[3] : "");
        if (!PAGE_ACTIONS.contains(action)) return null;
        if (account == null) return error(401, "NotLoggedIn");
        if (entry == null) return error(404, "NotFound");
        if (action.endsWith(" follow")) {
            if (method.equals("POST")) entry.followers.add(account.id);
            else entry.followers.remove(account.id);
        } else if (action.endsWith(" star")) {
            if (!entry.page.optString("type").equals("business")) return error(400, "NotABusiness");
            if (method.equals("POST")) entry.stars.add(account.id);
            else entry.stars.remove(account.id);
        } else {
            if (unverifiedAccounts.contains(account.id)) return error(405, "EmailNotVerified");
            if (action.equals("POST contribution")) return contribute(entry, account, body);
            if (action.equals("POST owner")) return claim(entry, account, body);
            if (!account.id.equals(entry.owner)) return error(403, "NotOwner");
            switch (action) {
                case "POST ":
                    Reply refused = changeFields(entry.page, new JSONObject(body.isEmpty() ? "{}" : body));
                    if (refused != null) return refused;
                    break;
                case "POST banner":
                    byte[] image = multipart(exchange, raw).get("file0");
                    if (image == null || image.length == 0) return error(400, "MissingFile");
                    entry.banner = image;
                    break;
                case "POST publish":
                case "DELETE publish":
                    entry.page.put("published", method.equals("POST"));
                    break;
                case "POST setup":
                    entry.page.put("setup_complete", true);
                    break;
                default: // DELETE access
                    entry.page.remove("access_code");
                    entry.page.put("requires_access", false);
            }
        }
        return new Reply(200, getPage(pageId, account.id));
    }

    /** The page of a Google place, made on the first ask as a business page that nobody owns. */
    private Reply googlePage(String placeId, Account viewer) throws JSONException {
        String pageId = googlePages.get(placeId);
        if (pageId == null) {
            JSONObject place = googlePlaces.get(placeId);
            if (place == null) return error(404, "NotFound");
            pageId = putPage(new JSONObject(place.toString()).put("type", "business").put("google_place_id", placeId), null);
            googlePages.put(placeId, pageId);
        }
        return new Reply(200, getPage(pageId, viewer == null ? null : viewer.id));
    }

    /** Sets the fields of changes on page ("" removes one); null when done, else the refusal. */
    private static Reply changeFields(JSONObject page, JSONObject changes) throws JSONException {
        for (java.util.Iterator<String> names = changes.keys(); names.hasNext(); ) {
            if (!PAGE_FIELDS.contains(names.next())) return error(400, "NotAField");
        }
        for (java.util.Iterator<String> names = changes.keys(); names.hasNext(); ) {
            String name = names.next();
            String value = changes.getString(name).trim();
            if (value.isEmpty()) page.remove(name);
            else page.put(name, value);
        }
        return null;
    }

    /** A suggested change ("text"), kept for review: 202. */
    private Reply contribute(PageEntry entry, Account account, String body) throws JSONException {
        String text = new JSONObject(body.isEmpty() ? "{}" : body).optString("text").trim();
        if (text.isEmpty()) return error(400, "NoText");
        entry.contributions.add(new JSONObject().put("account", account.id).put("text", text));
        return new Reply(202, new JSONObject().put("page_id", entry.page.getString("page_id")));
    }

    /**
     * A claim of a business page that nobody owns, by e-mail ("email"). The page's website decides
     * how the claimant proves it: an address on the website's domain gets a confirmation link (200),
     * any other address the steps to prove it through the website (202). Either way an e-mail goes
     * to the address; a page with no website cannot be claimed here.
     */
    private Reply claim(PageEntry entry, Account account, String body) throws JSONException {
        if (!entry.page.optString("type").equals("business")) return error(400, "NotABusiness");
        if (entry.owner != null) return error(409, "AlreadyClaimed");
        String email = new JSONObject(body.isEmpty() ? "{}" : body).optString("email").trim().toLowerCase(Locale.ROOT);
        int at = email.indexOf('@');
        if (at <= 0 || email.indexOf('.', at) < 0) return error(400, "InvalidEmail");
        String host;
        try {
            host = new java.net.URL(entry.page.optString("website")).getHost().toLowerCase(Locale.ROOT);
        } catch (java.net.MalformedURLException e) {
            return error(400, "NoWebsite");
        }
        if (host.startsWith("www.")) host = host.substring(4);
        String domain = email.substring(at + 1);
        boolean sameDomain = domain.equals(host) || domain.endsWith("." + host);
        sentEmails.add(new JSONObject().put("to", email).put("page_id", entry.page.getString("page_id"))
                .put("account", account.id).put("subject", sameDomain ? "ConfirmPageOwnership" : "ProvePageOwnershipByWebsite"));
        return new Reply(sameDomain ? 200 : 202, new JSONObject().put("email", email).put("verification", sameDomain ? "email" : "website"));
    }

    // ---- Posts: sharing, editing, photos, videos

    /** Posts an account may make in 24 hours: without a linked subscription, and with one. */
    static final int FREE_POSTS_PER_DAY = 3;
    static final int SUBSCRIBER_POSTS_PER_DAY = 20;
    /** Post videos by post_id. */
    private final Map<String, byte[]> videos = new HashMap<>();
    /** Banned accounts: account id -> the time (epoch ms) the ban ends. */
    private final Map<String, Long> bans = new HashMap<>();

    /** Gives the post a video (served as /post/<id>/video); the post then has_video. */
    public synchronized void putVideo(String postId, byte[] video) throws JSONException {
        videos.put(postId, video);
        posts.get(postId).post.put("has_video", true);
    }

    /** Bans the account from posting until the time (epoch ms). */
    public synchronized void banAccount(String accountId, long until) {
        bans.put(accountId, until);
    }

    /** The post requests past GET, photos and likes; null for a path that is none of them. */
    private synchronized Reply postRoute(HttpExchange exchange, String method, String[] parts, String body, byte[] raw, Account account) throws JSONException {
        if (parts.length < 2 || !parts[1].equals("post")) return null;
        if (parts.length == 4 && parts[3].equals("video") && method.equals("GET")) {
            byte[] video = videos.get(parts[2]);
            if (video == null) return error(404, "NotFound");
            Reply reply = image(video);
            reply.contentType = "video/mp4";
            return reply;
        }
        boolean create = parts.length == 2 && method.equals("POST");
        boolean edit = parts.length == 3 && method.equals("PATCH");
        boolean files = parts.length == 4 && parts[3].equals("files") && method.equals("POST");
        if (!create && !edit && !files) return null;
        Reply locked = refuse(account);
        if (locked != null) return locked;
        if (unverifiedAccounts.contains(account.id)) return error(405, "EmailNotVerified");
        JSONObject form = new JSONObject(body.isEmpty() || files ? "{}" : body);
        if (create) {
            long since = System.currentTimeMillis() - DAY_MS;
            long today = posts.values().stream().filter(e -> e.accountId.equals(account.id) && e.post.optLong("time") > since).count();
            if (today >= (linkedOrders.containsValue(account.id) ? SUBSCRIBER_POSTS_PER_DAY : FREE_POSTS_PER_DAY)) {
                return error(429, "PostQuotaReached");
            }
            String alias = form.optString("post_as", account.id);
            if (!pages.containsKey(alias) || !account.id.equals(pages.get(alias).owner)) return error(403, "NotOwner");
            JSONObject post = new JSONObject().put("post_as", alias).put("language", form.optString("language"));
            Reply refused = setContent(post, form);
            if (refused != null) return refused;
            String postId = putPost(post, account.id);
            return new Reply(200, getPost(postId, account.id));
        }
        PostEntry entry = posts.get(parts[2]);
        if (entry == null || entry.deleted) return error(404, "NotFound");
        if (!account.id.equals(entry.accountId)) return error(403, "NotOwner");
        if (edit) {
            JSONObject post = new JSONObject();
            Reply refused = setContent(post, form);
            if (refused != null) return refused;
            for (String key : new String[]{"text", "link", "link_title", "link_description", "link_image_url", "link_domain"}) {
                entry.post.remove(key);
                if (post.has(key)) entry.post.put(key, post.get(key));
            }
            entry.locationPageId = post.optString("location", null);
            int photos = Math.min(form.optInt("total_photos"), entry.photos.size());
            entry.photos.subList(photos, entry.photos.size()).clear();
            entry.post.put("total_photos", photos);
        } else {
            Map<String, byte[]> uploads = multipart(exchange, raw);
            if (!uploads.containsKey("file0")) return error(400, "MissingFile");
            entry.photos.clear();
            for (int i = 0; uploads.containsKey("file" + i); i++) entry.photos.add(uploads.get("file" + i));
            entry.post.put("total_photos", entry.photos.size());
        }
        return new Reply(200, getPost(parts[2], account.id));
    }

    /**
     * Puts the content of a post form (text, link {url, title, description, image_url, domain},
     * location: a page id) into post under the app's Post names; null when done, else the refusal
     * (a post with no text, link, photo or video; an unknown location).
     */
    private Reply setContent(JSONObject post, JSONObject form) throws JSONException {
        String text = form.optString("text").trim();
        JSONObject link = form.optJSONObject("link");
        if (text.isEmpty() && link == null && form.optInt("total_photos") == 0 && !form.optBoolean("has_video")) {
            return error(400, "MissingInformation");
        }
        if (!text.isEmpty()) post.put("text", text);
        if (link != null) {
            if (link.optString("url").isEmpty()) return error(400, "MissingInformation");
            post.put("link", link.getString("url")).put("link_title", link.opt("title")).put("link_description", link.opt("description"))
                    .put("link_image_url", link.opt("image_url")).put("link_domain", link.opt("domain"));
        }
        String location = form.optString("location");
        if (!location.isEmpty()) {
            if (!pages.containsKey(location)) return error(400, "UnknownLocation");
            post.put("location", location);
        }
        return null;
    }

    // ---- Community: the feed, comments and replies, likes, flags, blocks, moderation, notifications

    static final int FEED_PAGE_SIZE = 10;
    static final int COMMENT_PAGE_SIZE = 20;
    /** Comments an account may write in a day, without and with a linked subscription. */
    static final int FREE_COMMENT_QUOTA = 10;
    static final int LINKED_COMMENT_QUOTA = 100;
    static final long DAY_MS = 24L * 60 * 60 * 1000;
    /** How long a moderator's ban locks an account. */
    static final long BAN_MS = 7 * DAY_MS;
    /** What a comment or a post may be flagged for. */
    private static final List<String> FLAG_REASONS = java.util.Arrays.asList("nudity", "illegalActivities", "violence",
            "harrassment", "suicideOrSelfHarm", "racism", "spam", "copyright", "other");

    private static class CommentEntry {
        /** comment_id, time, text, parent_post_id, and parent_comment_id for a reply. */
        JSONObject comment;
        String accountId;
        String authorPageId;
        final Set<String> likes = new LinkedHashSet<>();
        boolean deleted;
    }

    /** Comments by comment_id, oldest first. */
    private final Map<String, CommentEntry> comments = new LinkedHashMap<>();
    /** account id -> "moderator" or "admin"; the others are plain users. */
    private final Map<String, String> roles = new HashMap<>();
    private final Set<String> bannedPages = new LinkedHashSet<>();
    /** account id -> the pages it blocked. */
    private final Map<String, Set<String>> blocks = new HashMap<>();
    /** "comment/<id>" or "post/<id>" -> its flags (account, reason), oldest first. */
    private final Map<String, List<JSONObject>> flags = new HashMap<>();
    /** page id -> the pages that asked to follow it. */
    private final Map<String, Set<String>> followRequests = new HashMap<>();

    /** Makes the account a "moderator", an "admin" or (any other role) a plain user; its next login says so. */
    public synchronized void setRole(String accountId, String role) {
        roles.put(accountId, role);
    }

    /**
     * Adds a comment (text, parent_post_id, parent_comment_id for a reply, time: now when absent)
     * by the account, shown with the account's own page as author. Returns its id.
     */
    public synchronized String putComment(JSONObject comment, String accountId) throws JSONException {
        JSONObject stored = new JSONObject(comment.toString());
        String id = String.valueOf(comments.size() + 1);
        stored.put("comment_id", id);
        if (!stored.has("time")) stored.put("time", System.currentTimeMillis());
        CommentEntry entry = new CommentEntry();
        entry.comment = stored;
        entry.accountId = accountId;
        entry.authorPageId = accountId;
        comments.put(id, entry);
        return id;
    }

    /** The comment as the account viewerId (null: nobody) sees it; null for no such comment. */
    public synchronized JSONObject getComment(String commentId, String viewerId) throws JSONException {
        CommentEntry entry = comments.get(commentId);
        if (entry == null) return null;
        JSONObject comment = new JSONObject(entry.comment.toString());
        comment.put("account", entry.accountId);
        comment.put("author", getPage(entry.authorPageId, viewerId));
        comment.put("total_likes", entry.likes.size());
        comment.put("is_liked", viewerId != null && entry.likes.contains(viewerId));
        comment.put("total_comments", visibleComments(entry.comment.getString("parent_post_id"), commentId, viewerId).size());
        comment.put("is_deleted", entry.deleted);
        return comment;
    }

    /** The flags (account, reason) of "comment/<id>" or "post/<id>", oldest first (copies). */
    public synchronized List<JSONObject> getFlags(String item) throws JSONException {
        List<JSONObject> copies = new ArrayList<>();
        for (JSONObject flag : flags.getOrDefault(item, new ArrayList<>())) copies.add(new JSONObject(flag.toString()));
        return copies;
    }

    /** When the account's ban ends (epoch ms); 0 when it was never banned. */
    public synchronized long getBanEnd(String accountId) {
        return bans.getOrDefault(accountId, 0L);
    }

    public synchronized boolean isPageBanned(String pageId) {
        return bannedPages.contains(pageId);
    }

    /**
     * The account's profile page asks to follow the page: the request waits for the page's owner,
     * who gets a "follow_request" notification (from, parent). Returns that notification.
     */
    public synchronized JSONObject requestFollow(String accountId, String pageId) throws JSONException {
        followRequests.computeIfAbsent(pageId, key -> new LinkedHashSet<>()).add(accountId);
        return addNotification(pages.get(pageId).owner, new JSONObject().put("type", "follow_request").put("from", accountId)
                .put("parent", pageId).put("name", accounts.get(accountId).name));
    }

    /** The account's notifications, oldest first (copies). */
    public synchronized List<JSONObject> getNotifications(String accountId) throws JSONException {
        List<JSONObject> copies = new ArrayList<>();
        for (JSONObject notification : accounts.get(accountId).notifications) copies.add(new JSONObject(notification.toString()));
        return copies;
    }

    private boolean isModerator(Account account) {
        String role = roles.getOrDefault(account.id, "");
        return role.equals("moderator") || role.equals("admin");
    }

    /** Whether what the page wrote reaches the viewer: the page is not banned nor blocked by the viewer. */
    private boolean reaches(String authorPageId, String viewerId) {
        return !bannedPages.contains(authorPageId) && (viewerId == null || !blocks.getOrDefault(viewerId, new LinkedHashSet<>()).contains(authorPageId));
    }

    /** Ids of the post's comments (parentId null) or of a comment's replies that reach the viewer, oldest first. */
    private List<String> visibleComments(String postId, String parentId, String viewerId) throws JSONException {
        List<String> ids = new ArrayList<>();
        for (CommentEntry entry : comments.values()) {
            String parent = entry.comment.optString("parent_comment_id", null);
            if (!entry.deleted && entry.comment.getString("parent_post_id").equals(postId)
                    && java.util.Objects.equals(parent, parentId) && reaches(entry.authorPageId, viewerId)) {
                ids.add(entry.comment.getString("comment_id"));
            }
        }
        return ids;
    }

    /** The page number of a path's last part; -1 when it is none. */
    private static int pageNumber(String text) {
        try {
            return Math.max(-1, Integer.parseInt(text));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Page pageText of ids under key, with "next_page" while more follow. */
    private static Reply idPage(List<String> ids, String pageText, int size, String key) throws JSONException {
        int page = pageNumber(pageText);
        if (page < 0) return error(400, "BadPage");
        JSONObject reply = new JSONObject().put(key, new JSONArray(ids.subList(Math.min(ids.size(), page * size), Math.min(ids.size(), (page + 1) * size))));
        if ((page + 1) * size < ids.size()) reply.put("next_page", String.valueOf(page + 1));
        return new Reply(200, reply);
    }

    /** Refuses a change without a session (401) or by an account under a ban (403 with "locked"); else null. */
    private Reply refuse(Account account) throws JSONException {
        if (account == null) return error(401, "NotLoggedIn");
        long until = bans.getOrDefault(account.id, 0L);
        if (until <= System.currentTimeMillis()) return null;
        Reply locked = error(403, "AccountLocked");
        locked.body.put("locked", until);
        return locked;
    }

    /** The requests of the community block; null for a path that is none of them. */
    private synchronized Reply communityRoute(HttpExchange exchange, String method, String path, String body, Account account) throws JSONException {
        String[] parts = path.split("/");
        String viewerId = account == null ? null : account.id;
        if (path.startsWith("/me/feed/page/") && parts.length == 5 && method.equals("GET")) {
            if (account != null && refuse(account) != null) return refuse(account);
            List<String> ids = new ArrayList<>();
            for (PostEntry entry : posts.values()) {
                if (!entry.deleted && reaches(entry.authorPageId, viewerId)) ids.add(0, entry.post.getString("post_id"));
            }
            ids.sort((a, b) -> Long.compare(posts.get(b).post.optLong("time"), posts.get(a).post.optLong("time")));
            return idPage(ids, parts[4], FEED_PAGE_SIZE, "posts");
        }
        if (path.equals("/comments") && method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (String id : query(exchange, "comment_ids").split(",")) {
                JSONObject comment = getComment(id, viewerId);
                if (comment != null) list.put(comment);
            }
            return new Reply(200, new JSONObject().put("comments", list));
        }
        if (path.equals("/comment") && method.equals("POST")) {
            return postComment(exchange, account, new JSONObject(body.isEmpty() ? "{}" : body));
        }
        boolean comment = parts.length >= 3 && parts[1].equals("comment");
        boolean post = parts.length >= 3 && parts[1].equals("post");
        if ((comment || post) && parts.length == 6 && parts[3].equals("comments") && parts[4].equals("page") && method.equals("GET")) {
            if (comment && comments.get(parts[2]) == null || post && posts.get(parts[2]) == null) return error(404, "NotFound");
            List<String> ids = comment ? visibleComments(comments.get(parts[2]).comment.getString("parent_post_id"), parts[2], viewerId)
                    : visibleComments(parts[2], null, viewerId);
            if (post) java.util.Collections.reverse(ids);
            return idPage(ids, parts[5], COMMENT_PAGE_SIZE, "comments");
        }
        String action = method + " " + (parts.length > 3 ? parts[3] : "");
        if ((comment || post) && (parts.length == 3 && method.equals("DELETE") || parts.length == 5 && action.equals("POST flag")
                || comment && parts.length == 4 && (action.equals("POST like") || action.equals("DELETE like")))) {
            Reply refused = refuse(account);
            if (refused != null) return refused;
            CommentEntry commentEntry = comment ? comments.get(parts[2]) : null;
            PostEntry postEntry = post ? posts.get(parts[2]) : null;
            if (comment ? commentEntry == null || commentEntry.deleted : postEntry == null || postEntry.deleted) return error(404, "NotFound");
            if (action.equals("POST flag")) {
                if (!FLAG_REASONS.contains(parts[4])) return error(400, "NotAReason");
                flags.computeIfAbsent(parts[1] + "/" + parts[2], key -> new ArrayList<>()).add(new JSONObject().put("account", account.id).put("reason", parts[4]));
                return new Reply(200, new JSONObject().put("flagged", true));
            }
            if (action.endsWith(" like")) {
                if (method.equals("POST")) commentEntry.likes.add(account.id);
                else commentEntry.likes.remove(account.id);
                return new Reply(200, getComment(parts[2], account.id));
            }
            if (!isModerator(account) && !account.id.equals(comment ? commentEntry.accountId : postEntry.accountId)) return error(403, "NotAuthorised");
            if (comment) commentEntry.deleted = true;
            else postEntry.deleted = true;
            return new Reply(200, new JSONObject().put("deleted", true));
        }
        boolean block = parts.length == 4 && parts[1].equals("page") && action.equals("POST block");
        boolean ban = parts.length == 4 && (parts[1].equals("page") || parts[1].equals("account")) && action.equals("POST ban");
        if (block || ban) {
            Reply refused = refuse(account);
            if (refused != null) return refused;
            if (parts[1].equals("page") ? !pages.containsKey(parts[2]) : !accounts.containsKey(parts[2])) return error(404, "NotFound");
            if (block) {
                blocks.computeIfAbsent(account.id, key -> new LinkedHashSet<>()).add(parts[2]);
                return new Reply(200, getPage(parts[2], account.id));
            }
            if (!isModerator(account) || parts[1].equals("page") && !roles.get(account.id).equals("admin")) return error(403, "NotAuthorised");
            if (parts[1].equals("page")) {
                bannedPages.add(parts[2]);
                return new Reply(200, new JSONObject().put("page_id", parts[2]).put("banned", true));
            }
            bans.put(parts[2], System.currentTimeMillis() + BAN_MS);
            return new Reply(200, new JSONObject().put("user_id", parts[2]).put("locked", bans.get(parts[2])));
        }
        if (parts.length == 3 && parts[1].equals("notification") && method.equals("DELETE")) {
            if (account == null) return error(401, "NotLoggedIn");
            boolean removed = account.notifications.removeIf(notification -> notification.optString("notification_id").equals(parts[2]));
            return removed ? new Reply(200, new JSONObject().put("notification_id", parts[2])) : error(404, "NotFound");
        }
        if (parts.length == 5 && parts[1].equals("page") && action.equals("POST follow_request")) {
            return acceptFollowRequest(account, parts[2], parts[4]);
        }
        return null;
    }

    /**
     * A comment, or a reply (comment_id), on post_id, signed with "hash": the SHA-256 hex of
     * "<account>:<app>:<device>:<salt>". The account's comments of the last day count against its
     * quota (higher with a linked subscription): 429 past it.
     */
    private Reply postComment(HttpExchange exchange, Account account, JSONObject form) throws JSONException {
        Reply locked = refuse(account);
        if (locked != null) return locked;
        if (unverifiedAccounts.contains(account.id)) return error(405, "EmailNotVerified");
        String[] agent = exchange.getRequestHeaders().getFirst("User-Agent").split("/");
        String signed = account.id + ":" + agent[1] + ":" + exchange.getRequestHeaders().getFirst("device") + ":" + form.optString("salt");
        if (!sha256Hex(signed).equals(form.optString("hash"))) return error(403, "InvalidRequest");
        if (form.optString("text").trim().isEmpty()) return error(400, "NoText");
        String postId = form.optString("post_id");
        PostEntry post = posts.get(postId);
        if (post == null || post.deleted) return error(404, "NotFound");
        String parentId = form.optString("comment_id", null);
        CommentEntry parent = parentId == null ? null : comments.get(parentId);
        if (parentId != null && (parent == null || parent.deleted || !parent.comment.getString("parent_post_id").equals(postId))) return error(404, "NotFound");
        int today = 0;
        for (CommentEntry entry : comments.values()) {
            if (entry.accountId.equals(account.id) && entry.comment.getLong("time") > System.currentTimeMillis() - DAY_MS) today++;
        }
        if (today >= (linkedOrders.containsValue(account.id) ? LINKED_COMMENT_QUOTA : FREE_COMMENT_QUOTA)) return error(429, "CommentQuotaReached");
        JSONObject comment = new JSONObject().put("text", form.getString("text")).put("parent_post_id", postId).put("parent_comment_id", parentId);
        return new Reply(200, getComment(putComment(comment, account.id), account.id));
    }

    /** The owner of page parentId lets the page fromId follow it, as fromId asked. */
    private Reply acceptFollowRequest(Account account, String parentId, String fromId) throws JSONException {
        if (account == null) return error(401, "NotLoggedIn");
        PageEntry entry = pages.get(parentId);
        if (entry == null) return error(404, "NotFound");
        if (!account.id.equals(entry.owner)) return error(403, "NotOwner");
        if (!followRequests.getOrDefault(parentId, new LinkedHashSet<>()).remove(fromId)) return error(404, "NoFollowRequest");
        PageEntry from = pages.get(fromId);
        entry.followers.add(from != null && from.owner != null ? from.owner : fromId);
        return new Reply(200, getPage(parentId, account.id));
    }

    // ---- Search, nearby places, admins' test pushes

    /** Results a page of /search/any. */
    static final int SEARCH_PAGE_SIZE = 10;
    /** Full searches (page 1 of /search/any) a day for an account without a linked subscription, or a device logged out. */
    static final int FREE_SEARCHES = 3;
    /** How far POST /checkin/nearby looks, in km, and how many pages it answers at most. */
    static final double NEARBY_KM = 50;
    static final int NEARBY_PAGES = 20;
    /** Full searches made: "<account id or device>|<UTC day>" -> count. */
    private final Map<String, Integer> searches = new HashMap<>();
    /** Google place photos by photo reference. */
    private final Map<String, byte[]> placePhotos = new HashMap<>();

    /** Gives the Google place a photo (served as /search/photo/<ref>); returns the photo's reference. */
    public synchronized String putPlacePhoto(String placeId, byte[] image) throws JSONException {
        String ref = "photo" + (placePhotos.size() + 1);
        placePhotos.put(ref, image);
        googlePlaces.get(placeId).put("photo_ref", ref);
        return ref;
    }

    /** The search, nearby, test push and ping requests; null for a path that is none of them. */
    private synchronized Reply searchRoute(HttpExchange exchange, String method, String path, String body, Account account) throws JSONException {
        String[] parts = path.split("/");
        if (method.equals("GET") && path.equals("/ping")) return new Reply(200, new JSONObject().put("status", "ok"));
        if (method.equals("GET") && parts.length == 4 && path.startsWith("/search/photo/")) return image(placePhotos.get(parts[3]));
        if (method.equals("GET") && parts.length == 6 && parts[1].equals("search") && parts[2].equals("any") && parts[4].equals("page")) {
            return search(parts[3], parts[5], account, exchange.getRequestHeaders().getFirst("device"));
        }
        if (method.equals("POST") && path.equals("/checkin/nearby")) {
            JSONObject location = new JSONObject(body.isEmpty() ? "{}" : body);
            if (!location.has("latitude") || !location.has("longitude")) return error(400, "MissingLocation");
            return nearby(location.getDouble("latitude"), location.getDouble("longitude"), account);
        }
        if (method.equals("GET") && path.equals("/me/push/test")) {
            if (account == null) return error(401, "NotLoggedIn");
            if (!"admin".equals(roles.get(account.id))) return error(403, "NotAnAdmin");
            if (!account.push) return error(409, "PushNotificationsOff");
            return new Reply(200, new JSONObject().put("sent", true));
        }
        return null;
    }

    /**
     * Page 0: the pages whose name holds query (any case). Page 1 on, the full search: those pages,
     * then the Google places named so that have no page yet ("google"); page 1 is a new full search,
     * which counts against the free ones of the day unless the account has a linked subscription.
     */
    private Reply search(String query, String pageText, Account account, String device) throws JSONException {
        int page;
        try {
            page = Integer.parseInt(pageText);
        } catch (NumberFormatException e) {
            return error(400, "BadPage");
        }
        if (page < 0 || query.trim().isEmpty()) return error(400, "BadSearch");
        String viewer = account == null ? null : account.id;
        if (page == 1 && (account == null || !linkedOrders.containsValue(account.id))) {
            String key = (account == null ? "device:" + device : account.id) + "|" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            int made = searches.getOrDefault(key, 0);
            if (made >= FREE_SEARCHES) return error(429, "SearchLimitReached");
            searches.put(key, made + 1);
        }
        String needle = query.toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (String pageId : pages.keySet()) {
            JSONObject result = getPage(pageId, viewer);
            if (result.optString("name").toLowerCase(Locale.ROOT).contains(needle)) found.add(result);
        }
        if (page > 0) {
            for (Map.Entry<String, JSONObject> place : googlePlaces.entrySet()) {
                if (googlePages.containsKey(place.getKey()) || !place.getValue().optString("name").toLowerCase(Locale.ROOT).contains(needle)) continue;
                JSONObject result = new JSONObject().put("name", place.getValue().getString("name")).put("type", "location")
                        .put("google_place_id", place.getKey());
                if (place.getValue().has("photo_ref")) result.put("google_photo_ref", place.getValue().getString("photo_ref"));
                found.add(result);
            }
        }
        int from = Math.max(0, page - 1) * SEARCH_PAGE_SIZE;
        JSONArray results = new JSONArray();
        for (int i = from; i < found.size() && i < from + SEARCH_PAGE_SIZE; i++) results.put(found.get(i));
        JSONObject reply = new JSONObject().put("source", page == 0 ? "tortetor" : "google").put("results", results);
        if (from + SEARCH_PAGE_SIZE < found.size()) reply.put("next_page", String.valueOf(page + 1));
        return new Reply(200, reply);
    }

    /** The pages with a latitude and longitude within NEARBY_KM of the location, nearest first. */
    private Reply nearby(double latitude, double longitude, Account account) throws JSONException {
        List<double[]> near = new ArrayList<>();
        List<String> ids = new ArrayList<>(pages.keySet());
        for (int i = 0; i < ids.size(); i++) {
            JSONObject page = pages.get(ids.get(i)).page;
            if (!page.has("latitude") || !page.has("longitude")) continue;
            double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians(page.getDouble("latitude"));
            double dLat = lat2 - lat1, dLng = Math.toRadians(page.getDouble("longitude") - longitude);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
            double km = 2 * 6371 * Math.asin(Math.sqrt(a));
            if (km <= NEARBY_KM) near.add(new double[]{km, i});
        }
        near.sort((x, y) -> Double.compare(x[0], y[0]));
        JSONArray list = new JSONArray();
        for (int i = 0; i < near.size() && i < NEARBY_PAGES; i++) {
            list.put(getPage(ids.get((int) near.get(i)[1]), account == null ? null : account.id));
        }
        return new Reply(200, new JSONObject().put("pages", list));
    }
}
