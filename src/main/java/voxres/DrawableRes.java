package voxres;

import com.tortetor.vox.R;

/** Tutorial media by the names the code reads, each set from R: hauntd is a looping video. */
public abstract class DrawableRes {
    public static int hauntd = R.raw.hauntd;
}
