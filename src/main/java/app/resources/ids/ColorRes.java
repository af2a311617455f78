package app.resources.ids;

import com.tortetor.vox.R;

/** Colour resources by the names the code reads, each set from R. */
public abstract class ColorRes {
    public static int navigationBar = R.color.navigation_bar;
    public static int backgroundColor = R.color.background_color;
    public static int colorEnabled = R.color.color_enabled;
    public static int colorDisabled = R.color.color_disabled;
    // CommentsFragment, NotificationView
    public static int commentHint = R.color.comment_hint;
    public static int colorFollow = R.color.color_follow;
    public static int colorFollowing = R.color.color_following;
    public static int accent = R.color.accent;
}
