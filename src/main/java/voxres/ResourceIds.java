/*
 * Each field is a static int that is not final, copied from its generated R id when the class
 * loads. The ids serve a tutorial screen and a layout-choice screen with a camera preview.
 */
package voxres;

import com.tortetor.vox.R;

/** Views by the names the code reads, each set from R. */
public abstract class ResourceIds {
    public static int tutorialDescription = R.id.tutorialDescription;
    public static int tutorialTitle = R.id.tutorialTitle;
    public static int nextLabel = R.id.nextLabel;
    public static int videoPlayer = R.id.videoPlayer;
    public static int imagePlayer = R.id.imagePlayer;
    /**
     * From here on, each field renames an underscored id in camel case.
     */
    public static int previewLayout = R.id.preview_layout;
    public static int cameraPreview = R.id.camera_preview;
    public static int previewContainer = R.id.preview_container;
    public static int defaultLabel = R.id.default_label;
    public static int tiktokLabel = R.id.tiktok_label;
    public static int instaReelsLabel = R.id.insta_reels_label;
    public static int layoutSelectionDialog = R.id.layout_selection_dialog;
}
