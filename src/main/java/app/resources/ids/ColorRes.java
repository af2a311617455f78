package app.resources.ids;

import com.tortetor.vox.R;

/** Colour resources by the names the code reads, each set from R. */
public abstract class ColorRes {
    public static int navigationBar = R.color.navigation_bar;
    public static int backgroundColor = R.color.background_color;
    public static int colorEnabled = R.color.color_enabled;
    public static int colorDisabled = R.color.color_disabled;
    public static int accent = R.color.accent;
}
