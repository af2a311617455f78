package voxres;

import com.tortetor.vox.R;

/** Layouts by the names the code reads, each set from R. */
public abstract class LayoutIds {
    public static int activity_tutorial = R.layout.activity_tutorial;
    public static int activity_video_layout = R.layout.activity_video_layout;
}
