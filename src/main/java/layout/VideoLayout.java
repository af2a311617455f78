package layout;

/**
 * Where the recording places its overlays: the app's own layout, or the one that fits TikTok or
 * Instagram Reels. Chosen on VideoLayoutActivity and saved as "videoLayout".
 *
 * Constants are saved by name() and read back with valueOf, so renaming one makes a saved value
 * throw IllegalArgumentException where it is read.
 */
public enum VideoLayout {
    DEFAULT,
    TIKTOK,
    INSTA_REELS
}
