package resources;

import com.tortetor.vox.R;

/** Layouts by the names the code reads, each set from R. */
public abstract class LayoutIds {
    public static int activity_settings = R.layout.activity_settings;
}
