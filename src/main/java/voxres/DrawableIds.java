package voxres;

import com.tortetor.vox.R;

/** Drawable resources by the names the code reads, each set from R. */
public abstract class DrawableIds {
    public static int v3_componentlabel_insta_reels = R.drawable.v3_componentlabel_insta_reels;
    public static int v3_componentlabel_layout_selection_dialog = R.drawable.v3_componentlabel_layout_selection_dialog;
    public static int v3_componentlabel_tiktok_layout_modal = R.drawable.v3_componentlabel_tiktok_layout_modal;
}
