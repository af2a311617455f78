package com.tortetor.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells YouTube video links apart for the link preview, and takes the video id out of them:
 * youtube.com/watch?v=ID (www. or m.), youtu.be/ID, and youtube.com/embed/, /shorts/, /v/ and
 * /live/ links, with or without the scheme. An id is 11 letters, digits, '-' or '_'.
 */
public final class YouTubeLinks {
    private static final Pattern YOUTUBE_LINK = Pattern.compile(
            "^(?:https?://)?(?:www\\.|m\\.)?"
                    + "(?:youtube\\.com/(?:watch\\?(?:[^#]*&)?v=|embed/|shorts/|v/|live/)|youtu\\.be/)"
                    + "([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])",
            Pattern.CASE_INSENSITIVE);

    private YouTubeLinks() {
    }

    public static boolean isYouTubeUrl(String url) {
        return getYouTubeId(url) != null;
    }

    /** The video id of a YouTube link, or null for anything else. */
    public static String getYouTubeId(String url) {
        if (url == null) return null;
        Matcher matcher = YOUTUBE_LINK.matcher(url.trim());
        return matcher.find() ? matcher.group(1) : null;
    }
}
