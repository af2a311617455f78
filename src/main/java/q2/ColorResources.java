package q2;

import com.tortetor.vox.R;

/** Colour resources by the names the sign-up screen reads, each set from R. */
public abstract class ColorResources {
    public static int main_dark = R.color.main_dark;
}
