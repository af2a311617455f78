package app.resources.ids;

import com.tortetor.vox.R;

/** Drawable resources by the names the code reads, each set from R. */
public abstract class DrawableIds {
    public static int logo = R.drawable.logo;
}
