/*
 * Checks YouTubeLinks on plain strings, with no Android runtime: which links yield a video id, and
 * which are not taken as YouTube videos.
 */
package com.tortetor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class YouTubeLinksTest {
    @Test
    public void youTubeLinksAndTheirIds() {
        assertEquals("dQw4w9WgXcQ", YouTubeLinks.getYouTubeId("https://www.youtube.com/watch?v=dQw4w9WgXcQ"));
        // The v parameter is found among other parameters, before and after it, on the mobile host
        // over http.
        assertEquals("dQw4w9WgXcQ", YouTubeLinks.getYouTubeId("http://m.youtube.com/watch?feature=share&v=dQw4w9WgXcQ&t=42"));
        assertEquals("dQw4w9WgXcQ", YouTubeLinks.getYouTubeId("https://youtu.be/dQw4w9WgXcQ?si=abc"));
        // No scheme and no www, and an id that holds - and _.
        assertEquals("a-b_C1234xY", YouTubeLinks.getYouTubeId("youtube.com/shorts/a-b_C1234xY"));
        assertEquals("dQw4w9WgXcQ", YouTubeLinks.getYouTubeId("https://www.youtube.com/embed/dQw4w9WgXcQ"));
        assertTrue(YouTubeLinks.isYouTubeUrl("https://YouTube.com/watch?v=dQw4w9WgXcQ"));

        assertFalse(YouTubeLinks.isYouTubeUrl("https://www.youtube.com/channel/UC38IQsAvIsxxjztdMZQtwHA"));
        // A v value shorter than the eleven characters of the other ids is rejected.
        assertFalse(YouTubeLinks.isYouTubeUrl("https://www.youtube.com/watch?v=short"));
        // A host that only ends in youtube.com does not count.
        assertFalse(YouTubeLinks.isYouTubeUrl("https://notyoutube.com/watch?v=dQw4w9WgXcQ"));
        assertFalse(YouTubeLinks.isYouTubeUrl("https://vimeo.com/76979871"));
        assertNull(YouTubeLinks.getYouTubeId(null));
    }
}
