package voxres;

import com.tortetor.vox.R;

/** View ids by the names the code reads, each set from R. */
public abstract class ResourceIds {
    public static int previewLayout = R.id.preview_layout;
    public static int cameraPreview = R.id.camera_preview;
    public static int previewContainer = R.id.preview_container;
    public static int defaultLabel = R.id.default_label;
    public static int tiktokLabel = R.id.tiktok_label;
    public static int instaReelsLabel = R.id.insta_reels_label;
    public static int layoutSelectionDialog = R.id.layout_selection_dialog;
}
