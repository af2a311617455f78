package app.resources.ids;

import com.tortetor.vox.R;

/** Style resources by the names the code reads, each set from R. */
public abstract class StyleIds {
    public static int bottomSheetTheme = R.style.BottomSheetTheme;
}
